package net.zalsano.squarenocrop;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colour adjustments that return a new bitmap and leave their source as it is.
 */
public class ColorAdjust {

    /**
     * Scales each pixel's distance from its grey: 0 gives grey, 50 leaves the colours, 100
     * doubles their strength.
     */
    public static Bitmap saturate(Bitmap source, int value) {
        float factor = value / 50f;
        int[] pixels = BitmapTransform.pixels(source);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            double grey = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
            pixels[i] = Color.argb(Color.alpha(c),
                    BitmapTransform.clamp(grey + (Color.red(c) - grey) * factor),
                    BitmapTransform.clamp(grey + (Color.green(c) - grey) * factor),
                    BitmapTransform.clamp(grey + (Color.blue(c) - grey) * factor));
        }
        return BitmapTransform.bitmap(source, pixels);
    }

    /**
     * Spreads the channels away from the middle (value above 0) or draws them to it (below 0):
     * the factor is ((100 + value) / 100) squared, so 0 leaves the image.
     */
    public static Bitmap contrast(Bitmap source, int value) {
        double factor = Math.pow((100 + value) / 100.0, 2);
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = BitmapTransform.clamp((v - 127.5) * factor + 127.5);
        }
        return BitmapTransform.mapChannels(source, table, table, table);
    }
}
