package net.zalsano.squarenocrop;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen measures for views that size or place themselves by the display.
 */
public class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The screen's width in pixels, which is also the side of the square editors' canvas.
     */
    public static int getScreenSize(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
