// Replacement for GPUImage's two-input filter (GPUImageTwoInputFilter); it works on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/** A filter that blends a second bitmap, stretched to the image's size, over the image. */
public abstract class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap second;

    /** The second bitmap; null leaves the image as it is. */
    public void setBitmap(Bitmap bitmap) {
        second = bitmap;
    }

    /** One channel's blend of the image's value and the second bitmap's, 0-255. */
    abstract int blend(int base, int over);

    @Override
    Bitmap apply(Bitmap image) {
        Bitmap result = super.apply(image);
        if (second == null) {
            return result;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        int[] overs = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap.createScaledBitmap(second, width, height, true).getPixels(overs, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int o = overs[i];
            float alpha = Color.alpha(o) / 255f;
            pixels[i] = Color.argb(Color.alpha(c),
                    mix(Color.red(c), blend(Color.red(c), Color.red(o)), alpha),
                    mix(Color.green(c), blend(Color.green(c), Color.green(o)), alpha),
                    mix(Color.blue(c), blend(Color.blue(c), Color.blue(o)), alpha));
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static int mix(int base, int blended, float alpha) {
        return Math.round(base + (blended - base) * alpha);
    }
}
