/*
 * Drives MultiTouchListener and StickerView with synthetic MotionEvents under Robolectric, using a
 * MainActivity only as the views' Context. event() builds finger events from x,y pairs, and
 * layout() gives a view exact square bounds so that touches land inside it. The pinch test
 * dispatches through a parent FrameLayout. The sticker test lays out and draws each sticker once,
 * at the screen size, before touching its delete and control points.
 */
package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Touch gestures on the views that the editors move: MultiTouchListener and StickerView. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * JUnit 4 builds a new instance for each test, so each test gets its own freshly set-up
     * MainActivity.
     */
    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * xy holds one x,y pair per pointer, and a trailing odd value is ignored. Each pointer's id
     * equals its index, so the first finger keeps id 0 across the down, pointer-down and move
     * events. For example, event(ACTION_DOWN, 50, 100) has one pointer at (50, 100).
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, button state, device, edge flags,
        // source and flags are all 0, and precision is 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void layout(View view, int size) {
        // EXACTLY specs force the view to size × size whatever it requests, and layout places it
        // at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
    }

    @Test
    public void pinchAndTwistScaleAndTurnTheView() {
        FrameLayout parent = new FrameLayout(activity);
        View photo = new View(activity);
        // The 200 px photo sits at the parent's top-left corner, so parent and view coordinates
        // coincide.
        parent.addView(photo, new FrameLayout.LayoutParams(200, 200));
        layout(parent, 1000);
        photo.setOnTouchListener(new MultiTouchListener());

        parent.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 100));
        // Encodes that the new finger is at pointer index 1.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        parent.dispatchTouchEvent(event(pointerDown, 50, 100, 150, 100));
        // The fingers spread to twice their distance and turn a quarter turn about their middle;
        // the second move, at the same places, must leave the view as it is.
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 0, 100, 200));
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 0, 100, 200));

        // Fingers start at (50, 100) and (150, 100): 100 apart, middle (100, 100), angle 0. They
        // move to (100, 0) and (100, 200): 200 apart, the same middle, angle 90°. That gives scale
        // 2, rotation 90 and no translation.
        assertEquals(2f, photo.getScaleX(), 0.01f);
        assertEquals(2f, photo.getScaleY(), 0.01f);
        assertEquals(90f, photo.getRotation(), 0.5f);
        assertEquals(0f, photo.getTranslationX(), 0.5f);
        assertEquals(0f, photo.getTranslationY(), 0.5f);
    }

    private StickerView sticker(int size) {
        // The 100 × 50 watermark is blank; only its size matters to the point positions.
        StickerView sticker = new StickerView(activity);
        sticker.setWaterMark(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        layout(sticker, size);
        // The drawing goes to a throwaway canvas and is not inspected.
        sticker.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
        return sticker;
    }

    @Test
    public void stickerDeletePointCallsTheListenerAndControlPointScales() {
        int size = DisplayUtils.getScreenSize(activity);
        // left and top are the corner of a 100 × 50 watermark centred in the square; for a size of
        // 320 they are 110 and 135.
        float left = (size - 100) / 2f;
        float top = (size - 50) / 2f;

        StickerView deleted = sticker(size);
        // A one-element array lets the anonymous listener store its argument, since captured
        // locals must be effectively final.
        final StickerView[] told = new StickerView[1];
        deleted.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView stickerView) {
                told[0] = stickerView;
            }
        });
        // The delete point is expected at the watermark's top-left corner.
        assertTrue(deleted.isOnDeletePoint(left, top));
        deleted.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, left, top));
        deleted.dispatchTouchEvent(event(MotionEvent.ACTION_UP, left, top));
        assertEquals(deleted, told[0]);
        assertEquals(View.GONE, deleted.getVisibility());

        // The control point, at the bottom-right corner, dragged twice as far from the middle.
        StickerView scaled = sticker(size);
        // The bottom-right corner lies 50, 25 from the centre (left + 50, top + 25). Dragging to
        // left + 150, top + 75 makes that 100, 50, twice as far, so the content is expected at 200
        // × 100.
        assertFalse(scaled.isOnDeletePoint(left + 100, top + 50));
        scaled.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, left + 100, top + 50));
        scaled.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, left + 150, top + 75));
        scaled.dispatchTouchEvent(event(MotionEvent.ACTION_UP, left + 150, top + 75));
        // Drawn again before the content rect is read, just as sticker() draws before the first
        // touches.
        scaled.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
        assertEquals(200f, scaled.getContentRect().width(), 1f);
        assertEquals(100f, scaled.getContentRect().height(), 1f);
        assertEquals(View.VISIBLE, scaled.getVisibility());
    }
}
