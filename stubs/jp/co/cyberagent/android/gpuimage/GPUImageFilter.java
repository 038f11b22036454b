// Replacement for GPUImage's filter base (GPUImageFilter); filters work on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/** A filter: this base leaves the image as it is. */
public class GPUImageFilter {

    /** The filtered copy of the image. */
    Bitmap apply(Bitmap image) {
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }
}
