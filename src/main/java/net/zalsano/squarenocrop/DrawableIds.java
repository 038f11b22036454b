package net.zalsano.squarenocrop;

/**
 * The drawables that the editors list, in list order.
 */
public class DrawableIds {
    /** The square editor's picture borders. */
    public static final int[] borderIds = {R.drawable.border_1, R.drawable.border_2};
    /** The square editor's mask shapes. */
    public static final int[] maskIds = {R.drawable.mask_circle, R.drawable.mask_diamond};
    /** One thumbnail for each tone-curve file of assets/filters, in the folder's order. */
    /** The thumbnails of the picture-in-picture editor's built-in frames, in assets/pip/pips.json's order. */
    public static final int[] pipThumbs = {R.drawable.pip_thumb_1, R.drawable.pip_thumb_2, R.drawable.pip_thumb_3};
    /** The thumbnails of the scrapbook's built-in frames, in assets/frames/frames.json's order. */
    public static final int[] frameThumbs = {R.drawable.frame_thumb_1, R.drawable.frame_thumb_2};
    public static final int[] filterThumbs = {R.drawable.filter_thumb_1, R.drawable.filter_thumb_2, R.drawable.filter_thumb_3};
}
