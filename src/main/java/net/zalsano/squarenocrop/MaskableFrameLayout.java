package net.zalsano.squarenocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that clips its children to a mask drawable stretched over it. The mask is drawn
 * first and the children over it through a PorterDuff mode, given by its ordinal: 5, SRC_IN,
 * keeps the children where the mask is opaque. Without a mask the children show whole.
 */
public class MaskableFrameLayout extends FrameLayout {
    /** The mask as given. */
    public Drawable sourceMask;
    /** The mask drawn at the layout's size; made again when null or the size changed. */
    public Bitmap renderedMask;
    private final Paint childrenPaint = new Paint();

    public MaskableFrameLayout(Context context) {
        this(context, null);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        childrenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /** The mask; null shows the children whole. */
    public void setMask(Drawable mask) {
        sourceMask = mask;
        renderedMask = null;
        invalidate();
    }

    /** Masks with the drawable, through the PorterDuff mode of the ordinal. */
    public void setMask(Drawable mask, int mode) {
        childrenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.values()[mode]));
        setMask(mask);
    }

    /** Masks with the drawable resource, through the PorterDuff mode of the ordinal. */
    public void applyMask(int drawableId, int mode) {
        setMask(getResources().getDrawable(drawableId), mode);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (sourceMask == null || width == 0 || height == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        if (renderedMask == null || renderedMask.getWidth() != width || renderedMask.getHeight() != height) {
            renderedMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            sourceMask.setBounds(0, 0, width, height);
            sourceMask.draw(new Canvas(renderedMask));
        }
        int layer = canvas.saveLayer(0, 0, width, height, null);
        canvas.drawBitmap(renderedMask, 0, 0, null);
        canvas.saveLayer(0, 0, width, height, childrenPaint);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(layer);
    }
}
