// Replacement for Material Dialogs' DialogAction.
package com.afollestad.materialdialogs;

/** A dialog's button. */
public enum DialogAction {
    POSITIVE
}
