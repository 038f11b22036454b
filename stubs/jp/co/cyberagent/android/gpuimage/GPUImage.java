// Replacement for GPUImage: no OpenGL renderer; its filters work on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/** Holds an image and a filter, and gives the filtered image. */
public class GPUImage {
    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter newFilter) {
        filter = newFilter;
    }

    /** Asks for a render: the filter is applied when the image is asked for. */
    public void requestRender() {
    }

    /** The image with the filter applied. */
    public Bitmap getBitmapWithFilterApplied() {
        return filter.apply(image);
    }
}
