/*
 * Drives ScrapbookActivity through its canvas controls and checks the results by reading pixels.
 * Each test starts the activity with photo URIs through start. Layers are selected with presses at
 * points taken from a layer's content rect, and buttons are tapped by id. Then square() draws the
 * root view so a pixel can be compared with a known colour. Content-rect coordinates are used
 * directly as pixel positions on that 320 px drawing. The shared Ui helpers cover dialogs, packs
 * and store round trips. Photos.run is called after each step that starts loading, before anything
 * is asserted.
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
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The scrapbook, started with photos as the album picker starts it: photo i is one solid colour,
 * red, green, blue, then again. The canvas is a 320 px square.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapbookTest {
    /**
     * These colours are far apart in every channel, so near() can tell a red, green or blue layer
     * from the others and from white.
     */
    private static final int[] COLORS = {Color.rgb(200, 40, 40), Color.rgb(40, 200, 40), Color.rgb(40, 40, 200)};
    private ScrapbookActivity scrapbook;

    @Before
    public void holdBackgroundWork() {
        Photos.holdBackgroundWork();
    }

    private static Uri photo(int i) throws Exception {
        // Photo i has the same colour in both halves, cycling through COLORS by i % 3. Photo 4,
        // for example, is green.
        return Photos.write(RuntimeEnvironment.getApplication(), "scrapbook" + i + ".png", 300, 200, COLORS[i % 3], COLORS[i % 3]);
    }

    /** Starts the scrapbook as AlbumsActivity's Done does. */
    private void start(String... uris) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrapbookActivity.class)
                .putStringArrayListExtra("uris_list", new ArrayList<>(java.util.List.of(uris)));
        // setup() takes the activity through creation to a visible, resumed state before
        // Photos.run.
        scrapbook = Robolectric.buildActivity(ScrapbookActivity.class, intent).setup().get();
        Photos.run();
    }

    private void start(int count) throws Exception {
        String[] uris = new String[count];
        for (int i = 0; i < count; i++) {
            // Photo i gets COLORS[i % 3], so start(3) gives red, green and blue layers from bottom
            // to top.
            uris[i] = photo(i).toString();
        }
        start(uris);
    }

    private void tap(int id) {
        Ui.tap(scrapbook.findViewById(id));
    }

    private boolean visible(int id) {
        return scrapbook.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ViewGroup group(int id) {
        return scrapbook.findViewById(id);
    }

    private Bitmap square() {
        return draw(scrapbook.findViewById(R.id.root));
    }

    private void press(float x, float y) {
        Ui.press(scrapbook, scrapbook.findViewById(R.id.root), x, y);
    }

    /** The colour in the middle of the layer's bitmap as the canvas shows it. */
    private int middleOf(StickerView layer) {
        Bitmap square = square();
        RectF rect = layer.getContentRect();
        // Rect coordinates are used directly as pixel positions in the drawn square, so content
        // rects are in canvas pixels.
        return square.getPixel((int) rect.centerX(), (int) rect.centerY());
    }

    /** Presses the middle of the topmost photo to select it. */
    private StickerView selectTop() {
        // The last layer in photos is the topmost, so its middle is not covered by another photo.
        StickerView top = scrapbook.photos.get(scrapbook.photos.size() - 1);
        // The canvas is drawn before the rect is read, as this test does before every content-rect
        // read, so the rect matches a drawn layout.
        square();
        press(top.getContentRect().centerX(), top.getContentRect().centerY());
        return top;
    }

    @Test
    public void thePhotosOpenAsLayersOnTheCanvas() throws Exception {
        start(3);
        assertEquals(3, scrapbook.photos.size());
        // The last photo is on top.
        assertTrue(Photos.near(COLORS[2], middleOf(scrapbook.photos.get(2))));
        // Each layer holds its photo; the layers' random places may hide a lower one on the square.
        for (int i = 0; i < 3; i++) {
            RectF rect = scrapbook.photos.get(i).getContentRect();
            // The layer is drawn alone here, so a layer hidden under another one on the square is
            // still checked.
            assertTrue(Photos.near(COLORS[i], draw(scrapbook.photos.get(i)).getPixel((int) rect.centerX(), (int) rect.centerY())));
        }
    }

    @Test
    public void withOnePhotoThatLoadsOrNoneTheScrapbookGoesBackToTheStart() throws Exception {
        // Two cases: one photo that loads plus a missing one, and two missing ones. In both, the
        // scrapbook shows the cant_get_image toast, starts MainActivity and finishes.
        for (String first : new String[]{photo(0).toString(), "file:///no/such/first.png"}) {
            start(first, "file:///no/such/photo.png");
            assertEquals(scrapbook.getString(R.string.cant_get_image), ShadowToast.getTextOfLatestToast());
            Intent home = shadowOf(scrapbook).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            assertTrue(scrapbook.isFinishing());
        }
    }

    @Test
    public void aSelectedPhotoFlipsCropsAndMovesUpOrDown() throws Exception {
        // Left half red, right half blue, so a point a quarter of the way in shows which side is
        // on the left.
        Uri halves = Photos.write(RuntimeEnvironment.getApplication(), "halves.png", 300, 200, COLORS[0], COLORS[2]);
        start(photo(1).toString(), halves.toString());
        StickerView top = selectTop();
        assertTrue(visible(R.id.image_config_navigation));
        RectF rect = top.getContentRect();
        // The point sits a quarter of the width in from the left edge, at mid-height. Before any
        // flip it falls in the red half.
        int left = square().getPixel((int) (rect.left + rect.width() / 4), (int) rect.centerY());
        assertTrue(Photos.near(COLORS[0], left));
        tap(R.id.flip_h_btn);
        assertTrue(Photos.near(COLORS[2], square().getPixel((int) (rect.left + rect.width() / 4), (int) rect.centerY())));
        tap(R.id.flip_v_btn);
        // A vertical flip does not swap left and right, so the point stays blue after the
        // horizontal flip already made it blue.
        assertTrue(Photos.near(COLORS[2], square().getPixel((int) (rect.left + rect.width() / 4), (int) rect.centerY())));

        tap(R.id.drop_down_btn);
        // With two photos, dropping the top one down puts it at index 0. Moving it up returns it
        // to index 1.
        assertEquals(top, scrapbook.photos.get(0));
        tap(R.id.drop_up_btn);
        assertEquals(top, scrapbook.photos.get(1));

        crop(scrapbook, R.id.image_crop_btn, R.id.crop_11_btn);
        square();
        // The square middle of the photo, half red and half blue.
        assertEquals(top.getContentRect().width(), top.getContentRect().height(), 1);
    }

    @Test
    public void aDeletedPhotoLeavesFiltersAndFlipsOnTheOthers() throws Exception {
        start(3);
        StickerView top = selectTop();
        RectF rect = top.getContentRect();
        // The delete point is on the top-left corner.
        press(rect.left, rect.top - 12);
        // The deleted view stays in the layout as GONE but leaves the photos list, so the list
        // size shows the deletion.
        assertEquals(2, scrapbook.photos.size());
        assertEquals(View.GONE, top.getVisibility());

        // With blue gone, green at index 1 is now the top layer.
        StickerView green = selectTop();
        tap(R.id.flip_h_btn);
        // Flipping a solid colour leaves its middle unchanged, so the flip must not disturb the
        // colour read.
        assertTrue(Photos.near(COLORS[1], middleOf(green)));
        tap(R.id.effects_btn);
        assertTrue(visible(R.id.effects_nav));
        Ui.tap(group(R.id.effects_layout).getChildAt(0));
        // The warm curve on every photo: green gets redder.
        int warm = middleOf(green);
        // The green's red channel is 40, so the warm result must have a red value above 50.
        assertTrue(Color.red(warm) > Color.red(COLORS[1]) + 10);
    }

    @Test
    public void photosAreAddedAndTheirBordersToggled() throws Exception {
        start(2);
        tap(R.id.add_image_btn);
        Intent pick = shadowOf(scrapbook).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker result carries the URI of photo 2, which is blue. After Photos.run it becomes
        // the third and topmost layer.
        shadowOf(scrapbook).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(2)));
        Photos.run();
        assertEquals(3, scrapbook.photos.size());
        StickerView added = scrapbook.photos.get(2);
        assertTrue(Photos.near(COLORS[2], middleOf(added)));

        // Borders start on: the photo's edge is white; a tap takes them off.
        RectF rect = added.getContentRect();
        // Here y is one pixel below the layer's top edge at its centre x. That pixel is white
        // while borders are on, and shows the photo's blue once they are off.
        int edge = square().getPixel((int) rect.centerX(), (int) rect.top + 1);
        assertEquals(Color.WHITE, edge);
        tap(R.id.borders_btn);
        assertTrue(Photos.near(COLORS[2], square().getPixel((int) rect.centerX(), (int) rect.top + 1)));
    }
    @Test
    public void framesComeFromTheListAndTheStore() throws Exception {
        start(2);
        tap(R.id.frames_btn);
        assertTrue(visible(R.id.frame_nav));
        ViewGroup frames = group(R.id.frame_layout);
        assertEquals(2, frames.getChildCount());
        // The list shows the frames last first: frame2, frame1.
        Ui.tap(frames.getChildAt(1));
        // Pixel (5, 160) is near the left edge at half height on the 320 px square, where the
        // frame is drawn.
        assertEquals(Color.parseColor("#6D4C41"), square().getPixel(5, 160));

        tap(R.id.frame_store_btn);
        Intent shop = shadowOf(scrapbook).getNextStartedActivity();
        assertEquals("borders", shop.getStringExtra("store_type"));
        storePack(scrapbook, "borders", "{\"id\": \"401\", \"frame\": \"borders/store_border1.png\", \"thumb\": \"borders/store_border1_thumb.png\", \"assets\": \"0\"}",
                "borders/store_border1.png", "borders/store_border1_thumb.png");
        // The result id "401" matches the id in the pack written just before, so the scrapbook can
        // find the downloaded frame. It is then applied and added to the list, which grows to 3.
        shadowOf(scrapbook).receiveResult(shop, Activity.RESULT_OK, new Intent().putExtra("result", "401"));
        Photos.run();
        assertEquals(Color.parseColor("#5E35B1"), square().getPixel(5, 160));
        assertEquals(3, group(R.id.frame_layout).getChildCount());
    }

    @Test
    public void stickersAreAddedFromThePacksAndTheStore() throws Exception {
        start(2);
        stickerPacks(scrapbook);
        GridView grid = stickerGrid(scrapbook);
        // Item 1 is clicked with position 1 and id 1. Afterwards the stickers panel closes and one
        // image sticker exists.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Photos.run();
        assertFalse(visible(R.id.stickers_nav));
        assertEquals(1, scrapbook.imageStickers.size());
        // The special sticker's diamond, in the middle of the canvas.
        assertEquals(Color.parseColor("#F4511E"), square().getPixel(160, 160));

        stickersFromStore(scrapbook);
    }

    private int width(StickerView sticker) {
        square();
        // The canvas is drawn before measuring, and the width is truncated to whole pixels so
        // equal sizes compare exactly.
        return (int) sticker.getContentRect().width();
    }

    @Test
    public void textsAreAddedAndTheNewOneTakesFontColourEditsAndRemoval() throws Exception {
        start(2);
        addText(scrapbook, "One");
        addText(scrapbook, "Two");
        assertTrue(visible(R.id.text_nav));
        StickerView one = scrapbook.textStickers.get(0);
        StickerView two = scrapbook.textStickers.get(1);
        int oneWidth = width(one);
        int twoWidth = width(two);

        tap(R.id.text_color_btn);
        pickColor(240, 100, 100);
        // A colour change must not resize either text. Both widths stay as measured before.
        assertEquals(twoWidth, width(two));
        assertEquals(oneWidth, width(one));
        tap(R.id.text_type_btn);
        // The edit dialog opens with the text of the newest sticker, "Two", not the first one.
        assertEquals("Two", input());
        type("Two words");
        // The longer string "Two words" must make the newest text wider, while the first keeps its
        // width.
        assertTrue(width(two) > twoWidth);
        textSizes(scrapbook, scrapbook.findViewById(R.id.root), two);

        tap(R.id.text_font_btn);
        ViewGroup fonts = group(R.id.fonts_layout);
        assertEquals(2, fonts.getChildCount());
        int typed = width(two);
        Ui.tap(fonts.getChildAt(0));
        // Only the newest text changes with the font, which the unchanged width of the first one
        // confirms.
        assertNotEquals(typed, width(two));
        assertEquals(oneWidth, width(one));

        tap(R.id.text_remove_btn);
        // Removal hides the newest text only. The earlier one stays visible.
        assertEquals(View.GONE, two.getVisibility());
        assertEquals(View.VISIBLE, one.getVisibility());
    }

    @Test
    public void aTextDeletedWithItsOwnControlLeavesTheOthersPaired() throws Exception {
        start(2);
        addText(scrapbook, "Gone");
        StickerView gone = scrapbook.textStickers.get(0);
        square();
        RectF rect = gone.getContentRect();
        // The press lands 12 px above the text's top-left corner, the same offset used to delete a
        // photo.
        press(rect.left, rect.top - 12);
        assertEquals(View.GONE, gone.getVisibility());
        assertFalse(visible(R.id.text_nav));

        addText(scrapbook, "Back");
        addText(scrapbook, "Front");
        StickerView back = scrapbook.textStickers.get(0);
        square();
        // The press is 4 px below the top of the first text at its centre, a point the second text
        // may also cover.
        press(back.getContentRect().centerX(), back.getContentRect().top + 4);
        assertTrue(visible(R.id.text_nav));
        // Where texts overlap, the first one added is the one a press selects.
        tap(R.id.text_type_btn);
        assertEquals("Back", input());
    }

    @Test
    public void backgroundsArePicturesTilesColoursOrStorePacks() throws Exception {
        start(2);
        backgroundPack(scrapbook, R.id.backgrounds_patterns_btn);

        tap(R.id.backgrounds_color_btn);
        assertTrue(visible(R.id.colors_nav));
        Ui.tap(group(R.id.colors_layout).getChildAt(3));
        // Pixel (2, 318) is at the bottom-left of the 320 px square, so the background shows
        // there.
        assertEquals(Color.parseColor("#FB8C00"), square().getPixel(2, 318));
        tap(R.id.color_dialog_btn);
        pickColor(180, 100, 100);
        // The test expects the picked values 180, 100, 100 to give pure cyan as the background.
        assertEquals(Color.CYAN, square().getPixel(2, 318));
        tap(R.id.backgrounds_remove_btn);
        assertEquals(Color.WHITE, square().getPixel(2, 318));

        backgroundsFromStore(scrapbook);
    }

    @Test
    public void saveWritesTheCanvasAndShareSendsIt() throws Exception {
        start(2);
        Bitmap saved = saved(scrapbook);
        // The saved picture is 2048 px wide, 6.4 times the 320 px canvas.
        assertEquals(2048, saved.getWidth());
        RectF top = scrapbook.photos.get(1).getContentRect();
        // Canvas points are scaled by 2048 / 320 = 6.4. A centre at (160, 100) is read at (1024,
        // 640) in the saved bitmap.
        assertTrue(Photos.near(COLORS[1], saved.getPixel((int) (top.centerX() * 6.4f), (int) (top.centerY() * 6.4f))));

        Intent share = shared(scrapbook, R.id.share_on_instagram_btn);
        assertEquals("com.instagram.android", share.getPackage());
        share = shared(scrapbook, R.id.share_other_btn);
        // This share button's intent names no package, while the button tested just before
        // addresses one. Both pass the saved file as EXTRA_STREAM.
        assertNull(share.getPackage());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
    }

    @Test
    public void backClosesThePanelsThenAsksBeforeLeaving() throws Exception {
        start(2);
        tap(R.id.stickers_btn);
        // One back press closes the open stickers panel. It does not start leaving the scrapbook,
        // which closeAfterAsking then checks.
        scrapbook.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Photos.run();
        assertFalse(visible(R.id.stickers_nav));
        closeAfterAsking(scrapbook);
    }
}
