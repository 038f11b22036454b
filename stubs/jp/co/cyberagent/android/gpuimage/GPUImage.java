// Replacement for GPUImage under its real name: no OpenGL renderer; its filters work on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/** The image-and-filter holder of a_2, with the real names of its setters. */
public class GPUImage extends a_2 {

    public GPUImage(Context context) {
        super(context);
    }

    public void setImage(Bitmap bitmap) {
        a(bitmap);
    }

    public void setFilter(GPUImageFilter filter) {
        a(filter);
    }
}
