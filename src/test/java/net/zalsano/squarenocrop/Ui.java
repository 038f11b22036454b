package net.zalsano.squarenocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on a screen: taps, slides, dialogs; and what the screen shows. */
class Ui {

    static void tap(View view) {
        view.performClick();
        Photos.run();
    }

    /** The view as drawn. */
    static Bitmap draw(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** Moves a slider as a user does: the thumb goes to the progress and is let go. */
    static void slide(SeekBar slider, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        listener.onProgressChanged(slider, progress, true);
        listener.onStopTrackingTouch(slider);
        Photos.run();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Photos.run();
    }

    /** The text of the latest input dialog's field. */
    static String input() {
        return find(latestDialog().getWindow().getDecorView(), EditText.class).getText().toString();
    }

    /** Types the text into the latest input dialog and confirms it. */
    static void type(String text) {
        AlertDialog dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        confirm(dialog);
    }

    /** Picks the colour (hue 0-360, saturation and value 0-100) in the latest colour dialog. */
    static void pickColor(int hue, int saturation, int value) {
        AlertDialog dialog = latestDialog();
        ViewGroup panel = (ViewGroup) find(dialog.getWindow().getDecorView(), SeekBar.class).getParent();
        ((SeekBar) panel.getChildAt(0)).setProgress(hue);
        ((SeekBar) panel.getChildAt(1)).setProgress(saturation);
        ((SeekBar) panel.getChildAt(2)).setProgress(value);
        confirm(dialog);
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
