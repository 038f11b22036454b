// Replacement for the AmbilWarna colour picker (AmbilWarnaDialog) under its real name, on the platform's AlertDialog.
package yuku.ambilwarna;

import android.content.Context;

/** The colour picker of a_2, with the real names of its listener. */
public class AmbilWarnaDialog extends a_2 {

    /** Told the outcome of a pick. */
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    public AmbilWarnaDialog(Context context, int color, boolean supportsAlpha, final OnAmbilWarnaListener listener) {
        super(context, color, supportsAlpha, new a_3() {
            @Override
            public void a(a_2 dialog) {
                listener.onCancel((AmbilWarnaDialog) dialog);
            }

            @Override
            public void a(a_2 dialog, int color) {
                listener.onOk((AmbilWarnaDialog) dialog, color);
            }
        });
    }
}
