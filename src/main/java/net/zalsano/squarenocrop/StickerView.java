/*
 * Draws a bitmap through a Matrix and lets the user drag it, turn and resize it with a handle on
 * its bottom-right corner, and remove it with a handle on its top-left corner. setWaterMark must
 * run first, since it builds the corner and center points, the bounds and the matrix, and centers
 * the bitmap. onDraw maps those points through the matrix, and dispatchTouchEvent tests hits and
 * applies changes against the mapped points, so a touch uses the geometry of the last frame. While
 * the view is focusable it draws an outline and the handles; getBitmap renders without them.
 */
package net.zalsano.squarenocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StickerView extends View {

    /**
     * 是否显示缩放旋转控制点
     */
    private boolean showController = true;
    private Paint borderPaint;
    private Paint controlPaint;
    private Bitmap watermark;
    /**
     * Corners top-left, top-right, bottom-right and bottom-left, then the center, as x,y pairs in
     * bitmap coordinates; indexes 8 and 9, the center, serve as the pivot.
     */
    private float[] originalPoints;
    /**
     * The same ten values after markMatrix, refreshed in onDraw, setScale and setPosition.
     */
    private float[] mappedPoints;
    private RectF originalRect;
    private RectF mappedRect;

    private float lastTouchX;
    private float lastTouchY;

    /**
     * Set on ACTION_DOWN: rotating when the bottom-right handle is hit, translating when the
     * bitmap body is hit; both are cleared on up or cancel.
     */
    private boolean translating;
    private boolean rotating;
    private Matrix markMatrix;
    /**
     * Accumulated scale, kept apart from the matrix because the matrix also holds rotation; it
     * drives the 0.3 lower limit and setScale.
     */
    private float scale = 1;

    /**
     * Whether a white frame is drawn around the bitmap.
     */
    private boolean border;
    private Paint framePaint;

    private Bitmap controlBitmap;
    /**
     * 控制点宽度
     */
    private float controlWidth;
    /**
     * 控制点高度
     */
    private float controlHeight;

    /**
     * 删除点宽度
     */
    private float deleteWidth;
    /**
     * 删除点高度
     */
    private float deleteHeight;


    /**
     * 删除位图
     */
    private Bitmap deleteBitmap;
    /**
     * 删除点击状态
     */
    private boolean deletePressed = false;
    /**
     * 删除贴纸事件
     */
    private OnStickerDeleteListener deleteListener;

    /**
     * 删除贴纸接口
     */
    public interface OnStickerDeleteListener {
        void onDelete(StickerView stickerView);
    }

    /**
     * Angle swept around the center from the last touch to this one, in degrees; e.g. a last touch
     * at 0° and a touch now at 30° gives 30.
     */
    private float rotationAngle(MotionEvent event) {
        float lastAngle = angleFromCenter(lastTouchX, lastTouchY);
        float nowAngle = angleFromCenter(event.getX(), event.getY());
        return nowAngle - lastAngle;
    }

    private RectF touchRect;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setFilterBitmap(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3f);
        borderPaint.setColor(Color.WHITE);


        controlPaint = new Paint(borderPaint);
        controlPaint.setColor(getResources().getColor(R.color.main_color));
        controlPaint.setShadowLayer(DisplayUtils.dpToPx(getContext(), 5f), 0f, 0f, getResources().getColor(R.color.main_color));

        //放大缩小控制按钮
        controlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sticker_control);
        //获取放大缩小按钮宽度
        controlWidth = controlBitmap.getWidth();
        //获取放大缩小按钮高度
        controlHeight = controlBitmap.getHeight();

        //删除按钮
        deleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_remove);
        //获取删除按钮宽度
        deleteWidth = deleteBitmap.getWidth();
        //获取删除按钮高度
        deleteHeight = deleteBitmap.getHeight();
    }

    /**
     * 删除贴纸
     */
    private void deleteSticker() {
        setVisibility(GONE);
        if (deleteListener != null) {
            deleteListener.onDelete(this);
        }
    }

    /**
     * 获取距离中心点的距离
     */
    private float distanceFromCenter(float x, float y) {
        return (float) Math.sqrt((x - mappedPoints[8]) * (x - mappedPoints[8]) + (y - mappedPoints[9]) * (y - mappedPoints[9]));
    }

    /**
     * 获取角度
     */
    private float angleFromCenter(float x, float y) {
        double delta_x = (x - mappedPoints[8]);
        double delta_y = (y - mappedPoints[9]);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * 是否在控制点上
     */
    public boolean isOnControlPoint(float x, float y) {
        // The resize handle sits on the mapped bottom-right corner, so its hit box is the handle
        // bitmap's size centered there and not rotated.
        float cx = mappedPoints[4];
        float cy = mappedPoints[5];

        RectF controlRect = new RectF(cx - controlWidth / 2f, cy - controlHeight / 2f, cx + controlWidth / 2f, cy + controlHeight / 2f);
        return controlRect.contains(x, y);
    }

    /**
     * 是否在删除点上
     */
    public boolean isOnDeletePoint(float x, float y) {
        // The delete handle's hit box is centered on the mapped top-left corner in the same way.
        float dx = mappedPoints[0];
        float dy = mappedPoints[1];

        RectF deleteRect = new RectF(dx - deleteWidth / 2f, dy - deleteHeight / 2f, dx + deleteWidth / 2f, dy + deleteHeight / 2f);
        return deleteRect.contains(x, y);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When not focusable, the sticker acts as a plain view; otherwise every event is consumed
        // here, and the view's own touch listeners and onTouchEvent are not called.
        if (!isFocusable())
            return super.dispatchTouchEvent(event);

        if (touchRect == null) {
            touchRect = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Handles are tested before the body, so a touch on a handle that overlaps the
                // bitmap picks the handle.
                if (isOnControlPoint(x, y)) {
                    rotating = true;
                    lastTouchY = y;
                    lastTouchX = x;
                } else if (isOnDeletePoint(x, y)) {
                    deletePressed = true;
                } else if (mappedRect.contains(x, y)) {
                    lastTouchY = y;
                    lastTouchX = x;
                    translating = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating) {
                    // Rotation is applied around the mapped center before the scale check below.
                    markMatrix.postRotate(rotationAngle(event), mappedPoints[8], mappedPoints[9]);

                    // All corners lie equally far from the center, so the top-left corner's
                    // distance stands for where the handle was; the ratio of the finger's distance
                    // to it is the zoom, e.g. 100 to 120 px gives 1.2.
                    float oldScaleDistance = distanceFromCenter(mappedPoints[0], mappedPoints[1]);
                    float newScaleDistance = distanceFromCenter(event.getX(), event.getY());
                    float dst = (float) Math.sqrt((oldScaleDistance - newScaleDistance) * (oldScaleDistance - newScaleDistance));

                    if (dst > 0) {
                        final float _zoom = (newScaleDistance / oldScaleDistance);
                        final float _newScale = scale * _zoom;
                        // A step that would bring the total below 0.3 is refused, e.g. 0.35 × 0.8
                        // = 0.28, while the rotation still applies.
                        if (_newScale >= 0.3f) {
                            markMatrix.postScale(_zoom, _zoom, mappedPoints[8], mappedPoints[9]);
                            scale = _newScale;
                        }
                    }
                    invalidate();
                    // The last touch moves forward so that the next event's angle is a step, not
                    // the total since the press.
                    lastTouchX = x;
                    lastTouchY = y;
                } else if (translating) {
                    float mdx = x - lastTouchX;
                    float mdy = y - lastTouchY;

                    rotating = false;
                    markMatrix.postTranslate(mdx, mdy);
                    postInvalidate();
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Delete fires only when both the press and the release land on the delete handle.
                if (isOnDeletePoint(x, y) && deletePressed) {
                    deleteSticker();
                }

                lastTouchX = 0f;
                lastTouchY = 0f;
                rotating = false;
                translating = false;
                deletePressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                lastTouchX = 0f;
                lastTouchY = 0f;
                rotating = false;
                translating = false;
                deletePressed = false;
                break;
        }
        return true;
    }

    /**
     * 获取图片
     */
    public Bitmap getBitmap() {
        // The bitmap has the view's size, and the handles are hidden only for this one draw, so
        // the result shows the sticker alone.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        showController = false;
        draw(canvas);
        showController = true;
        canvas.save();
        return bitmap;
    }

    /**
     * 获取内容矩形
     */
    public RectF getContentRect() {
        // Returns the same RectF the view updates while drawing, so the caller sees later changes.
        return mappedRect;
    }

    public Matrix getMarkMatrix() {
        return markMatrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // We have no watermark bitmap, return.
        if (watermark == null) return;

        if (markMatrix != null && watermark != null) {
            // Mapping here keeps the geometry used for touch tests in step with what is shown.
            markMatrix.mapPoints(mappedPoints, originalPoints);
            markMatrix.mapRect(mappedRect, originalRect);
            canvas.drawBitmap(watermark, markMatrix, borderPaint);
            if (border) {
                // The frame is drawn in the bitmap's own coordinates, so it turns and scales with it.
                canvas.save();
                canvas.concat(markMatrix);
                canvas.drawRect(originalRect, framePaint);
                canvas.restore();
            }

            if (showController && isFocusable()) {
                // The outline runs 10 px outside each corner along the screen axes, not along the
                // bitmap's turned edges.
                canvas.drawLine(mappedPoints[0] - 10f, mappedPoints[1] - 10f, mappedPoints[2] + 10f, mappedPoints[3] - 10f, controlPaint);
                canvas.drawLine(mappedPoints[2] + 10f, mappedPoints[3] - 10f, mappedPoints[4] + 10f, mappedPoints[5] + 10f, controlPaint);
                canvas.drawLine(mappedPoints[4] + 10f, mappedPoints[5] + 10f, mappedPoints[6] - 10f, mappedPoints[7] + 10f, controlPaint);
                canvas.drawLine(mappedPoints[6] - 10f, mappedPoints[7] + 10f, mappedPoints[0] - 10f, mappedPoints[1] - 10f, controlPaint);
                canvas.drawBitmap(controlBitmap, mappedPoints[4] - controlWidth / 2f, mappedPoints[5] - controlHeight / 2f, controlPaint);// 绘制缩放旋转点
                canvas.drawBitmap(deleteBitmap, mappedPoints[0] - deleteWidth / 2f, mappedPoints[1] - deleteHeight / 2f, controlPaint);// 绘制删除点
            }
        }
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // Redraws because the outline and handles are drawn only while focusable.
        postInvalidate();
    }

    public void setOnStickerDeleteListener(OnStickerDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * 设置是否为编辑模式
     */
    public void setShowDrawController(boolean showController) {
        this.showController = showController;
    }

    public void setWaterMark(Bitmap watermark) {
        // A new bitmap resets the scale and the matrix and makes the sticker editable.
        this.watermark = watermark;
        scale = 1;
        setFocusable(true);
        try {
            final float watermarkWidth = this.watermark.getWidth();
            final float watermarkHeight = this.watermark.getHeight();

            originalPoints = new float[]{0f, 0f, watermarkWidth, 0f, watermarkWidth, watermarkHeight, 0f, watermarkHeight, watermarkWidth / 2f, watermarkHeight / 2f};
            originalRect = new RectF(0f, 0f, watermarkWidth, watermarkHeight);

            mappedPoints = new float[10];
            mappedRect = new RectF();
            markMatrix = new Matrix();

            // Centers the bitmap in a square whose side is the value from
            // DisplayUtils.getScreenSize; e.g. 1080 and a 400 px wide bitmap give dx 340.
            final float dx = ((float) DisplayUtils.getScreenSize(getContext()) - this.watermark.getWidth()) / 2.0f;
            final float dy = ((float) DisplayUtils.getScreenSize(getContext()) - this.watermark.getHeight()) / 2.0f;

            markMatrix.postScale(1f, 1f);
            markMatrix.postTranslate(dx, dy);

        } catch (Exception e) {
            e.printStackTrace();
        }
        postInvalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        // Keeps the current matrix and the points built from the bitmap given to setWaterMark;
        // without that earlier call markMatrix is null and onDraw draws nothing.
        this.watermark = bitmap;
        postInvalidate();
    }

    /**
     * Scales the bitmap to the scale, keeping its middle in place. Example: 0.5 on a 400 px wide
     * bitmap shows it 200 px wide.
     */
    public void setScale(float newScale) {
        // The center is mapped again first, since onDraw may not have run since the last change.
        markMatrix.mapPoints(mappedPoints, originalPoints);
        float factor = newScale / scale;
        markMatrix.postScale(factor, factor, mappedPoints[8], mappedPoints[9]);
        scale = newScale;
        postInvalidate();
    }

    /**
     * Moves the bitmap so that its top-left corner is at the point.
     */
    public void setPosition(float x, float y) {
        markMatrix.mapPoints(mappedPoints, originalPoints);
        // The points and bounds are mapped again after the move, so touch tests are right before
        // the next draw.
        markMatrix.postTranslate(x - mappedPoints[0], y - mappedPoints[1]);
        markMatrix.mapPoints(mappedPoints, originalPoints);
        markMatrix.mapRect(mappedRect, originalRect);
        postInvalidate();
    }

    /**
     * Shows or hides a white frame, a 20th of the bitmap's shorter side wide, around the bitmap.
     */
    public void setBorder(boolean border) {
        // A bitmap must already be set, since the width is read from it; the frame is drawn under
        // markMatrix, so its width scales with the sticker, e.g. 400 × 300 gives 15 px at scale 1.
        this.border = border;
        if (framePaint == null) {
            framePaint = new Paint(borderPaint);
            framePaint.setColor(Color.WHITE);
        }
        framePaint.setStrokeWidth(Math.min(watermark.getWidth(), watermark.getHeight()) / 20f);
        postInvalidate();
    }
}
