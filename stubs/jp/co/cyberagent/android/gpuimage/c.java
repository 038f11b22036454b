// Replacement for GPUImage's filter group (GPUImageFilterGroup) under the name the screens call.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** Applies its filters in order. */
public class c extends b {
    private final List<b> filters;

    public c(List<b> filters) {
        this.filters = new ArrayList<b>(filters);
    }

    @Override
    Bitmap apply(Bitmap image) {
        Bitmap result = super.apply(image);
        for (b filter : filters) {
            result = filter.apply(result);
        }
        return result;
    }
}
