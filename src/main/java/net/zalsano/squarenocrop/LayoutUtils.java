package net.zalsano.squarenocrop;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layout helpers.
 */
public class LayoutUtils {

    /** Lays the view out and draws it again, with all the views inside it when deep. */
    public static void refresh(View view, boolean deep) {
        view.requestLayout();
        view.invalidate();
        if (deep && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                refresh(((ViewGroup) view).getChildAt(i), true);
            }
        }
    }
}
