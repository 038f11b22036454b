/*
 * Drives DashActivity, the single-photo square editor, end to end. Each test starts it from
 * MainActivity's square button with the red and blue photo, works its panels by taps, slides and
 * touches, and measures the outcome. It reads the shown photo bitmap, the overlay behind it, the
 * visible stickers, or pixels of the drawn root. Background work is held before each test, and
 * tap(int) and most other steps call Photos.run before anything is read. Positions on the shown
 * bitmap are in its own 320 x 160 space, while square() pixels and presses are in root
 * coordinates, 320 px each way.
 */
package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.zalsano.squarenocrop.Ui.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The square editor, started as MainActivity starts it, with a 400 x 200 photo whose left half is
 * red and right half blue. On the 320 px screen it shows 320 x 160 in the middle of the square.
 */
@RunWith(RobolectricTestRunner.class)
public class DashTest {
    /**
     * With channels at 40 and 200 there is room to rise or fall, so a filter or adjustment can be
     * seen moving a channel by more than 10.
     */
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int BLUE = Color.rgb(40, 40, 200);
    /**
     * Replaced when a test starts the editor again with another photo.
     */
    private DashActivity dash;

    @Before
    public void startFromMainActivity() throws Exception {
        Photos.holdBackgroundWork();
        Uri photo = Photos.write(RuntimeEnvironment.getApplication(), "dash.png", 400, 200, RED, BLUE);
        // startFromMain goes through MainActivity's square_btn with the photo, rather than
        // building DashActivity directly.
        dash = startFromMain(DashActivity.class, R.id.square_btn, photo);
    }

    private void tap(int id) {
        // Clicks the view itself, then calls Photos.run so that any work the click starts is done
        // before the test reads the screen.
        dash.findViewById(id).performClick();
        Photos.run();
    }

    private static void tap(View view) {
        // Views without ids, such as panel children, go through Ui.tap, and no Photos.run follows.
        Ui.tap(view);
    }

    private ViewGroup group(int id) {
        return dash.findViewById(id);
    }

    private boolean visible(int id) {
        return dash.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        // The cast is unchecked: a drawable of another type throws ClassCastException and a null
        // drawable throws NullPointerException, so assertNull(bitmapOf(...)) means a
        // BitmapDrawable with no bitmap.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /** The photo as the image view shows it. */
    private Bitmap shown() {
        return bitmapOf(((ImageView) dash.findViewById(R.id.imgView)).getDrawable());
    }

    /** The square as the user sees it. */
    private Bitmap square() {
        return draw(dash.findViewById(R.id.root));
    }

    private void slide(int id, int progress) {
        Ui.slide((SeekBar) dash.findViewById(id), progress);
    }

    private ImageView overlay() {
        // The tests read the blurred or picture backdrop from back_v's drawable and the plain
        // backdrop colour from its background.
        return dash.findViewById(R.id.back_v);
    }

    private List<StickerView> stickers() {
        // Collects only the root's visible StickerView children, in child order, so deleted texts,
        // hidden with GONE, drop out and later indices shift down.
        List<StickerView> stickers = new ArrayList<>();
        ViewGroup root = group(R.id.root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof StickerView && root.getChildAt(i).getVisibility() == View.VISIBLE) {
                stickers.add((StickerView) root.getChildAt(i));
            }
        }
        return stickers;
    }

