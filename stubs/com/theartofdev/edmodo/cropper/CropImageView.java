// Replacement for Android Image Cropper's CropImageView: shows a bitmap with a crop rectangle that the user drags.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap, fitted to the view, with a crop rectangle kept in the bitmap's pixels. A drag
 * inside the rectangle moves it; a drag from a corner resizes it, held to the aspect ratio while
 * the fixed aspect ratio is on. Guidelines divide it in thirds. getCroppedImage gives that part.
 */
public class CropImageView extends View {

    /** When the guidelines show. */
    public enum Guidelines {
        /**
         * Only ON is defined here, unlike the library's Guidelines enum, which also has OFF and
         * ON_TOUCH.
         */
        ON
    }

    private static final float HANDLE_DP = 24f;
    private static final float MIN_SIZE = 20f;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix toView = new Matrix();
    private final Matrix toBitmap = new Matrix();
    private Bitmap bitmap;
    private final RectF crop = new RectF();
    private int ratioX = 1;
    private int ratioY = 1;
    private boolean fixedRatio;
    private boolean guidelines;
    private int corner = -1;
    private boolean moving;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2f);
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap source) {
        bitmap = source;
        resetCrop();
    }

    /** Turns the image by the degrees. */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix turn = new Matrix();
        turn.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        resetCrop();
    }

    /** The aspect ratio that the rectangle keeps while the fixed aspect ratio is on. */
    public void setAspectRatio(int x, int y) {
        // A zero or negative ratio is stored as given in this stub, whereas the library throws an
        // IllegalArgumentException for a value not above zero.
        ratioX = x;
        ratioY = y;
        if (fixedRatio) {
            resetCrop();
        }
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedRatio = fixed;
        resetCrop();
    }

    public void setGuidelines(Guidelines mode) {
        guidelines = mode == Guidelines.ON;
        invalidate();
    }

    /** The part of the image inside the crop rectangle. */
    public Bitmap getCroppedImage() {
        // With no image set, this stub throws a NullPointerException here, whereas the library's
        // getCroppedImage returns null.
        int left = Math.round(crop.left);
        int top = Math.round(crop.top);
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /** The whole image, or the largest centred rectangle of the ratio while the ratio is fixed. */
    private void resetCrop() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (fixedRatio) {
            float ratio = (float) ratioX / ratioY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        float left = (bitmap.getWidth() - width) / 2f;
        float top = (bitmap.getHeight() - height) / 2f;
        crop.set(left, top, left + width, top + height);
        invalidate();
    }

    private void fit() {
        toView.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        toView.invert(toBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        fit();
        canvas.drawBitmap(bitmap, toView, bitmapPaint);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF box = new RectF(crop);
        toView.mapRect(image);
        toView.mapRect(box);
        canvas.drawRect(image.left, image.top, image.right, box.top, shadePaint);
        canvas.drawRect(image.left, box.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, box.top, box.left, box.bottom, shadePaint);
        canvas.drawRect(box.right, box.top, image.right, box.bottom, shadePaint);
        canvas.drawRect(box, linePaint);
        if (guidelines) {
            for (int k = 1; k < 3; k++) {
                float x = box.left + box.width() * k / 3f;
                float y = box.top + box.height() * k / 3f;
                canvas.drawLine(x, box.top, x, box.bottom, linePaint);
                canvas.drawLine(box.left, y, box.right, y, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        fit();
        float[] point = {event.getX(), event.getY()};
        toBitmap.mapPoints(point);
        float x = point[0];
        float y = point[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                corner = cornerAt(x, y);
                moving = corner < 0 && crop.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (corner >= 0) {
                    resize(x, y);
                } else if (moving) {
                    float dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, x - lastX));
                    float dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, y - lastY));
                    crop.offset(dx, dy);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                corner = -1;
                moving = false;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** The corner within reach of the point: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; -1 none. */
    private int cornerAt(float x, float y) {
        float reach = toBitmap.mapRadius(HANDLE_DP * getResources().getDisplayMetrics().density);
        float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom}, {crop.left, crop.bottom}};
        for (int k = 0; k < 4; k++) {
            if (Math.abs(x - corners[k][0]) <= reach && Math.abs(y - corners[k][1]) <= reach) {
                return k;
            }
        }
        return -1;
    }

    /** Moves the held corner to the point, the opposite corner staying, within the image. */
    private void resize(float x, float y) {
        boolean left = corner == 0 || corner == 3;
        boolean top = corner == 0 || corner == 1;
        float fixedX = left ? crop.right : crop.left;
        float fixedY = top ? crop.bottom : crop.top;
        x = Math.max(0, Math.min(bitmap.getWidth(), x));
        y = Math.max(0, Math.min(bitmap.getHeight(), y));
        float width = Math.max(MIN_SIZE, left ? fixedX - x : x - fixedX);
        float height = Math.max(MIN_SIZE, top ? fixedY - y : y - fixedY);
        if (fixedRatio) {
            float ratio = (float) ratioX / ratioY;
            float roomX = left ? fixedX : bitmap.getWidth() - fixedX;
            float roomY = top ? fixedY : bitmap.getHeight() - fixedY;
            height = Math.min(width / ratio, Math.min(roomY, roomX / ratio));
            width = height * ratio;
        }
        crop.set(left ? fixedX - width : fixedX, top ? fixedY - height : fixedY,
                left ? fixedX : fixedX + width, top ? fixedY : fixedY + height);
    }
}
