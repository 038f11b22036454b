package net.zalsano.squarenocrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    /** Adds a text sticker through the screen's text button and the input dialog. */
    static void addText(Activity screen, String text) {
        tap(screen.findViewById(R.id.text_btn));
        type(text);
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

    /**
     * A press and release where the editors read the point (x, y) of their canvas: their touch
     * mapping takes a 24 px status bar and the 50 dp action bar off the window's y, while the views
     * below get the point 24 px lower. The canvas is drawn first, as the screen shows it.
     */
    static void press(Activity screen, View canvas, float x, float y) {
        draw(canvas);
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y + 74));
        screen.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y + 74));
        Photos.run();
    }

    /** Starts the screen from MainActivity's entry, with the photo the user picks in the gallery. */
    static <T extends Activity> T startFromMain(Class<T> screen, int entry, Uri photo) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent opened = shadowOf(main).getNextStartedActivity();
        Assert.assertEquals(screen.getName(), opened.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, opened).setup().get();
        Photos.run();
        return started;
    }

    /**
     * Lays out the files of stubs/store in the app's files as the store leaves them, and records
     * the entry under the store type.
     */
    static void storePack(Context context, String type, String entry, String... files) throws Exception {
        for (String file : files) {
            File target = new File(context.getFilesDir(), file);
            target.getParentFile().mkdirs();
            Files.copy(new File("stubs/store/" + file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(type + "_store_in", "[" + entry + "]").apply();
    }

    /** The intent that the chooser opened by the menu item shares. */
    static Intent shared(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        Photos.run();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Assert.assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Up asks before leaving: the dialog shows, the screen stays until Yes finishes it. */
    static void closeAfterAsking(Activity screen) {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Photos.run();
        AlertDialog ask = latestDialog();
        Assert.assertTrue(ask.isShowing());
        Assert.assertFalse(screen.isFinishing());
        confirm(ask);
        Assert.assertTrue(screen.isFinishing());
    }

    /**
     * The store button opens the store for the type; the store leaves the files and the entry,
     * and gives the entry's id back as its result.
     */
    static void fromStore(Activity screen, int storeButton, String type, String entry, String... files) throws Exception {
        tap(screen.findViewById(storeButton));
        Intent store = shadowOf(screen).getNextStartedActivity();
        Assert.assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        Assert.assertEquals(type, store.getStringExtra("store_type"));
        storePack(screen, type, entry, files);
        shadowOf(screen).receiveResult(store, Activity.RESULT_OK, new Intent().putExtra("result", new JSONObject(entry).getString("id")));
        Photos.run();
    }

    /** The plus button draws the selected text larger on the canvas, and minus as before. */
    static void textSizes(Activity screen, View canvas, StickerView text) {
        draw(canvas);
        float width = text.getContentRect().width();
        tap(screen.findViewById(R.id.text_plus_btn));
        draw(canvas);
        Assert.assertTrue(text.getContentRect().width() > width);
        tap(screen.findViewById(R.id.text_minus_btn));
        draw(canvas);
        Assert.assertEquals(width, text.getContentRect().width(), 0.5f);
    }

    /** The colour picked for the fill shows behind the selected text, away from its controls. */
    static void textFill(Activity screen, View canvas, StickerView text) {
        tap(screen.findViewById(R.id.text_fill_btn));
        pickColor(120, 100, 100);
        Bitmap drawn = draw(canvas);
        RectF rect = text.getContentRect();
        Assert.assertTrue(Photos.near(Color.GREEN, drawn.getPixel((int) rect.right - 2, (int) rect.top + 2)));
    }

    /** The editor's sticker grid. */
    static GridView stickerGrid(Activity screen) {
        return screen.findViewById(R.id.stickers_grid);
    }

    /** The sticker panel opens, and each built-in pack lists its two stickers in the grid. */
    static void stickerPacks(Activity screen) {
        tap(screen.findViewById(R.id.stickers_btn));
        Assert.assertEquals(View.VISIBLE, screen.findViewById(R.id.stickers_nav).getVisibility());
        for (int pack : new int[]{R.id.tags_btn, R.id.flower_crowns_btn, R.id.smiley_emoji_btn, R.id.nature_emoji_btn,
                R.id.symbols_emoji_btn, R.id.places_emoji_btn, R.id.objects_emoji_btn, R.id.special_emoji_btn}) {
            tap(screen.findViewById(pack));
            Assert.assertEquals(2, stickerGrid(screen).getAdapter().getCount());
        }
    }

    /** The sample sticker pack comes from the store as a pack button, which lists its three pictures. */
    static void stickersFromStore(Activity screen) throws Exception {
        tap(screen.findViewById(R.id.stickers_btn));
        fromStore(screen, R.id.stickers_store_btn, "stickers", "{\"id\": \"101\", \"folder\": \"store_hearts\"}",
                "store_hearts/store_hearts.png", "store_hearts/heart1.png", "store_hearts/heart2.png");
        tap(((ViewGroup) screen.findViewById(R.id.stickers_btns_layout)).getChildAt(0));
        Assert.assertEquals(3, stickerGrid(screen).getAdapter().getCount());
    }

    /**
     * A built-in background pack lists its picture and its tile, not its cover: the picture (400 px)
     * becomes the backdrop's picture, the tile (64 px) its repeated background. Back returns to the
     * packs.
     */
    static void backgroundPack(Activity screen, int packButton) {
        tap(screen.findViewById(R.id.background_btn));
        Assert.assertEquals(View.VISIBLE, screen.findViewById(R.id.backgrounds_pack_nav).getVisibility());
        tap(screen.findViewById(packButton));
        Assert.assertEquals(View.VISIBLE, screen.findViewById(R.id.backgrounds_in_nav).getVisibility());
        ViewGroup items = screen.findViewById(R.id.backgrounds_in_layout);
        Assert.assertEquals(2, items.getChildCount());
        ImageView backdrop = screen.findViewById(R.id.back_v);
        tap(items.getChildAt(0));
        Assert.assertEquals(400, ((BitmapDrawable) backdrop.getDrawable()).getBitmap().getWidth());
        tap(items.getChildAt(1));
        Assert.assertNull(((BitmapDrawable) backdrop.getDrawable()).getBitmap());
        Assert.assertEquals(64, ((BitmapDrawable) backdrop.getBackground()).getBitmap().getWidth());
        tap(screen.findViewById(R.id.backgrounds_back_btn));
        Assert.assertEquals(View.VISIBLE, screen.findViewById(R.id.backgrounds_pack_nav).getVisibility());
    }

    /** The sample background pack comes from the store as a pack button, which lists its one picture. */
    static void backgroundsFromStore(Activity screen) throws Exception {
        fromStore(screen, R.id.backgrounds_store_btn, "backgrounds", "{\"id\": \"201\", \"folder\": \"store_dots\"}",
                "store_dots/store_dots.jpg", "store_dots/dots1.jpg");
        tap(((ViewGroup) screen.findViewById(R.id.backgrounds_pack_layout)).getChildAt(2));
        Assert.assertEquals(1, ((ViewGroup) screen.findViewById(R.id.backgrounds_in_layout)).getChildCount());
    }

    /**
     * The crop button opens the crop screen on the photo; there the ratio button and Done crop it,
     * and the crop comes back to the editor.
     */
    static void crop(Activity screen, int cropButton, int ratioButton) {
        tap(screen.findViewById(cropButton));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        Assert.assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        CropActivity cropScreen = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        cropScreen.findViewById(ratioButton).performClick();
        cropScreen.findViewById(R.id.done_btn).performClick();
        shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        Photos.run();
    }

    /** The first save asks for storage with the system's prompt, and the user allows it. */
    static void allowStorage(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.save_image_btn);
        Photos.run();
        Assert.assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The user allows storage and saves from the menu; the picture saved at the path toasted. */
    static Bitmap saved(Activity screen) {
        allowStorage(screen);
        shadowOf(screen).clickMenuItem(R.id.save_image_btn);
        Photos.run();
        return BitmapFactory.decodeFile(ShadowToast.getTextOfLatestToast());
    }
}
