// Replacement for GPUImage's filter group (GPUImageFilterGroup).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Applies its filters in order. */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        // A null list throws here, unlike GPUImage, whose group then starts empty.
        this.filters = new ArrayList<GPUImageFilter>(filters);
    }

    @Override
    Bitmap apply(Bitmap image) {
        Bitmap result = super.apply(image);
        for (GPUImageFilter filter : filters) {
            result = filter.apply(result);
        }
        return result;
    }
}
