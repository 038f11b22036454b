// Replacement for Material Dialogs' Theme.
package com.afollestad.materialdialogs;

/** A dialog's theme. */
public enum Theme {
    LIGHT
}
