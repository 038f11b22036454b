package net.zalsano.squarenocrop.drawing;

/**
 * A stamp brush: PaintView stamps its icon along the finger's path.
 */
public class Brush {
    /** Draws the stamp tinted with the drawing colour. */
    public static final int MODE_TINTED = 0;
    /** Draws the stamp in its own colours. */
    public static final int MODE_OWN_COLORS = 1;
    /** Erases the paint under the stamp. */
    public static final int MODE_ERASER = 2;

    /** The brush's place in BrushLoader's list. */
    public int index;
    public int mode;
    /** The drawables of the brush; the first is its icon and its stamp. */
    public int[] iconIds;
    public int defaultColor;

    Brush(int index, int mode, int[] iconIds, int defaultColor) {
        this.index = index;
        this.mode = mode;
        this.iconIds = iconIds;
        this.defaultColor = defaultColor;
    }
}
