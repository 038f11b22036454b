package net.zalsano.squarenocrop;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Pixel transforms that return a new bitmap and leave their source as it is.
 */
public class BitmapTransform {

    /** The source's pixels, read into an array in rows. */
    static int[] pixels(Bitmap source) {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return pixels;
    }

    /** A new bitmap of the source's size with the pixels. */
    static Bitmap bitmap(Bitmap source, int[] pixels) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return result;
    }

    /** Each colour channel through the table of that channel (red, green, blue). */
    static Bitmap mapChannels(Bitmap source, int[] red, int[] green, int[] blue) {
        int[] pixels = pixels(source);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), red[Color.red(c)], green[Color.green(c)], blue[Color.blue(c)]);
        }
        return bitmap(source, pixels);
    }

    static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Adds the value to each colour channel: -50 darkens, 60 lightens.
     */
    public static Bitmap brightness(Bitmap source, int value) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = clamp(v + value);
        }
        return mapChannels(source, table, table, table);
    }

    /**
     * Gamma correction of each channel: a gamma above 1 lightens the middle tones, below 1 darkens
     * them, and 1 leaves them.
     */
    public static Bitmap gamma(Bitmap source, float red, float green, float blue) {
        return mapChannels(source, gammaTable(red), gammaTable(green), gammaTable(blue));
    }

    private static int[] gammaTable(float gamma) {
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = clamp(255 * Math.pow(v / 255.0, 1.0 / gamma));
        }
        return table;
    }

    /**
     * Sharpens by the amount (0 leaves the image, 100 is strong): each pixel moves away from the
     * mean of its four neighbours by amount percent of the difference, times four.
     */
    public static Bitmap sharpen(Bitmap source, int amount) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = pixels(source);
        int[] out = new int[in.length];
        float k = amount / 100f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = in[y * width + x];
                int up = in[Math.max(0, y - 1) * width + x];
                int down = in[Math.min(height - 1, y + 1) * width + x];
                int left = in[y * width + Math.max(0, x - 1)];
                int right = in[y * width + Math.min(width - 1, x + 1)];
                out[y * width + x] = Color.argb(Color.alpha(c), sharpened(16, k, c, up, down, left, right),
                        sharpened(8, k, c, up, down, left, right), sharpened(0, k, c, up, down, left, right));
            }
        }
        return bitmap(source, out);
    }

    /** One channel (its bit shift in the colour) of the pixel sharpened against its four neighbours. */
    private static int sharpened(int shift, float k, int c, int up, int down, int left, int right) {
        int v = (c >> shift) & 0xff;
        return clamp(v + k * (4 * v - ((up >> shift) & 0xff) - ((down >> shift) & 0xff) - ((left >> shift) & 0xff) - ((right >> shift) & 0xff)));
    }

    /**
     * A mirror image: mode 1 turns it upside down (a vertical flip), mode 2 mirrors left and right.
     */
    public static Bitmap flip(Bitmap source, int mode) {
        Matrix matrix = new Matrix();
        if (mode == 1) {
            matrix.preScale(1, -1);
        } else {
            matrix.preScale(-1, 1);
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Darkens the edges by the strength (0 to 100): a pixel at the corner loses strength percent
     * of its light, less towards the middle, which keeps all of it.
     */
    public static Bitmap vignette(Bitmap source, int strength) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = pixels(source);
        float cx = width / 2f;
        float cy = height / 2f;
        float corner = cx * cx + cy * cy;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                float keep = 1 - strength / 100f * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / corner;
                pixels[y * width + x] = Color.argb(Color.alpha(c), clamp(Color.red(c) * keep),
                        clamp(Color.green(c) * keep), clamp(Color.blue(c) * keep));
            }
        }
        return bitmap(source, pixels);
    }

    /**
     * Rounds the corners by the amount (0 to 100): the corner radius is that percentage of half the
     * shorter side, so 100 makes the short sides whole half circles. Outside the corners is clear.
     */
    public static Bitmap round(Bitmap source, int amount) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = amount / 100f * Math.min(source.getWidth(), source.getHeight()) / 2f;
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return result;
    }
}
