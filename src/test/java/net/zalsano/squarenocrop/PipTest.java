/*
 * Tests PipActivity, started from MainActivity's pip button, on a 400 px square PNG that is RED on
 * the left and BLUE on the right. Most tests act through statically imported Ui helpers, then draw
 * the root view (the square) or back_v (the background). They sample pixels chosen inside the
 * frame's hole, on its ring or outside it. Ring colours are compared exactly; photo colours go
 * through Photos.near. Background work is held in @Before, so each loading or rendering step is
 * followed by Photos.run() before anything is read.
 */
package net.zalsano.squarenocrop;

import static net.zalsano.squarenocrop.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The picture-in-picture editor, started as MainActivity starts it, with a 400 px square photo
 * whose left half is red and right half blue. On the 320 px screen the frame pip1 (an ellipse hole
 * at 43,56 of 226 x 208) shows the photo around (156, 160), in a brown frame.
 */
@RunWith(RobolectricTestRunner.class)
public class PipTest {
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int BLUE = Color.rgb(40, 40, 200);
    private static final int GREEN = Color.rgb(40, 200, 40);
    /**
     * The ring colour of the frame pip1, compared exactly wherever the ring is sampled.
     */
    private static final int PIP1 = Color.parseColor("#8D6E63");
    private PipActivity pip;

    @Before
    public void startFromMainActivity() throws Exception {
        Photos.holdBackgroundWork();
        Uri photo = Photos.write(RuntimeEnvironment.getApplication(), "pip.png", 400, 400, RED, BLUE);
        // Opens PipActivity as MainActivity's pip button does, with the written photo.
        pip = startFromMain(PipActivity.class, R.id.pip_btn, photo);
    }

    private void tap(int id) {
        Ui.tap(pip.findViewById(id));
    }

