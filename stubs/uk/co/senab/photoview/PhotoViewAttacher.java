// Replacement for PhotoView's attacher (PhotoViewAttacher).
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Lets the user pinch-zoom (1 to 4 times) and drag the image of an ImageView. The image first
 * fills the view as its scale type says (fit-centre or centre-crop); zoom and drag act on top.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    /**
     * Zoom stops at four times here, while the library's default maximum scale is three times.
     */
    private static final float MAX_ZOOM = 4f;
    private final ImageView view;
    private final Matrix base = new Matrix();
    private final Matrix user = new Matrix();
    private final Matrix shown = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float lastX;
    private float lastY;

    public PhotoViewAttacher(ImageView imageView) {
        view = imageView;
        if (view instanceof PhotoView) {
            ((PhotoView) view).attach(this);
        }
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = zoom();
                float factor = Math.max(1f / zoom, Math.min(MAX_ZOOM / zoom, detector.getScaleFactor()));
                user.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    /** How the image fills the view before the user zooms. */
    public void setScaleType(ImageView.ScaleType type) {
        scaleType = type;
        update();
    }

    /** Fits the image anew (after a new image or size) and drops the user's zoom and drag. */
    public void update() {
        Drawable drawable = view.getDrawable();
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        base.reset();
        user.reset();
        if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0) {
            float dw = drawable.getIntrinsicWidth();
            float dh = drawable.getIntrinsicHeight();
            float scale = scaleType == ImageView.ScaleType.CENTER_CROP
                    ? Math.max(width / dw, height / dh) : Math.min(width / dw, height / dh);
            base.postScale(scale, scale);
            base.postTranslate((width - dw * scale) / 2f, (height - dh * scale) / 2f);
        }
        apply();
    }

    private float zoom() {
        float[] values = new float[9];
        user.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void apply() {
        shown.set(base);
        shown.postConcat(user);
        view.setImageMatrix(shown);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Only a drag with one finger and the pinch are handled here, so a double tap does not
        // zoom and a drag stops when the finger lifts, unlike the library, which zooms on a double
        // tap and lets a drag fling on.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    drag(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    /** Moves the zoomed image, no further than its edges. */
    private void drag(float dx, float dy) {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        shown.mapRect(rect);
        float width = view.getWidth();
        float height = view.getHeight();
        dx = rect.width() <= width ? 0 : Math.max(width - rect.right, Math.min(-rect.left, dx));
        dy = rect.height() <= height ? 0 : Math.max(height - rect.bottom, Math.min(-rect.top, dy));
        user.postTranslate(dx, dy);
        apply();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
