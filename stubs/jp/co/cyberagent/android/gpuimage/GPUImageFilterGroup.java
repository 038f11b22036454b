// Replacement for GPUImage's filter group (GPUImageFilterGroup) under its real name.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Applies its filters in order, as c does. */
public class GPUImageFilterGroup extends GPUImageFilter {
    private final c group;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        group = new c(new ArrayList<b>(filters));
    }

    @Override
    Bitmap apply(Bitmap image) {
        return group.apply(image);
    }
}
