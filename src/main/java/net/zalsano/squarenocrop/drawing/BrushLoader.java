/*
 * Builds new Brush arrays on every call: three drawing brushes and one eraser, each with a single
 * icon.
 */
package net.zalsano.squarenocrop.drawing;

import android.content.Context;

import net.zalsano.squarenocrop.R;

/**
 * The painting layer's brushes.
 */
public class BrushLoader {

    /** The drawing brushes, each at its index. */
    public static Brush[] loadBrushes(Context context) {
        // Each index equals its position in the array; the star's black default colour never tints
        // it, because PaintView tints only MODE_TINTED stamps.
        return new Brush[]{
                new Brush(0, Brush.MODE_TINTED, new int[]{R.drawable.brush_01_gb45}, 0xff1565c0),
                new Brush(1, Brush.MODE_TINTED, new int[]{R.drawable.brush_02_square}, 0xffc62828),
                new Brush(2, Brush.MODE_OWN_COLORS, new int[]{R.drawable.brush_03_star}, 0xff000000),
        };
    }

    /** The erasers. */
    public static Brush[] loadEraserBrushes(Context context) {
        return new Brush[]{
                new Brush(0, Brush.MODE_ERASER, new int[]{R.drawable.brush_eraser}, 0xff000000),
        };
    }
}
