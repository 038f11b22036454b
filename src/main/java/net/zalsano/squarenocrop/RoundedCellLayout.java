package net.zalsano.squarenocrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

/**
 * A collage cell: it clips its photo to rounded corners, or to a mask pattern as a
 * MaskableFrameLayout does.
 */
public class RoundedCellLayout extends MaskableFrameLayout {
    private final Path corners = new Path();
    private int cornerRadius;

    public RoundedCellLayout(Context context) {
        super(context);
    }

    /** The radius of the corners in px; 0 leaves them square. */
    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (cornerRadius <= 0) {
            super.dispatchDraw(canvas);
            return;
        }
        corners.reset();
        corners.addRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(corners);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
