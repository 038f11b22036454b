// Replacement for the AmbilWarna colour picker (AmbilWarnaDialog), on the platform's AlertDialog.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A dialog in which the user picks a colour with hue, saturation and value sliders (and an alpha
 * slider when it supports alpha), starting from the given colour. OK hands the colour to the
 * listener; Cancel or Back tells it the pick was cancelled.
 */
public class AmbilWarnaDialog {
    /** The platform dialog that is shown. */
    public final AlertDialog dialog;
    private final float[] hsv = new float[3];
    private int alpha;
    private final LinearLayout panel;
    private final SeekBar[] sliders;

    /** Told the outcome of a pick. */
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, final OnAmbilWarnaListener listener) {
        Color.colorToHSV(color, hsv);
        alpha = supportsAlpha ? Color.alpha(color) : 255;
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(color());
        int[] max = {360, 100, 100, 255};
        int[] start = {(int) hsv[0], (int) (hsv[1] * 100), (int) (hsv[2] * 100), alpha};
        sliders = new SeekBar[supportsAlpha ? 4 : 3];
        for (int k = 0; k < sliders.length; k++) {
            final int which = k;
            sliders[k] = new SeekBar(context);
            sliders[k].setMax(max[k]);
            sliders[k].setProgress(start[k]);
            sliders[k].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (which == 3) {
                        alpha = progress;
                    } else {
                        hsv[which] = which == 0 ? progress : progress / 100f;
                    }
                    panel.setBackgroundColor(color());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            panel.addView(sliders[k]);
        }
        dialog = new AlertDialog.Builder(context)
                .setView(panel)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onOk(AmbilWarnaDialog.this, color());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .create();
    }

    private int color() {
        return Color.HSVToColor(alpha, hsv);
    }

    /** Shows the dialog. */
    public void show() {
        dialog.show();
    }
}
