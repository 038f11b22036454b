/*
 * Keeps the painting in an offscreen bitmap the size of the view and stamps the brush's decoded
 * icon into it at each touch step; each redraw paints the background colour and then that bitmap.
 * setBrush has to be called before touches paint, because a null brush makes onTouchEvent return
 * false, as does the missing bitmap before the first size change.
 */
package net.zalsano.squarenocrop.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A finger-painting layer. While active, a finger's path is stamped with the brush's icon every
 * quarter of a stamp; the stamp's side is the scaled size (0 to 1) of a fifth of the view's
 * width, at least 4 px, drawn at the drawing alpha in the drawing colour (in its own colours while
 * that colour is 0), in its own colours, or erasing. While inactive it lets touches through.
 */
public class PaintView extends View {
    private final Paint stampPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The painting; it is created in onSizeChanged and stays null until the view has a non-zero
     * size.
     */
    private Bitmap layer;
    /**
     * Decoded from the brush's first icon id each time setBrush runs.
     */
    private Bitmap stamp;
    private Brush brush;
    private float scaledSize = 0.5f;
    private float alpha = 1f;
    private int color = Color.BLACK;
    private int bgColor = Color.TRANSPARENT;
    private boolean active;
    private float lastX;
    private float lastY;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBrush(Brush brush) {
        this.brush = brush;
        stamp = BitmapFactory.decodeResource(getResources(), brush.iconIds[0]);
    }

    public void setDrawingScaledSize(float size) {
        scaledSize = size;
    }

    public void setDrawingAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setDrawingColor(int color) {
        this.color = color;
    }

    /** The colour under the paint. */
    public void setDrawingBgColor(int color) {
        bgColor = color;
        invalidate();
    }

    /** Whether touches paint. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Removes all paint. */
    public void clear() {
        if (layer != null) {
            layer.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            Bitmap resized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (layer != null) {
                // The old paint is copied to the top left, so shrinking crops the right and bottom
                // edges and growing adds transparent space.
                new Canvas(resized).drawBitmap(layer, 0, 0, null);
            }
            layer = resized;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn under the layer, so eraser stamps reveal this colour rather than
        // the views behind.
        canvas.drawColor(bgColor);
        if (layer != null) {
            canvas.drawBitmap(layer, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active || brush == null || layer == null) {
            // Returning false passes the gesture to the views underneath, and this view receives
            // no further events of that gesture.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stampAt(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                float side = stampSide();
                float distance = (float) Math.hypot(x - lastX, y - lastY);
                // Stamps are spaced a quarter of a side apart. With width 1000 and scaled size 0.5
                // the side is 100, so a 60 px move gives 2 steps, with stamps 30 and 60 px along.
                // steps is at least 1, so even a short move stamps its end point.
                int steps = Math.max(1, (int) (distance / (side / 4f)));
                // The start is copied because stampAt overwrites lastX and lastY inside the loop.
                float fromX = lastX;
                float fromY = lastY;
                for (int i = 1; i <= steps; i++) {
                    stampAt(fromX + (x - fromX) * i / steps, fromY + (y - fromY) * i / steps);
                }
                break;
            default:
                // Up and every other action are consumed without drawing and without a redraw.
                return true;
        }
        invalidate();
        return true;
    }

    private float stampSide() {
        // A view 10 px wide at size 0.5 would give 1 px, so the 4 px floor applies.
        return Math.max(4f, scaledSize * getWidth() / 5f);
    }

    private void stampAt(float x, float y) {
        float half = stampSide() / 2f;
        // An alpha of 0.5 becomes 127 after the int cast.
        stampPaint.setAlpha((int) (alpha * 255));
        // SRC_IN keeps the stamp's shape and fills it with the colour; a colour of 0 leaves the
        // icon's own colours.
        stampPaint.setColorFilter(brush.mode == Brush.MODE_TINTED && color != 0 ? new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) : null);
        // DST_OUT removes the layer's alpha wherever the stamp is opaque, which is how the eraser
        // clears paint.
        stampPaint.setXfermode(brush.mode == Brush.MODE_ERASER ? new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) : null);
        new Canvas(layer).drawBitmap(stamp, null, new RectF(x - half, y - half, x + half, y + half), stampPaint);
        lastX = x;
        lastY = y;
    }
}
