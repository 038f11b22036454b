/*
 * Image view that keeps its drawable's aspect ratio and fills the spec sizes, letting one side
 * overflow. onMeasure fixes the width when the drawable is relatively narrower than the space,
 * otherwise the height. For example, a 2:1 image in 1000x1000 measures 2000x1000. Without a
 * drawable it measures 0x0; any exception falls back to ImageView's own measuring.
 */
package net.zalsano.squarenocrop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GridImageView extends ImageView {
    public GridImageView(Context context) {
        super(context);
    }
    public GridImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    public GridImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onMeasure(int w, int h) {
        try {
            Drawable d = getDrawable();
            if (d == null) {
                setMeasuredDimension(0, 0);
            } else {
                float f = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
                if (f < (float) MeasureSpec.getSize(w) / (float) MeasureSpec.getSize(h)) {
                    int s = MeasureSpec.getSize(w);
                    setMeasuredDimension(s, (int) (s / f));
                } else {
                    int s = MeasureSpec.getSize(h);
                    setMeasuredDimension((int) (s * f), s);
                }
            }
        } catch (Exception e) {
            super.onMeasure(w, h);
        }
    }

}
