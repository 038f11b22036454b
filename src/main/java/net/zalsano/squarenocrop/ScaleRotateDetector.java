package net.zalsano.squarenocrop;

import android.view.MotionEvent;
import android.view.View;

/**
 * Detects a two-finger scale and rotate gesture. It measures the focus (the middle of the first
 * two pointers), the vector between them and its length. The scale factor compares the current
 * length with the length of the last event the listener accepted (returned true for), so a
 * listener that returns false measures each event against the gesture's start.
 */
public class ScaleRotateDetector {

    /**
     * Told when a two-finger gesture begins and on each move of it.
     */
    public static class ScaleRotateListener {
        public boolean onTransformBegin(View view, ScaleRotateDetector detector) {
            return true;
        }

        public boolean onTransform(View view, ScaleRotateDetector detector) {
            return true;
        }
    }

    private final ScaleRotateListener listener;
    private final PointVector currentVector = new PointVector();
    private boolean inProgress;
    private float focusX;
    private float focusY;
    private float currentSpan;
    private float previousSpan;

    public ScaleRotateDetector(ScaleRotateListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!inProgress && event.getPointerCount() >= 2) {
                    measure(event);
                    previousSpan = currentSpan;
                    inProgress = listener.onTransformBegin(view, this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    measure(event);
                    if (listener.onTransform(view, this)) {
                        previousSpan = currentSpan;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                break;
        }
        return true;
    }

    private void measure(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        focusX = (x0 + x1) / 2f;
        focusY = (y0 + y1) / 2f;
        currentVector.set(x1 - x0, y1 - y0);
        currentSpan = currentVector.length();
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /** The current span over the span of the last accepted event, 1 when either is zero. */
    public float getScaleFactor() {
        return previousSpan > 0 && currentSpan > 0 ? currentSpan / previousSpan : 1f;
    }

    /** The vector from the first pointer to the second in the last measured event. */
    public PointVector getCurrentVector() {
        return currentVector;
    }
}
