// Replacement for GPUImage's tone-curve filter (GPUImageToneCurveFilter); it works on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Maps each colour channel through its curve, then through the composite curve. The curves come
 * from a Photoshop .acv file; until one is read, every curve leaves values as they are.
 */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    /** The composite, red, green and blue curves as tables of 256 values. */
    private final int[][] tables = new int[4][256];

    public GPUImageToneCurveFilter() {
        for (int[] table : tables) {
            for (int v = 0; v < 256; v++) {
                table[v] = v;
            }
        }
    }

    /**
     * Reads an .acv file: a version, the number of curves, and for each curve its number of
     * points followed by the points as (output, input) pairs, all big-endian 16-bit numbers.
     * The curves are the composite, red, green and blue. A file that can't be read changes nothing.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            in.readShort();
            int count = in.readShort();
            int[][] read = new int[4][];
            for (int k = 0; k < count; k++) {
                int points = in.readShort();
                float[] xs = new float[points];
                float[] ys = new float[points];
                for (int p = 0; p < points; p++) {
                    ys[p] = in.readShort();
                    xs[p] = in.readShort();
                }
                if (k < 4) {
                    read[k] = spline(xs, ys);
                }
            }
            in.close();
            for (int k = 0; k < 4; k++) {
                if (read[k] != null) {
                    tables[k] = read[k];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The table of a natural cubic spline through the points (inputs rising), held to 0-255. */
    private static int[] spline(float[] xs, float[] ys) {
        int n = xs.length;
        int[] table = new int[256];
        float[] second = new float[n];
        if (n > 2) {
            float[] u = new float[n];
            for (int i = 1; i < n - 1; i++) {
                float sig = (xs[i] - xs[i - 1]) / (xs[i + 1] - xs[i - 1]);
                float p = sig * second[i - 1] + 2f;
                second[i] = (sig - 1f) / p;
                float slope = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]) - (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
                u[i] = (6f * slope / (xs[i + 1] - xs[i - 1]) - sig * u[i - 1]) / p;
            }
            for (int i = n - 2; i > 0; i--) {
                second[i] = second[i] * second[i + 1] + u[i];
            }
        }
        for (int v = 0; v < 256; v++) {
            float y;
            if (n == 0) {
                y = v;
            } else if (v <= xs[0]) {
                y = ys[0];
            } else if (v >= xs[n - 1]) {
                y = ys[n - 1];
            } else {
                int i = 0;
                while (v > xs[i + 1]) {
                    i++;
                }
                float h = xs[i + 1] - xs[i];
                float a = (xs[i + 1] - v) / h;
                float b = (v - xs[i]) / h;
                y = a * ys[i] + b * ys[i + 1] + ((a * a * a - a) * second[i] + (b * b * b - b) * second[i + 1]) * h * h / 6f;
            }
            table[v] = Math.max(0, Math.min(255, Math.round(y)));
        }
        return table;
    }

    @Override
    Bitmap apply(Bitmap image) {
        Bitmap result = super.apply(image);
        int[] pixels = new int[result.getWidth() * result.getHeight()];
        result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        int[] all = tables[0];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), all[tables[1][Color.red(c)]],
                    all[tables[2][Color.green(c)]], all[tables[3][Color.blue(c)]]);
        }
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }
}
