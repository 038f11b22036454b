// Replacement for GPUImage's tone-curve filter (GPUImageToneCurveFilter) under its real name; it works on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.io.InputStream;

/** The tone curves of f, read with the real name of its reader. */
public class GPUImageToneCurveFilter extends GPUImageFilter {
    private final f curves = new f();

    public void setFromCurveFileInputStream(InputStream input) {
        curves.a(input);
    }

    @Override
    Bitmap apply(Bitmap image) {
        return curves.apply(image);
    }
}
