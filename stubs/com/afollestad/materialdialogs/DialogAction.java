// Replacement for Material Dialogs' DialogAction under its real name.
package com.afollestad.materialdialogs;

/** A dialog's button. */
public enum DialogAction {
    POSITIVE
}
