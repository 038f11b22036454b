// Replacement for Material Dialogs' Theme under the name the screens call.
package com.afollestad.materialdialogs;

/** A dialog's theme. */
public enum i {
    LIGHT
}
