package net.zalsano.squarenocrop;

/**
 * The collage editor's drawables.
 */
public class CollageData {
    private static final int[] STYLE_ICONS = {R.drawable.layout_grid, R.drawable.layout_rows, R.drawable.layout_columns, R.drawable.layout_shapes};
    private static final int[] NO_STYLES = {};
    /**
     * The icons of the layout styles for each photo count (2 to 9): icon i shows style i + 1 of
     * ImageUtils.getCellParams.
     */
    public static final int[][] layoutIcons = {NO_STYLES, NO_STYLES, STYLE_ICONS, STYLE_ICONS, STYLE_ICONS,
            STYLE_ICONS, STYLE_ICONS, STYLE_ICONS, STYLE_ICONS, STYLE_ICONS};
    /** The shapes of style 4 cells. */
    public static final int[] cellMasks = {R.drawable.mask_circle, R.drawable.mask_diamond};
    /** One icon for each tone-curve file of assets/filters, in the folder's order. */
    public static final int[] filterIcons = DrawableIds.filterThumbs;
}
