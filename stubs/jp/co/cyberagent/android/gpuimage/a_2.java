// Replacement for GPUImage (GPUImage) under the name the screens call: no OpenGL renderer; its filters work on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/** Holds an image and a filter, and gives the filtered image. */
public class a_2 {
    private Bitmap image;
    private b filter = new b();

    public a_2(Context context) {
    }

    public void a(Bitmap bitmap) {
        image = bitmap;
    }

    public void a(b newFilter) {
        filter = newFilter;
    }

    /** Asks for a render: the filter is applied when the image is asked for. */
    public void a() {
    }

    /** The image with the filter applied. */
    public Bitmap b() {
        return filter.apply(image);
    }
}