    private static Bitmap watermark(StickerView sticker) {
        Bitmap drawn = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // The controller is hidden while drawing so that only the sticker's content lands in the
        // bitmap, then shown again for later presses.
        sticker.setShowDrawController(false);
        sticker.draw(new Canvas(drawn));
        sticker.setShowDrawController(true);
        RectF rect = sticker.getContentRect();
        // The crop uses the content rect cut to whole pixels; it must lie inside the 320 x 320
        // bitmap, or createBitmap throws.
        return Bitmap.createBitmap(drawn, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
    }

    private static int brightest(Bitmap bitmap, int channel) {
        int best = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // channel is the shift into the ARGB int: 16 for red, 8 for green, 0 for blue. For
                // RED, 0xFFC82828, shift 16 gives 200 and shift 0 gives 40.
                best = Math.max(best, (bitmap.getPixel(x, y) >> channel) & 0xff);
            }
        }
        return best;
    }

    @Test
    public void thePhotoOpensCentredOverItsBlurWithTheImagePanel() {
        Bitmap photo = shown();
        // The 400 x 200 photo is scaled by 0.8 to the square's 320 px width, giving 320 x 160, in
        // rows 80 to 239.
        assertEquals(320, photo.getWidth());
        assertEquals(160, photo.getHeight());
        Bitmap square = square();
        // (40, 160) and (280, 160) lie in the photo's red left quarter and blue right quarter.
        assertTrue(Photos.near(RED, square.getPixel(40, 160)));
        assertTrue(Photos.near(BLUE, square.getPixel(280, 160)));
        // Above the photo the blurred backdrop mixes the two halves in the middle.
        int backdrop = square.getPixel(160, 20);
        assertTrue(Color.red(backdrop) > 60 && Color.blue(backdrop) > 60);
        // The image settings panel is open from the start.
        assertTrue(visible(R.id.image_config_nav));
    }

    @Test
    public void filtersListTheirThumbnailsAndATapAppliesTheToneCurve() {
        tap(R.id.effects_btn);
        assertTrue(visible(R.id.effects_nav));
        ViewGroup filters = group(R.id.effects_layout);
        // There are three filter thumbnails; (280, 80) on the shown bitmap lies in the blue half.
        assertEquals(3, filters.getChildCount());
        // The first curve file warms the photo: more red, less blue.
        tap(filters.getChildAt(0));
        int warm = shown().getPixel(280, 80);
        assertTrue(Color.red(warm) > Color.red(BLUE) + 10);
        assertTrue(Color.blue(warm) < Color.blue(BLUE) - 10);
    }

    @Test
    public void aLightLeakBrightensThePhotoAndNoneTakesItOff() {
        tap(R.id.leaks_btn);
        assertTrue(visible(R.id.leaks_nav));
        ViewGroup leaks = group(R.id.leaks_layout);
        // Child 0 is none: after leak 1, tapping it brings back the unchanged blue.
        assertEquals(3, leaks.getChildCount());
        tap(leaks.getChildAt(1));
        int leaked = shown().getPixel(280, 80);
        // A screen blend of the orange leak over the blue half.
        assertTrue(Color.red(leaked) > 200);
        tap(leaks.getChildAt(0));
        assertTrue(Photos.near(BLUE, shown().getPixel(280, 80)));
    }

    @Test
    public void backgroundPacksSetAPictureOrATileAndCanBeRemoved() {
        backgroundPack(dash, R.id.backgrounds_dots_btn);
        tap(R.id.backgrounds_remove_btn);
        // After removal the overlay keeps a BitmapDrawable with no bitmap and a white background
        // colour.
        assertNull(bitmapOf(overlay().getDrawable()));
        assertEquals(Color.WHITE, ((ColorDrawable) overlay().getBackground()).getColor());
    }

    @Test
    public void aSwatchFadesTheBackdropToItsColour() {
        tap(R.id.background_btn);
        tap(R.id.backgrounds_color_btn);
        assertTrue(visible(R.id.colors_nav));
        // The third swatch is #E53935.
        tap(group(R.id.colors_layout).getChildAt(2));
        assertNull(bitmapOf(overlay().getDrawable()));
        // As with removal, a swatch clears the overlay's bitmap and sets its colour as the
        // overlay's background.
        assertEquals(Color.parseColor("#E53935"), ((ColorDrawable) overlay().getBackground()).getColor());
    }

    @Test
    public void storePacksComeBackAsPackButtons() throws Exception {
        tap(R.id.background_btn);
        backgroundsFromStore(dash);
        // The first background from the store fills the overlay with a bitmap 400 px wide.
        tap(group(R.id.backgrounds_in_layout).getChildAt(0));
        assertEquals(400, bitmapOf(overlay().getDrawable()).getWidth());
        stickersFromStore(dash);
    }

    @Test
    public void blurBlursTheBackdropAndItsSliderChangesTheRadius() {
        tap(R.id.blur_btn);
        assertTrue(visible(R.id.blur_slider));
        // The blurred copy is held as the overlay's drawable.
        Bitmap blurred = bitmapOf(overlay().getDrawable());
        // The half-size copy, blurred across the edge between red and blue.
        int edge = blurred.getPixel(80, 40);
        assertTrue(Color.red(edge) > 60 && Color.blue(edge) > 60);
        slide(R.id.blur_slider, 1);
        // At slider 1 the blur reaches less far, so x = 70, left of the red and blue edge at 80,
        // picks up less blue than under the default blur.
        int sharper = bitmapOf(overlay().getDrawable()).getPixel(70, 40);
        int softer = blurred.getPixel(70, 40);
        assertTrue(Color.blue(sharper) < Color.blue(softer));
    }

    private void press(float x, float y) {
        // x and y are in root coordinates, like the pixels of square().
        Ui.press(dash, dash.findViewById(R.id.root), x, y);
    }

    private void pressMiddleOf(StickerView sticker) {
        // Drawn first so the content rect is current; the press lands at the rect's horizontal
        // centre, 4 px below its top.
        square();
        RectF rect = sticker.getContentRect();
        press(rect.centerX(), rect.top + 4);
    }

    @Test
    public void newTextIsTheActiveOneForColourAndRetypeAndKeepsItsFont() {
        addText(dash, "First");
        addText(dash, "Second");
        List<StickerView> texts = stickers();
        assertEquals(2, texts.size());
        assertTrue(visible(R.id.text_nav));
        // The second text's width before any change is the reference for the colour and retype
        // checks.
        int width = watermark(texts.get(1)).getWidth();

        tap(R.id.text_color_btn);
        pickColor(0, 100, 100);
        Bitmap red = watermark(texts.get(1));
        // pickColor(0, 100, 100) gives the second text a red channel above 200 and blue under 60
        // at the same width, while the first text keeps a blue channel above 200.
        assertTrue(brightest(red, 16) > 200 && brightest(red, 0) < 60);
        assertEquals(width, red.getWidth());
        assertTrue(brightest(watermark(texts.get(0)), 0) > 200);
        // textSizes acts on the second text, the active one.
        textSizes(dash, group(R.id.root), texts.get(1));

        tap(R.id.text_type_btn);
        assertEquals("Second", input());
        type("Second text");
        // Second text is wider than Second, and First is narrower than Second, so each watermark
        // follows its own text.
        assertTrue(watermark(texts.get(1)).getWidth() > width);
        assertTrue(watermark(texts.get(0)).getWidth() < width);
        textFill(dash, group(R.id.root), texts.get(1));
    }

    @Test
    public void textsAreSelectedByTouchTakeAFontAndAreRemovedOrDeleted() {
        addText(dash, "Gone");
        StickerView gone = stickers().get(0);
        square();
        RectF rect = gone.getContentRect();
        // The delete point sits on the top-left corner.
        press(rect.left, rect.top - 12);
        assertEquals(View.GONE, gone.getVisibility());

        addText(dash, "Back");
        addText(dash, "Front");
        StickerView front = stickers().get(1);
        // Front, added last, is index 1 among the visible stickers once Gone is hidden.
        pressMiddleOf(front);
        assertTrue(visible(R.id.text_nav));
        tap(R.id.text_type_btn);
        assertEquals("Front", input());
        // The retype dialog is dismissed before the next panels are used.
        latestDialog().dismiss();

        int width = watermark(front).getWidth();
        tap(R.id.text_font_btn);
        ViewGroup fonts = group(R.id.fonts_layout);
        // There are two fonts; tapping 0 and then 1 changes Front's width, so the font reaches the
        // selected text.
        assertEquals(2, fonts.getChildCount());
        tap(fonts.getChildAt(0));
        tap(fonts.getChildAt(1));
        assertNotEquals(width, watermark(front).getWidth());

        tap(R.id.text_remove_btn);
        // Removal hides Front with GONE and leaves Back as the only visible sticker.
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(1, stickers().size());
    }

    @Test
    public void imageSettingsFillTurnFlipScaleAndSizeThePhoto() throws Exception {
        ImageView photo = dash.findViewById(R.id.imgView);
        fillOverAWhiteBackdrop();
        // Fill: the 160 px high photo is scaled to the square's 320.
        assertEquals(2f, photo.getScaleX(), 0.01f);
        tap(R.id.image_screen_btn);
        // image_screen_btn toggles, so a second tap takes the photo back to scale 1.
        assertEquals(1f, photo.getScaleX(), 0.01f);

        tap(R.id.rotate45_btn);
        // One tap of rotate45_btn sets the rotation to 90 degrees.
        assertEquals(90f, photo.getRotation(), 0.01f);

        tap(R.id.flip_h_btn);
        // After the horizontal flip the shown bitmap has blue at x = 40 and red at 280; the
        // vertical flip after it keeps them there.
        assertTrue(Photos.near(BLUE, shown().getPixel(40, 80)));
        assertTrue(Photos.near(RED, shown().getPixel(280, 80)));
        tap(R.id.flip_v_btn);
        assertTrue(Photos.near(BLUE, shown().getPixel(40, 80)));

        tap(R.id.scale_btn);
        assertTrue(visible(R.id.scale_slider));
        slide(R.id.scale_slider, 300);
        // A slider value of 300 gives scale 1.5.
        assertEquals(1.5f, photo.getScaleX(), 0.01f);

        View root = dash.findViewById(R.id.root);
        tap(R.id.image_size_btn);
        Photos.run();
        // image_size_btn shrinks the root to the photo's height, under 320, and relabels itself
        // square_size; a second tap restores the 320 px square.
        assertEquals(photo.getHeight(), root.getHeight());
        assertTrue(root.getHeight() < 320);
        assertEquals(dash.getString(R.string.square_size), ((TextView) dash.findViewById(R.id.image_size_btn)).getText());
        tap(R.id.image_size_btn);
        Photos.run();
        assertEquals(320, root.getHeight());

        // A 200 x 400 photo fills the square too.
        Uri tall = Photos.write(RuntimeEnvironment.getApplication(), "tall.png", 200, 400, RED, BLUE);
        // A new editor for a portrait photo, still red left and blue right, now held in dash.
        dash = startFromMain(DashActivity.class, R.id.square_btn, tall);
        fillOverAWhiteBackdrop();
    }

    /**
     * Fills the square with the photo over a white backdrop: the photo's left half covers the
     * square's left corners, its right half the right ones.
     */
    private void fillOverAWhiteBackdrop() {
        // The background is removed first, so white is what would show at a corner the photo
        // failed to cover.
        tap(R.id.background_btn);
        tap(R.id.backgrounds_remove_btn);
        tap(R.id.image_config_btn);
        // The fill toggle is tapped once from the opened state, so the photo ends filled; x = 0
        // and x = 319 at rows 0 and 319 are the square's four corners.
        tap(R.id.image_screen_btn);
        Bitmap square = square();
        for (int y : new int[]{0, 319}) {
            assertTrue(Photos.near(RED, square.getPixel(0, y)));
            assertTrue(Photos.near(BLUE, square.getPixel(319, y)));
        }
    }

    @Test
    public void cropOpensTheCropScreenAndItsCropReplacesThePhoto() throws Exception {
        crop(dash, R.id.image_crop_btn, R.id.crop_11_btn);
        // The middle square of the photo, half red and half blue, now fills the square.
        Bitmap photo = shown();
        // Crop 1:1 on the 400 x 200 photo keeps the centred 200 x 200, columns 100 to 299, which
        // straddle the red and blue halves; it is shown at 320 x 320.
        assertEquals(320, photo.getWidth());
        assertEquals(320, photo.getHeight());
        assertTrue(Photos.near(RED, photo.getPixel(40, 160)));
        assertTrue(Photos.near(BLUE, photo.getPixel(280, 160)));
    }

    @Test
    public void eachAdjustmentButtonShowsItsSliderWhichAdjustsThePhoto() {
        // Each row holds a button, its slider and the value to set; rounded comes last so its
        // cleared corners can be checked right after the loop.
        int[][] adjustments = {{R.id.saturation_btn, R.id.saturation_slider, 0}, {R.id.brightness_btn, R.id.brightness_slider, 90},
                {R.id.vignette_btn, R.id.vignette_slider, 100}, {R.id.gamma_btn, R.id.gamma_slider, 100},
                {R.id.sharp_btn, R.id.sharp_slider, 100}, {R.id.contrast_btn, R.id.contrast_slider, 100},
                {R.id.rounded_btn, R.id.rounded_slider, 100}};
        // base is read before any adjustment, from the red half at (40, 80): 200, 40, 40.
        int base = shown().getPixel(40, 80);
        for (int[] adjustment : adjustments) {
            tap(adjustment[0]);
            assertTrue(visible(adjustment[1]));
            slide(adjustment[1], adjustment[2]);
        }
        // Each slider shows the photo adjusted by its own value; the last, rounded, clears the corners.
        assertEquals(0, Color.alpha(shown().getPixel(1, 1)));
        // Each slider is set again to its value and its own effect is checked. Saturation 0 makes
        // red and blue equal within 2, brightness 90 adds about 40 to red, and vignette 100 drops
        // the corner at (2, 2) below half the base red.
        slide(R.id.saturation_slider, 0);
        int grey = shown().getPixel(40, 80);
        assertEquals(Color.red(grey), Color.blue(grey), 2);
        slide(R.id.brightness_slider, 90);
        assertEquals(Color.red(base) + 40, Color.red(shown().getPixel(40, 80)), 2);
        slide(R.id.vignette_slider, 100);
        assertTrue(Color.red(shown().getPixel(2, 2)) < Color.red(base) / 2);
        slide(R.id.gamma_slider, 100);
        // Gamma and contrast at 100 lift green and red more than 20 above base.
        assertTrue(Color.green(shown().getPixel(40, 80)) > Color.green(base) + 20);
        slide(R.id.contrast_slider, 100);
        assertTrue(Color.red(shown().getPixel(40, 80)) > Color.red(base) + 20);

        ImageView photo = dash.findViewById(R.id.imgView);
        tap(R.id.rotate_btn);
        assertTrue(visible(R.id.rotate_slider));
        // The rotate slider sets the rotation in degrees, so 30 gives 30.
        slide(R.id.rotate_slider, 30);
        assertEquals(30f, photo.getRotation(), 0.01f);
    }

    @Test
    public void bordersFrameThePhotoInAColourAWidthOrAPicture() {
        ImageView photo = dash.findViewById(R.id.imgView);
        tap(R.id.borders_btn);
        assertTrue(visible(R.id.borders_nav));
        ViewGroup borders = group(R.id.borders_layout);
        // Two fixed entries come first, none at 0 and the coloured stroke at 1, then one child for
        // each picture border in DrawableIds.borderIds.
        assertEquals(2 + DrawableIds.borderIds.length, borders.getChildCount());

        // A coloured stroke: the swatch colours it.
        tap(borders.getChildAt(1));
        assertTrue(visible(R.id.colors_nav));
        tap(group(R.id.colors_layout).getChildAt(5));
        // x = 2 shows the stroke's colour while x = 12 already shows the red photo.
        assertEquals(Color.parseColor("#43A047"), square().getPixel(2, 120));
        assertTrue(Photos.near(RED, square().getPixel(12, 120)));
        // The weight slider keeps the swatch's colour.
        slide(R.id.border_weight_slider, 4);
        assertEquals(Color.parseColor("#43A047"), square().getPixel(2, 120));

        // A picture border: its frame, 12 px wide, is the photo's padding.
        tap(borders.getChildAt(2));
        // Picture border 2 pads the photo by 12 px, so x = 2 shows the frame's #8D6E63 and x = 14
        // the red photo.
        assertEquals(12, photo.getPaddingLeft());
        assertEquals(Color.parseColor("#8D6E63"), square().getPixel(2, 120));
        assertTrue(Photos.near(RED, square().getPixel(14, 120)));
        tap(borders.getChildAt(0));
        assertNull(photo.getBackground());

        // The border colour button: a frame of the picked colour at the width of the weight slider.
        tap(R.id.border_color_btn);
        pickColor(0, 100, 100);
        // Red from the border colour button shows at x = 2; after weight 4 it stays there but does
        // not reach x = 6.
        assertEquals(Color.RED, square().getPixel(2, 120));
        slide(R.id.border_weight_slider, 4);
        assertEquals(Color.RED, square().getPixel(2, 120));
        assertNotEquals(Color.RED, square().getPixel(6, 120));

        tap(R.id.border_remove_btn);
        assertNull(photo.getBackground());
    }

    @Test
    public void stickerPacksListTheirStickersAndATapAddsOne() {
        stickerPacks(dash);
        GridView grid = stickerGrid(dash);
        // The crowns pack is picked before the grid is used, so position 0 is its first sticker.
        tap(R.id.flower_crowns_btn);
        // The last pack is crowns: its first sticker is a 96 px pink circle.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Photos.run();
        List<StickerView> added = stickers();
        assertEquals(1, added.size());
        Bitmap sticker = watermark(added.get(0));
        assertEquals(96, sticker.getWidth());
        // The sticker is 96 px wide, so (48, 48) is its centre.
        assertEquals(Color.parseColor("#EC407A"), sticker.getPixel(48, 48));
        assertFalse(visible(R.id.stickers_nav));

        // A press on it gives it its controls.
        added.get(0).setFocusable(false);
        pressMiddleOf(added.get(0));
        assertTrue(added.get(0).isFocusable());
    }

    @Test
    public void aMaskClipsThePhotoFilledIntoTheSquare() {
        tap(R.id.background_btn);
        tap(R.id.backgrounds_remove_btn);
        tap(R.id.masks_btn);
        ViewGroup masks = group(R.id.masks_layout);
        // One none entry at 0, then one child for each mask in DrawableIds.maskIds.
        assertEquals(1 + DrawableIds.maskIds.length, masks.getChildCount());
        tap(masks.getChildAt(1));
        Bitmap square = square();

        // The circle keeps the filled photo in the middle; at the corners the white backdrop shows.
        assertTrue(Photos.near(RED, square.getPixel(60, 160)));
        assertEquals(Color.WHITE, square.getPixel(20, 20));
        tap(masks.getChildAt(0));
        // With the mask off, the filled photo's red reaches the corner.
        assertTrue(Photos.near(RED, square().getPixel(20, 20)));
    }

    /** A finger stroke across the paint layer, in root coordinates. */
    private void stroke(float fromX, float toX, float y) {
        View paint = dash.findViewById(R.id.paint_view);
        // The three events are sent straight to paint_view, without going through the activity's
        // touch dispatch.
        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, y));
        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, y));
        paint.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, y));
    }

    @Test
    public void paintingStampsBrushesInColoursErasesAndClears() {
        tap(R.id.background_btn);
        tap(R.id.backgrounds_remove_btn);
        tap(R.id.paint_btn);
        assertTrue(visible(R.id.paintNav));
        // The first brush in its default colour, at the default size and half opacity.
        stroke(20, 300, 40);
        // (160, 40) is the middle of the stroke; over the white backdrop the default brush leaves
        // blue more than 40 above red.
        int painted = square().getPixel(160, 40);
        assertTrue(Color.blue(painted) > Color.red(painted) + 40);

        tap(R.id.paint_brush_btn);
        assertTrue(visible(R.id.brushes_nav));
        ViewGroup brushes = group(R.id.brushes_layout);
        // There are three brushes: index 1 is picked here, and index 2 is the star.
        assertEquals(3, brushes.getChildCount());
        tap(brushes.getChildAt(1));
        tap(R.id.paint_color_btn);
        assertTrue(visible(R.id.colors_nav));
        // The second swatch is black.
        tap(group(R.id.colors_layout).getChildAt(1));
        tap(R.id.paint_sliders_btn);
        AlertDialog sizes = latestDialog();
        // The sample stamps the brush at the size and opacity it is given: ten 16 px stamps, 10 px apart.
        BrushSampleView sample = sizes.findViewById(R.id.brush_sample);
        sample.setSize(16);
        sample.setOpacity(0.5f);
        Bitmap stamps = draw(sample);
        // Opacity 0.5 gives alpha 0.5 * 255 = 127.5, checked as 128 within 2. If the first stamp
        // starts at x = 0, the tenth covers 90 to 106, so x = 110 is clear.
        assertEquals(128, Color.alpha(stamps.getPixel(4, 8)), 2);
        assertEquals(0, Color.alpha(stamps.getPixel(110, 8)));
        Ui.slide((SeekBar) sizes.findViewById(R.id.opacity_seek), 90);
        Ui.slide((SeekBar) sizes.findViewById(R.id.size_seek), 20);
        // Opacity 90 and size 20 are confirmed; the stroke along y = 280 then paints opaque black.
        confirm(sizes);
        stroke(20, 300, 280);
        assertEquals(Color.BLACK, square().getPixel(160, 280));

        // The star paints in its own colours; the first brush after it paints its own blue.
        tap(R.id.paint_brush_btn);
        tap(brushes.getChildAt(2));
        tap(brushes.getChildAt(0));
        stroke(20, 300, 280);
        // Painting over the black line at y = 280 now shows #1565C0.
        assertTrue(Photos.near(Color.parseColor("#1565C0"), square().getPixel(160, 280)));

        tap(R.id.paint_eraser_btn);
        stroke(20, 300, 280);
        // The eraser takes the strokes at y = 280 back to the white backdrop.
        assertEquals(Color.WHITE, square().getPixel(160, 280));

        stroke(20, 300, 280);
        tap(R.id.paint_trash_btn);
        // Trash also clears the first stroke at y = 40, so blue no longer leads red there by 40.
        assertFalse(Color.blue(square().getPixel(160, 40)) > Color.red(square().getPixel(160, 40)) + 40);
    }

    @Test
    public void aFingerDragMovesThePhoto() {
        tap(R.id.image_config_btn);
        ImageView photo = dash.findViewById(R.id.imgView);
        float x = photo.getX();
        square();
        // Through the window: the photo's view lies 50 px below the top of the window.
        dash.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 210));
        dash.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 210));
        dash.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 140, 210));
        assertEquals(x + 40, photo.getX(), 1f);
    }

    @Test
    public void saveWritesTheSquareAtThePhotoSizeAndShareSendsIt() {
        Bitmap photo = saved(dash);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().endsWith(".jpg"));
        // The square is saved at 2048 x 2048, 6.4 times the 320 px square, so x = 300 maps back to
        // about 47 on screen, in the red half.
        assertEquals(2048, photo.getWidth());
        assertEquals(2048, photo.getHeight());
        assertTrue(Photos.near(RED, photo.getPixel(300, 1024)));

        Intent share = shared(dash, R.id.share_on_instagram_btn);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        // The Instagram share is an ACTION_SEND carrying the hashtag text and the saved 2048 px
        // image as its stream.
        assertEquals("#squarenocrop", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri sent = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(2048, BitmapFactory.decodeFile(sent.getPath()).getWidth());

        share = shared(dash, R.id.share_other_btn);
        // The other share names no package, and its stream is a real file.
        assertNull(share.getPackage());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
    }

    @Test
    public void resetBringsBackTheOpenedPhotoWithNoBackdrop() {
        tap(R.id.flip_h_btn);
        assertTrue(Photos.near(BLUE, shown().getPixel(40, 80)));
        // Reset comes from the options menu: the flip is undone, so red is back at x = 40, and the
        // overlay is left without a bitmap.
        shadowOf(dash).clickMenuItem(R.id.reset_image_btn);
        Photos.run();
        assertTrue(Photos.near(RED, shown().getPixel(40, 80)));
        assertNull(bitmapOf(overlay().getDrawable()));
    }

    @Test
    public void backClosesThePanelsThenAsksBeforeLeaving() {
        assertTrue(visible(R.id.image_config_nav));
        // The first back only closes image_config_nav, which is open from the start, and the
        // editor does not finish.
        dash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Photos.run();
        assertFalse(visible(R.id.image_config_nav));
        assertFalse(dash.isFinishing());

        closeAfterAsking(dash);
    }
}
