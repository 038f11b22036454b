// Replacement for Material Dialogs (MaterialDialog) under its real name, working on the platform's AlertDialog.
package com.afollestad.materialdialogs;

import android.content.Context;

/** A dialog: the same as f, with the real names of its builder and callbacks. */
public class MaterialDialog extends f {

    MaterialDialog(Builder builder) {
        super(builder);
    }

    /** Told when the positive button is tapped. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /** Told the input when the positive button is tapped. */
    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    /** Told of the buttons; it overrides nothing, so it does nothing. */
    public static class ButtonCallback {
    }

    /** Builds a dialog, one setting a link. */
    public static class Builder extends f.a_2 {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder b(int contentRes) {
            super.b(contentRes);
            return this;
        }

        @Override
        public Builder d(int textRes) {
            super.d(textRes);
            return this;
        }

        @Override
        public Builder e(int textRes) {
            super.e(textRes);
            return this;
        }

        @Override
        public Builder f(int type) {
            super.f(type);
            return this;
        }

        public Builder theme(Theme theme) {
            return this;
        }

        public Builder a(final SingleButtonCallback callback) {
            super.a(new f.j() {
                @Override
                public void a(f dialog, com.afollestad.materialdialogs.b which) {
                    callback.onClick((MaterialDialog) dialog, DialogAction.valueOf(which.name()));
                }
            });
            return this;
        }

        public Builder input(int hintRes, int prefillRes, boolean allowEmptyInput, InputCallback callback) {
            super.a(hintRes, prefillRes, allowEmptyInput, adapt(callback));
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            super.a(hint, prefill, adapt(callback));
            return this;
        }

        private static f.d adapt(final InputCallback callback) {
            return new f.d() {
                @Override
                public void a(f dialog, CharSequence input) {
                    callback.onInput((MaterialDialog) dialog, input);
                }
            };
        }

        public Builder callback(ButtonCallback callback) {
            return this;
        }

        @Override
        public MaterialDialog b() {
            return new MaterialDialog(this);
        }

        @Override
        public MaterialDialog c() {
            MaterialDialog dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
