/*
 * Custom view that previews a brush. Each setter stores one drawing parameter and calls
 * postInvalidate, and onDraw repaints the whole strip from the current values.
 */
package net.zalsano.squarenocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview strip that stamps the sample drawable ten times along the top edge, spacing px apart,
 * each stamp size px wide and drawn at the opacity. For example, spacing 10 puts the last stamp at
 * x = 90.
 */
public class BrushSampleView extends View {

    private Paint paint;
    private int sample = R.drawable.brush_01_gb45;
    private float size = 15f;
    private float spacing = 10f;
    private float opacity = .5f;

    public BrushSampleView(Context context) {
        this(context, null);
    }

    public BrushSampleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrushSampleView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // Bitmap filtering smooths the stamp when it is scaled to size.
        paint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The resource is decoded again on every draw, so a new sample takes effect at the next
        // redraw.
        Bitmap stamp = BitmapFactory.decodeResource(getResources(), sample);

        float dx = 0f;
        float dy = 0f;
        // Opacity from 0 to 1 maps to alpha from 0 to 255, for example 0.5 gives round(127.5) =
        // 128.
        paint.setAlpha(Math.round(opacity * 255));

        for(int i = 0; i < 10; i++) {
            // The stamp keeps its aspect ratio: size 15 with a 30 by 60 stamp gives a 15 by 30
            // rectangle.
            canvas.drawBitmap(stamp, null, new RectF(dx, dy, dx + size, dy + size * stamp.getHeight() / stamp.getWidth()), paint);

            dx += spacing;
            dy += 0;
        }
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        // postInvalidate can be called from any thread and schedules onDraw.
        postInvalidate();
    }

    public void setSample(int sample) {
        this.sample = sample;
        postInvalidate();
    }


    public void setSize(float size) {
        this.size = size;
        postInvalidate();
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        postInvalidate();
    }
}
