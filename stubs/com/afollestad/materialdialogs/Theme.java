// Replacement for Material Dialogs' Theme under its real name.
package com.afollestad.materialdialogs;

/** A dialog's theme. */
public enum Theme {
    LIGHT
}
