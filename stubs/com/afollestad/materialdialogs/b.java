// Replacement for Material Dialogs' DialogAction under the name the screens call.
package com.afollestad.materialdialogs;

/** A dialog's button. */
public enum b {
    POSITIVE
}