    private boolean visible(int id) {
        return pip.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Renders the whole editor square as a bitmap for pixel checks.
     */
    private Bitmap square() {
        return draw(pip.findViewById(R.id.root));
    }

    private ViewGroup group(int id) {
        return pip.findViewById(id);
    }

    /** Picks the item of the change dialog, then gives back the photo the user picks. */
    private void change(int item, Uri photo) {
        // The change dialog's item 0 replaces the photo and item 1 the background, as the test of
        // both shows. Photos.run() after the item click lets the pick request be started before it
        // is read.
        tap(R.id.change_image_btn);
        ListView items = latestDialog().getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        Photos.run();
        Intent pick = shadowOf(pip).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(pip).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Photos.run();
    }

    private Uri greenPhoto() throws Exception {
        // One colour on both halves, so any pixel of the new layer is GREEN.
        return Photos.write(pip, "green.png", 300, 300, GREEN, GREEN);
    }

    @Test
    public void thePhotoOpensInTheFirstFrameOverItsBlurWithTheFrameList() {
        Bitmap square = square();
        // x 100 and x 210 lie on either side of the photo's middle, near x 156, within pip1's
        // hole.
        assertTrue(Photos.near(RED, square.getPixel(100, 160)));
        assertTrue(Photos.near(BLUE, square.getPixel(210, 160)));
        // pip1's ring around its oval hole.
        assertEquals(PIP1, square.getPixel(35, 160));
        assertTrue(visible(R.id.pip_nav));
        // Three built-in frames are expected in the list.
        assertEquals(3, group(R.id.pip_layout).getChildCount());
    }

    @Test
    public void thePhotoZoomsInsideTheFrame() {
        // photoView is read straight from the activity, and its image matrix scale is compared
        // before and after.
        View photo = pip.photoView;
        float[] before = new float[9];
        pip.photoView.getImageMatrix().getValues(before);
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10;
        coords[0].y = 100;
        coords[1].x = 210;
        coords[1].y = 100;
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger goes down at index 1 while both pointers start 200 px apart.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Each step moves each finger 20 px outward; after 5 steps they are 400 px apart, so the
        // scale should grow by more than 1.5.
        for (int step = 1; step <= 5; step++) {
            coords[0].x = 10 - 20 * step;
            coords[1].x = 210 + 20 * step;
            photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 + 20 * step, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float[] after = new float[9];
        pip.photoView.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.5f);
    }

    @Test
    public void aFrameFromTheListMasksThePhotoInItsShape() {
        tap(R.id.pip_btn);
        // The list shows the frames last first: pip3, pip2, pip1.
        Ui.tap(group(R.id.pip_layout).getChildAt(1));
        Bitmap square = square();
        // pip2's hole is the rounded square 60..260, in a ring from 44.
        assertTrue(Photos.near(RED, square.getPixel(80, 160)));
        // x 50 lies in pip2's ring, between 44 and 60.
        assertEquals(Color.parseColor("#3949AB"), square.getPixel(50, 160));
    }
    @Test
    public void storeFramesAndStickerPacksComeBackFromTheStore() throws Exception {
        tap(R.id.pip_btn);
        // Feeds one store item of category "pips" with its frame, mask and thumbnail assets; the
        // list is then expected to grow from 3 to 4.
        fromStore(pip, R.id.pip_store_btn, "pips", "{\"id\": \"301\", \"frame\": \"pips/store_pip1.png\", \"mask\": \"pips/store_pip1_mask.png\", "
                        + "\"thumb\": \"pips/store_pip1_thumb.png\", \"width\": 480, \"height\": 480, \"top\": 160, \"left\": 160, \"assets\": \"0\"}",
                "pips/store_pip1.png", "pips/store_pip1_mask.png", "pips/store_pip1_thumb.png");
        assertEquals(4, group(R.id.pip_layout).getChildCount());
        Bitmap square = square();
        // The store frame: a brown ring from 48 around the middle 64..256, the round mask of the photo inside.
        assertEquals(Color.parseColor("#6D4C41"), square.getPixel(56, 160));
        assertTrue(Photos.near(RED, square.getPixel(120, 160)));

        stickersFromStore(pip);
    }

    @Test
    public void changingThePhotoOrTheBackgroundReplacesOnlyThatLayer() throws Exception {
        // Before any frame is tapped: the photo goes into the frame the editor opened with.
        change(0, greenPhoto());
        // No toast means the change went through without an error message.
        assertNull(ShadowToast.getTextOfLatestToast());
        Bitmap square = square();
        assertTrue(Photos.near(GREEN, square.getPixel(100, 160)));
        assertEquals(PIP1, square.getPixel(35, 160));
        // back_v still comes from the first photo, whose left side is red, so its left edge stays
        // redder than green.
        int backdrop = draw(pip.findViewById(R.id.back_v)).getPixel(10, 160);
        assertTrue(Color.red(backdrop) > Color.green(backdrop));

        change(1, greenPhoto());
        backdrop = draw(pip.findViewById(R.id.back_v)).getPixel(10, 160);
        assertTrue(Photos.near(GREEN, backdrop));
        // Replacing the background leaves the green photo in the frame.
        assertTrue(Photos.near(GREEN, square().getPixel(100, 160)));
    }

    @Test
    public void cropReplacesThePhotoWithTheCrop() {
        tap(R.id.image_config_btn);
        // Opening the image settings shows their panel before crop is used.
        assertTrue(visible(R.id.image_config_nav));
        // 9:16 of the left, red half's middle: the crop is mostly red.
        crop(pip, R.id.image_crop_btn, R.id.crop_916_btn);
        // A 9:16 crop of the 400 px tall photo is 400 × 9 / 16 = 225 px wide.
        assertEquals(225, pip.photoView.getDrawable().getIntrinsicWidth(), 1);
    }

    @Test
    public void blurChangesTheBackgroundsBlur() {
        tap(R.id.blur_btn);
        assertTrue(visible(R.id.blur_bar));
        // Outside the frame pip1 the square shows the background.
        int before = square().getPixel(150, 10);
        // The blur seek bar is moved to 25.
        Ui.slide(pip.findViewById(R.id.blur_seek), 25);
        int after = square().getPixel(150, 10);
        assertNotEquals(before, after);
    }

    @Test
    public void filtersApplyToThePhotoOrTheBackground() {
        tap(R.id.effects_btn);
        assertTrue(visible(R.id.effects_nav));
        ViewGroup filters = group(R.id.effects_layout);
        // Three filter curves are expected.
        assertEquals(3, filters.getChildCount());
        // The warm curve on the photo: the blue half gets redder.
        Ui.tap(filters.getChildAt(0));
        assertTrue(Color.red(square().getPixel(210, 160)) > Color.red(BLUE) + 10);
        // The background is sampled after the photo filter, as the baseline for the background
        // filter.
        int backdrop = draw(pip.findViewById(R.id.back_v)).getPixel(300, 160);

        // This button switches the target before the second filter is tapped.
        tap(R.id.effects_back_btn);
        Ui.tap(filters.getChildAt(1));
        // The cool curve on the background: its blue side gets bluer.
        assertTrue(Color.blue(draw(pip.findViewById(R.id.back_v)).getPixel(300, 160)) > Color.blue(backdrop));
    }

    @Test
    public void flipsMirrorThePhotoAndTheBackground() {
        tap(R.id.image_config_btn);
        tap(R.id.flip_h_btn);
        Bitmap square = square();
        // Mirroring swaps the halves, so x 100 turns blue and x 210 red.
        assertTrue(Photos.near(BLUE, square.getPixel(100, 160)));
        assertTrue(Photos.near(RED, square.getPixel(210, 160)));
        int left = draw(pip.findViewById(R.id.back_v)).getPixel(5, 160);
        // The background mirrors too: its left edge becomes bluer than red.
        assertTrue(Color.blue(left) > Color.red(left));
        tap(R.id.flip_v_btn);
        // The photo's halves differ only left to right, so a vertical flip leaves x 100 blue.
        assertTrue(Photos.near(BLUE, square().getPixel(100, 160)));
    }

    @Test
    public void stickersAreAddedFromThePacks() {
        // Opens the sticker packs, then objects_emoji_btn picks the objects pack.
        stickerPacks(pip);
        GridView grid = stickerGrid(pip);
        tap(R.id.objects_emoji_btn);
        // The clicked view comes from the adapter itself, since the grid was never laid out.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Photos.run();
        // The objects sticker, a brown circle, in the middle of the square over the frame.
        assertEquals(Color.parseColor("#8D6E63"), square().getPixel(160, 160));
        // Picking a sticker closes the sticker panel.
        assertFalse(visible(R.id.stickers_nav));
    }

    private StickerView newestText() {
        // The latest added text; this assumes at least one text exists.
        return pip.textStickers.get(pip.textStickers.size() - 1);
    }

    private static boolean hasGreen(Bitmap square, RectF rect) {
        // The rect's top and left are truncated; the scan stops at the first pixel within 12 of
        // pure green and assumes the rect lies inside the bitmap.
        for (int y = (int) rect.top; y < rect.bottom; y++) {
            for (int x = (int) rect.left; x < rect.right; x++) {
                if (Photos.near(Color.GREEN, square.getPixel(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int width(StickerView sticker) {
        RectF rect = sticker.getContentRect();
        // Truncated to whole pixels, so small width changes may not register.
        return (int) rect.width();
    }

    private void press(float x, float y) {
        // Presses at root coordinates, as a finger on the square would.
        Ui.press(pip, pip.findViewById(R.id.root), x, y);
    }

    @Test
    public void textsAreAddedEditedColouredFontedAndRemovedAndStayAboveTheFrame() {
        addText(pip, "One");
        addText(pip, "Two");
        assertTrue(visible(R.id.text_nav));
        StickerView two = newestText();
        // Every width read below follows a square() draw, in the same way the sticker test reads
        // its content rect only after drawing.
        square();
        int width = width(two);

        // Colour and edit act on the text just added, which keeps its font.
        tap(R.id.text_color_btn);
        pickColor(120, 100, 100);
        square();
        // Recolouring keeps the width.
        assertEquals(width, width(two));
        assertTrue(hasGreen(square(), two.getContentRect()));
        tap(R.id.text_type_btn);
        // The text dialog opens with the sticker's current text, and type() replaces it.
        assertEquals("Two", input());
        type("Two words");
        square();
        assertTrue(width(two) > width);
        textSizes(pip, pip.findViewById(R.id.root), two);

        tap(R.id.text_font_btn);
        ViewGroup fonts = group(R.id.fonts_layout);
        // Two fonts are expected; tapping the first changes the width of the typed text.
        assertEquals(2, fonts.getChildCount());
        int typed = width(two);
        Ui.tap(fonts.getChildAt(0));
        square();
        assertNotEquals(typed, width(two));

        // A new frame goes under the texts.
        tap(R.id.pip_btn);
        // Child 0 of the reversed list is pip3.
        Ui.tap(group(R.id.pip_layout).getChildAt(0));
        ViewGroup root = pip.findViewById(R.id.root);
        // The last child of root is drawn on top, so the text stays above the new frame.
        assertEquals(two, root.getChildAt(root.getChildCount() - 1));

        // Removal acts on the newest text and hides it.
        tap(R.id.text_remove_btn);
        assertEquals(View.GONE, two.getVisibility());
    }

    @Test
    public void aTextDeletedWithItsOwnControlLeavesTheOthersPaired() {
        addText(pip, "Gone");
        StickerView gone = newestText();
        square();
        RectF rect = gone.getContentRect();
        // Presses 12 px above the text's top-left corner, where its own delete control lies, which
        // hides only that text.
        press(rect.left, rect.top - 12);
        assertEquals(View.GONE, gone.getVisibility());

        addText(pip, "Back");
        addText(pip, "Front");
        square();
        // Pressing near the top middle of "Front" selects it, so the type dialog opens on "Front"
        // and not "Back".
        press(newestText().getContentRect().centerX(), newestText().getContentRect().top + 4);
        tap(R.id.text_type_btn);
        assertEquals("Front", input());
    }

    @Test
    public void saveWritesTheSquareAndShareSendsIt() {
        // Grants storage access before saving.
        allowStorage(pip);
        shadowOf(pip).clickMenuItem(R.id.save_image_btn);
        Photos.run();
        assertEquals(pip.getString(R.string.saved_success), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "SquareNoCrop").listFiles();
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved square is 2048 px, 6.4 times the 320 px screen square, so the ring point (35,
        // 160) maps to (224, 1024).
        assertEquals(2048, photo.getWidth());
        assertTrue(Photos.near(PIP1, photo.getPixel(224, 1024)));

        Intent share = shared(pip, R.id.share_on_instagram_btn);
        assertEquals("com.instagram.android", share.getPackage());
        // The stream Uri is a file Uri, so its path must name a written file.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
        share = shared(pip, R.id.share_other_btn);
        // The other share has no fixed package, unlike the Instagram share above.
        assertNull(share.getPackage());
    }

    @Test
    public void resetBringsBackThePhotoAndBackClosesAfterAsking() {
        tap(R.id.image_config_btn);
        tap(R.id.flip_h_btn);
        // Reset undoes the horizontal flip, bringing RED back to x 100.
        shadowOf(pip).clickMenuItem(R.id.reset_image_btn);
        Photos.run();
        assertTrue(Photos.near(RED, square().getPixel(100, 160)));

        // The first back press closes the open image settings panel; closeAfterAsking then checks
        // that leaving needs a confirmation.
        pip.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Photos.run();
        assertFalse(visible(R.id.image_config_nav));
        closeAfterAsking(pip);
    }
}
