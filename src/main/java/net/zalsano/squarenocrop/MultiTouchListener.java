/*
 * Moves, scales and rotates the view it is attached to by changing that view's pivot, translation,
 * scale and rotation properties. onTouch hands every event to a ScaleRotateDetector, whose
 * TransformGestureListener turns two-finger motion into a TransformInfo that applyTransform
 * applies. One-finger drags are handled in onTouch itself, and only while the detector reports no
 * gesture in progress. The public flags switch off each kind of change, and the scale is kept
 * between minimumScale and maximumScale.
 */
package net.zalsano.squarenocrop;

import android.view.MotionEvent;
import android.view.View;

/**
 * <p/>
 * Listens for multi touch events plus it allows you to set restrictions to rotation, translation and scaling.
 */
public class MultiTouchListener
        implements View.OnTouchListener {
    /**
     * 是否允许旋转
     */
    public boolean rotateEnabled = true;
    public boolean translateEnabled = true;

    /**
     * 是否允许缩放
     */
    public boolean scaleEnabled = true;
    /**
     * 最小缩放
     */
    public float minimumScale = 0.5f;
    /**
     * 最大缩放
     */
    public float maximumScale = 10.0f;
    /**
     * Id of the finger that drives one-finger drags, or -1 when none is down; it is tracked by id
     * because pointer indexes shift as fingers lift.
     */
    private int activePointerId = -1;

    /**
     * 手势
     */
    private ScaleRotateDetector detector = new ScaleRotateDetector(new TransformGestureListener());
    /**
     * Last finger position in the view's own coordinates, set on down and when the driving finger
     * changes.
     */
    private float lastX;
    private float lastY;

    private class TransformGestureListener extends ScaleRotateDetector.ScaleRotateListener {
        private PointVector rotation = new PointVector();
        private float lastFocusX;
        private float lastFocusY;

        /**
         * Records the focus and direction at gesture start; onTransform measures its deltas from
         * these values and never updates them.
         */
        @Override
        public boolean onTransformBegin(View v, ScaleRotateDetector detector) {

            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            rotation.set(detector.getCurrentVector());

            return true;
        }

        /**
         * Each disabled kind gets its neutral value (scale 1, rotation 0, move 0), and the pivot
         * is the focus recorded at begin.
         */
        @Override
        public boolean onTransform(View v, ScaleRotateDetector detector) {

            TransformInfo info = new TransformInfo();
            info.deltaScale = scaleEnabled ? detector.getScaleFactor() : 1.0f;
            info.deltaRotation = rotateEnabled ? PointVector.angleBetween(rotation, detector.getCurrentVector()) : 0f;
            info.deltaX = translateEnabled ? detector.getFocusX() - lastFocusX : 0f;
            info.deltaY = translateEnabled ? detector.getFocusY() - lastFocusY : 0f;
            info.pivotX = lastFocusX;
            info.pivotY = lastFocusY;
            info.minimumScale = minimumScale;
            info.maximumScale = maximumScale;

            applyTransform(v, info);
            return false;
        }
    }

    /**
     * Wraps once into -180..180, e.g. 190 becomes -170; an in-range rotation plus a delta from
     * angleBetween stays within ±540, so one step is enough.
     */
    private static float normalizeAngle(float angle) {

        if (angle > 180f) {
            angle -= 360f;
        } else if (angle < -180f) {
            angle += 360f;
        }

        return angle;
    }

    /**
     * The pivot is moved first so that the scale and rotation that follow turn around the gesture
     * focus; the scale product is clamped, e.g. 8 × 1.5 = 12 becomes 10 with the default maximum.
     */
    private static void applyTransform(View view, TransformInfo info) {
        movePivot(view, info.pivotX, info.pivotY);
        translateView(view, info.deltaX, info.deltaY);

        float scale = view.getScaleX() * info.deltaScale;
        scale = Math.max(info.minimumScale, Math.min(info.maximumScale, scale));

        view.setScaleX(scale);
        view.setScaleY(scale);

        float rotation = normalizeAngle(view.getRotation() + info.deltaRotation);
        view.setRotation(rotation);
    }

    /**
     * 移动视图
     */
    private static void translateView(View view, float dx, float dy) {
        // The finger delta is in the view's own coordinates, so it is mapped into the parent's
        // before being added to the translation; at scale 2 a 10 px local delta becomes a 20 px
        // move.
        float[] delta = new float[2];
        delta[0] = dx;
        delta[1] = dy;

        view.getMatrix().mapVectors(delta);
        view.setTranslationX(view.getTranslationX() + delta[0]);
        view.setTranslationY(view.getTranslationY() + delta[1]);
    }

    /**
     * 移动轴
     */
    private static void movePivot(View view, float x, float y) {
        // Scale and rotation act around the pivot, so moving the pivot alone would shift the view;
        // the local origin is mapped before and after the change and the difference is taken back
        // out of the translation. Example: at scale 2, moving pivot x from 0 to 100 moves the
        // origin by -100, so translationX grows by 100.
        if (view.getPivotX() != x || view.getPivotY() != y) {
            float[] mappedPivot = new float[2];
            mappedPivot[0] = 0.0F;
            mappedPivot[1] = 0.0F;
            view.getMatrix().mapPoints(mappedPivot);

            view.setPivotX(x);
            view.setPivotY(y);

            float[] mappedPivot2 = new float[2];
            mappedPivot2[0] = 0.0F;
            mappedPivot2[1] = 0.0F;

            view.getMatrix().mapPoints(mappedPivot2);

            float dx = mappedPivot2[0] - mappedPivot[0];
            float dy = mappedPivot2[1] - mappedPivot[1];
            view.setTranslationX(view.getTranslationX() - dx);
            view.setTranslationY(view.getTranslationY() - dy);
        }
    }

    /**
     * 转换信息
     */
    private class TransformInfo {
        public float deltaX;
        public float deltaY;
        public float deltaScale;
        public float deltaRotation;
        public float pivotX;
        public float pivotY;
        public float minimumScale;
        public float maximumScale;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector sees each event first, so isInProgress below already reflects this event.
        detector.onTouchEvent(view, event);

        if (translateEnabled) {
            int action = event.getAction();
            // Index of the finger that went down or up, used by ACTION_POINTER_UP.
            int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int pointerIndexMove = event.findPointerIndex(activePointerId);
                    if (pointerIndexMove != -1) {
                        float x = event.getX(pointerIndexMove);
                        float y = event.getY(pointerIndexMove);
                        // lastX and lastY are not updated here: the coordinates are in the view's
                        // own frame, and once the view moves under the finger the finger's local
                        // position returns to about lastX.
                        if (!detector.isInProgress()) {
                            translateView(view, x - lastX, y - lastY);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    activePointerId = -1;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // When the driving finger lifts, the other of the first two pointers takes
                        // over, and its position becomes the new baseline.
                        int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    break;
            }
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }
}
