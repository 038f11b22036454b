// Replacement for Material Dialogs (MaterialDialog) under the name the screens call, working on the platform's AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * A dialog with a title, a text, an input field, a list or a custom view, and a positive and a
 * negative button. The positive button hands the input to its callback, and is off while an input
 * that may not be empty is empty.
 */
public class f {
    /** The platform dialog that is shown. */
    public final AlertDialog dialog;
    private final View customView;
    private EditText input;

    protected f(final a_2 builder) {
        AlertDialog.Builder platform = new AlertDialog.Builder(builder.context);
        if (builder.title != null) {
            platform.setTitle(builder.title);
        }
        if (builder.content != null) {
            platform.setMessage(builder.content);
        }
        customView = builder.customView;
        if (builder.inputCallback != null) {
            input = new EditText(builder.context);
            input.setHint(builder.hint);
            input.setText(builder.prefill);
            if (builder.inputType != -1) {
                input.setInputType(builder.inputType);
            }
            platform.setView(input);
        } else if (customView != null) {
            platform.setView(customView);
        }
        if (builder.items != null) {
            platform.setItems(builder.items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.listCallback != null) {
                        builder.listCallback.a(f.this, dialog.getListView(), which, builder.items[which]);
                    }
                }
            });
        }
        if (builder.positive != null) {
            platform.setPositiveButton(builder.positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.inputCallback != null) {
                        builder.inputCallback.a(f.this, input.getText());
                    }
                    if (builder.positiveCallback != null) {
                        builder.positiveCallback.a(f.this, com.afollestad.materialdialogs.b.POSITIVE);
                    }
                }
            });
        }
        if (builder.negative != null) {
            platform.setNegativeButton(builder.negative, null);
        }
        dialog = platform.create();
        if (input != null && !builder.allowEmpty) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setEnabled(input.length() > 0);
                    input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            positive.setEnabled(s.length() > 0);
                        }
                    });
                }
            });
        }
    }

    public void show() {
        dialog.show();
    }

    /** The custom view. */
    public View h() {
        return customView;
    }

    /** The button of the action, once the dialog is shown. */
    public View a(com.afollestad.materialdialogs.b action) {
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Told when the positive button is tapped. */
    public interface j {
        void a(f dialog, com.afollestad.materialdialogs.b which);
    }

    /** Told the input when the positive button is tapped. */
    public interface d {
        void a(f dialog, CharSequence input);
    }

    /** Told the list item that is tapped. */
    public interface e {
        void a(f dialog, View itemView, int which, CharSequence text);
    }

    /** Told of the buttons; it overrides nothing, so it does nothing. */
    public static class b {
    }

    /** Builds a dialog, one setting a link. */
    public static class a_2 {
        final Context context;
        CharSequence title;
        CharSequence content;
        CharSequence positive;
        CharSequence negative;
        CharSequence[] items;
        View customView;
        CharSequence hint;
        CharSequence prefill;
        boolean allowEmpty = true;
        int inputType = -1;
        j positiveCallback;
        d inputCallback;
        e listCallback;

        public a_2(Context context) {
            this.context = context;
        }

        /** The title. */
        public a_2 a(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        /** The text. */
        public a_2 b(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        /** The custom view, inflated from the layout. */
        public a_2 b(int layoutRes, boolean wrapInScrollView) {
            customView = LayoutInflater.from(context).inflate(layoutRes, null);
            if (wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(customView);
                customView = scroll;
            }
            return this;
        }

        /** The list's items. */
        public a_2 c(int itemsRes) {
            items = context.getResources().getTextArray(itemsRes);
            return this;
        }

        /** The positive button's text. */
        public a_2 d(int textRes) {
            positive = context.getText(textRes);
            return this;
        }

        /** The negative button's text. */
        public a_2 e(int textRes) {
            negative = context.getText(textRes);
            return this;
        }

        /** The input field's input type. */
        public a_2 f(int type) {
            inputType = type;
            return this;
        }

        /** The theme: the platform's light dialog. */
        public a_2 a(i theme) {
            return this;
        }

        /** An input field with its hint, prefill and empty rule. */
        public a_2 a(int hintRes, int prefillRes, boolean allowEmptyInput, d callback) {
            return a(context.getText(hintRes), context.getText(prefillRes), callback).allowEmpty(allowEmptyInput);
        }

        /** An input field with its hint and prefill; it may be empty. */
        public a_2 a(CharSequence hintText, CharSequence prefillText, d callback) {
            hint = hintText;
            prefill = prefillText;
            inputCallback = callback;
            return this;
        }

        private a_2 allowEmpty(boolean allow) {
            allowEmpty = allow;
            return this;
        }

        public a_2 a(j callback) {
            positiveCallback = callback;
            return this;
        }

        public a_2 a(e callback) {
            listCallback = callback;
            return this;
        }

        public a_2 a(b callback) {
            return this;
        }

        /** Builds the dialog. */
        public f b() {
            return new f(this);
        }

        /** Builds and shows the dialog. */
        public f c() {
            f dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
