// Replacement for Material Dialogs (MaterialDialog), working on the platform's AlertDialog.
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
public class MaterialDialog {
    /** The platform dialog that is shown. */
    public final AlertDialog dialog;
    private final View customView;
    private EditText input;

    protected MaterialDialog(final Builder builder) {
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
                        builder.listCallback.onSelection(MaterialDialog.this, dialog.getListView(), which, builder.items[which]);
                    }
                }
            });
        }
        if (builder.positive != null) {
            platform.setPositiveButton(builder.positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (builder.inputCallback != null) {
                        builder.inputCallback.onInput(MaterialDialog.this, input.getText());
                    }
                    if (builder.positiveCallback != null) {
                        builder.positiveCallback.onClick(MaterialDialog.this, DialogAction.POSITIVE);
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
    public View getCustomView() {
        return customView;
    }

    /** The button of the action, once the dialog is shown. */
    public View getActionButton(DialogAction action) {
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Told when the positive button is tapped. */
    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    /** Told the input when the positive button is tapped. */
    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    /** Told the list item that is tapped. */
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    /** Told of the buttons; it overrides nothing, so it does nothing. */
    public static class ButtonCallback {
    }

    /** Builds a dialog, one setting a link. */
    public static class Builder {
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
        SingleButtonCallback positiveCallback;
        InputCallback inputCallback;
        ListCallback listCallback;

        public Builder(Context context) {
            this.context = context;
        }

        /** The title. */
        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        /** The text. */
        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        /** The custom view, inflated from the layout. */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            customView = LayoutInflater.from(context).inflate(layoutRes, null);
            if (wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(customView);
                customView = scroll;
            }
            return this;
        }

        /** The list's items. */
        public Builder items(int itemsRes) {
            items = context.getResources().getTextArray(itemsRes);
            return this;
        }

        /** The positive button's text. */
        public Builder positiveText(int textRes) {
            positive = context.getText(textRes);
            return this;
        }

        /** The negative button's text. */
        public Builder negativeText(int textRes) {
            negative = context.getText(textRes);
            return this;
        }

        /** The input field's input type. */
        public Builder inputType(int type) {
            inputType = type;
            return this;
        }

        /** The theme: the platform's light dialog. */
        public Builder theme(Theme theme) {
            return this;
        }

        /** An input field with its hint, prefill and empty rule. */
        public Builder input(int hintRes, int prefillRes, boolean allowEmptyInput, InputCallback callback) {
            return input(context.getText(hintRes), context.getText(prefillRes), callback).allowEmpty(allowEmptyInput);
        }

        /** An input field with its hint and prefill; it may be empty. */
        public Builder input(CharSequence hintText, CharSequence prefillText, InputCallback callback) {
            hint = hintText;
            prefill = prefillText;
            inputCallback = callback;
            return this;
        }

        private Builder allowEmpty(boolean allow) {
            allowEmpty = allow;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            positiveCallback = callback;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            listCallback = callback;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            return this;
        }

        /** Builds the dialog. */
        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        /** Builds and shows the dialog. */
        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
