/*
 * Drives CollageActivity end to end through Robolectric. Each test builds the editor from a list
 * of photo Uris, then taps buttons, slides seek bars and presses on the canvas. It reads the
 * outcome back from cell sizes and from pixels of the drawn square. Photos.holdBackgroundWork runs
 * before every test, and Photos.run is called after each step that loads or lays out images,
 * before anything is measured. Cells are read in the order of the activity's cellContainers, and
 * pixel positions are in root_layout coordinates, where the square spans 0 to 319.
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
import java.util.List;

/**
 * The collage editor, started with photos as the album picker starts it: photo i is one solid
 * colour, red, green, blue, yellow, then again. The collage is a 320 px square.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {
    /**
     * Photo i is filled with COLORS[i % 4], so a fifth photo would repeat red. With channels only
     * at 40 or 200, any two of these colours differ by 160 in at least one channel.
     */
    private static final int[] COLORS = {Color.rgb(200, 40, 40), Color.rgb(40, 200, 40), Color.rgb(40, 40, 200), Color.rgb(200, 200, 40)};
    /**
     * The editor under test; start and the tests that rebuild the editor replace it, and every
     * helper below reads from it.
     */
    private CollageActivity collage;

    @Before
    public void holdBackgroundWork() {
        Photos.holdBackgroundWork();
    }

    private static Uri photo(int i, int width, int height) throws Exception {
        // Both colour arguments are the same, so the photo is one solid colour; the file name
        // carries i so that each photo gets its own file.
        return Photos.write(RuntimeEnvironment.getApplication(), "collage" + i + ".png", width, height, COLORS[i % 4], COLORS[i % 4]);
    }

    /** Starts the editor as AlbumsActivity's Done does, with count photos. */
    private void start(int count) throws Exception {
        // Every photo is 300 x 200, wider than tall, and its Uri goes in as a string, in order,
        // under the key uris_list.
        ArrayList<String> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            uris.add(photo(i, 300, 200).toString());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class).putStringArrayListExtra("uris_list", uris);
        // setup takes the activity through create, start and resume with this intent; Photos.run
        // follows before any cell is measured.
        collage = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        Photos.run();
    }

    private void tap(int id) {
        // Unlike DashTest's tap(int), which clicks and then calls Photos.run, this hands the view
        // to Ui.tap.
        Ui.tap(collage.findViewById(id));
    }

    private boolean visible(int id) {
        return collage.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ViewGroup group(int id) {
        return collage.findViewById(id);
    }

    private Bitmap square() {
        // Pixel coordinates of the returned bitmap are those of root_layout, 0 to 319 each way
        // while the ratio is 1:1.
        return draw(collage.findViewById(R.id.root_layout));
    }

    /** The cells' width x height, in order. */
    private List<String> cells() {
        List<String> sizes = new ArrayList<>();
        for (RelativeLayoutCell cell : RelativeLayoutCell.of(collage)) {
            sizes.add(cell.width + "x" + cell.height);
        }
        return sizes;
    }

    /** A cell container of the collage. */
    private static class RelativeLayoutCell {
        final int width;
        final int height;
        final View view;

        RelativeLayoutCell(View view) {
            this.view = view;
            width = view.getWidth();
            height = view.getHeight();
        }

        static List<RelativeLayoutCell> of(CollageActivity collage) {
            // Photos.run comes first, so pending work ends before any size is read; each call to
            // of, and so each call to cells, takes a new snapshot.
            Photos.run();
            List<RelativeLayoutCell> cells = new ArrayList<>();
            for (View container : collage.cellContainers) {
                cells.add(new RelativeLayoutCell(container));
            }
            return cells;
        }
    }

    private void press(float x, float y) {
        Ui.press(collage, collage.findViewById(R.id.root_layout), x, y);
    }

    /** Selects the cell around the point: the first tap closes the panels, the second selects. */
    private void select(float x, float y) {
        press(x, y);
        press(x, y);
    }

    @Test
    public void theCollageOpensWithOneCellForEachPhoto() throws Exception {
        start(3);
        // Three photos on the 320 px square give two 160 x 160 cells side by side above one 320 x
        // 160 cell; each pixel checked is a cell's centre.
        assertEquals(List.of("160x160", "160x160", "320x160"), cells());
        Bitmap square = square();
        assertTrue(Photos.near(COLORS[0], square.getPixel(80, 80)));
        assertTrue(Photos.near(COLORS[1], square.getPixel(240, 80)));
        assertTrue(Photos.near(COLORS[2], square.getPixel(160, 240)));

        start(9);
        assertEquals(9, cells().size());
        // Nine photos make a 3 x 3 grid: 320 / 3 is 106.67, and the cell is 106 px.
        assertEquals("106x106", cells().get(0));
        start(2);
        assertEquals(View.GONE, collage.findViewById(R.id.layoutRemoveBtn).getVisibility());

        // Photos that don't load: the collage goes back to the start.
        ArrayList<String> missing = new ArrayList<>(List.of("file:///no/such/a.png", "file:///no/such/b.png"));
        // The previous editor serves only as the Context for the intent; collage is replaced by
        // the editor built from the two missing files.
        collage = Robolectric.buildActivity(CollageActivity.class, new Intent(collage, CollageActivity.class).putStringArrayListExtra("uris_list", missing)).setup().get();
        Photos.run();
        assertEquals(collage.getString(R.string.cant_get_image), ShadowToast.getTextOfLatestToast());
        assertTrue(collage.isFinishing());
    }

    @Test
    public void layoutStylesArrangeTheCellsAsRowsColumnsGridsOrShapes() throws Exception {
        start(4);
        tap(R.id.change_col_btn);
        assertTrue(visible(R.id.patterns_nav));
        ViewGroup styles = group(R.id.patterns_layout);
        // The patterns panel holds four styles. Children 1 and 2 stack the four cells as 320 x 80
        // rows and 80 x 320 columns, and child 0 puts them in a 2 x 2 grid of 160 x 160.
        assertEquals(4, styles.getChildCount());
        Ui.tap(styles.getChildAt(1));
        assertEquals(List.of("320x80", "320x80", "320x80", "320x80"), cells());
        Ui.tap(styles.getChildAt(2));
        assertEquals(List.of("80x320", "80x320", "80x320", "80x320"), cells());
        Ui.tap(styles.getChildAt(0));
        assertEquals(List.of("160x160", "160x160", "160x160", "160x160"), cells());
        Ui.tap(styles.getChildAt(3));
        // Shaped cells: the first a circle, so its corner shows the white background.
        Bitmap square = square();
        assertTrue(Photos.near(COLORS[0], square.getPixel(80, 80)));
        // Pixel (12, 12) lies about 96 px from the first cell's centre (80, 80), beyond the 80 px
        // radius of a circle that fits a 160 px cell.
        assertEquals(Color.WHITE, square.getPixel(12, 12));
    }

    @Test
    public void ratiosReshapeTheCollage() throws Exception {
        start(2);
        tap(R.id.ratio_btn);
        assertTrue(visible(R.id.ratio_bar));
        // Each row holds a ratio button, then the expected canvas width and height: 16:9 gives 320
        // x (320 * 9 / 16) = 320 x 180, 4:3 gives 320 x 240, and the portrait ratios swap these.
        int[][] ratios = {{R.id.ratio169_btn, 320, 180}, {R.id.ratio916_btn, 180, 320}, {R.id.ratio43_btn, 320, 240},
                {R.id.ratio34_btn, 240, 320}, {R.id.ratio11_btn, 320, 320}};
        for (int[] ratio : ratios) {
            tap(ratio[0]);
            View canvas = collage.findViewById(R.id.inLayout);
            assertEquals(ratio[1], canvas.getWidth(), 1);
            assertEquals(ratio[2], canvas.getHeight(), 1);
            // With two photos side by side, the first cell is half the canvas width and its full
            // height; every check allows 1 px.
            assertEquals(ratio[1] / 2, RelativeLayoutCell.of(collage).get(0).width, 1);
            assertEquals(ratio[2], RelativeLayoutCell.of(collage).get(0).height, 1);
        }

        // At 16:9 a tap where the fourth cell shows selects it.
        start(4);
        tap(R.id.ratio_btn);
        tap(R.id.ratio169_btn);
        // The fourth cell's window position minus root_layout's window position gives its offset
        // inside the root; adding half its size presses its centre.
        View cell = collage.cellContainers.get(3);
        int[] at = new int[2];
        int[] canvas = new int[2];
        cell.getLocationInWindow(at);
        collage.findViewById(R.id.root_layout).getLocationInWindow(canvas);
        select(at[0] - canvas[0] + cell.getWidth() / 2f, at[1] - canvas[1] + cell.getHeight() / 2f);
        // selectedCellIndex counts from zero, so 3 is the fourth cell.
        assertEquals(3, collage.selectedCellIndex);
    }

    @Test
    public void slidersSetTheMarginTheSpacingAndTheCorners() throws Exception {
        start(2);
        tap(R.id.actions_btn);
        assertTrue(visible(R.id.layoutsSlidersBar));
        // A margin of 20 becomes each cell container's 20 px padding, so at x = 15, inside the
        // left padding, the white background shows.
        Ui.slide(collage.findViewById(R.id.layoutsMarginSeek), 20);
        assertEquals(20, RelativeLayoutCell.of(collage).get(0).view.getPaddingLeft());
        assertEquals(Color.WHITE, square().getPixel(15, 160));
        Ui.slide(collage.findViewById(R.id.roundSeek), 60);
        // The rounded corner of the first cell's photo, 20 px in from the cell's corner.
        assertEquals(Color.WHITE, square().getPixel(22, 22));
        assertTrue(Photos.near(COLORS[0], square().getPixel(80, 160)));
        // Unlike the cell margin, the inLayout margin slider pads the inLayout canvas itself.
        Ui.slide(collage.findViewById(R.id.inLayoutMarginSeek), 30);
        assertEquals(30, collage.findViewById(R.id.inLayout).getPaddingLeft());
    }

    @Test
    public void aSelectedCellFlipsRotatesFiltersAndSwaps() throws Exception {
        start(2);
        // The first photo, wide: a red left, blue right photo shows its halves swapped after a flip.
        Uri halves = Photos.write(collage, "halves.png", 300, 200, COLORS[0], COLORS[2]);
        ArrayList<String> uris = new ArrayList<>(List.of(halves.toString(), photo(1, 300, 200).toString()));
        // The editor is rebuilt with the two-colour photo first, so that cell 0 shows the halves.
        collage = Robolectric.buildActivity(CollageActivity.class,
                new Intent(collage, CollageActivity.class).putStringArrayListExtra("uris_list", uris)).setup().get();
        Photos.run();
        // (80, 160) is the centre of the left 160 x 320 cell; select presses twice there.
        select(80, 160);
        assertTrue(visible(R.id.layoutBar));
        // x = 30 lies in the photo's left half, which is red before any flip.
        assertTrue(Photos.near(COLORS[0], square().getPixel(30, 160)));
        tap(R.id.flipHorBtn);
        assertTrue(Photos.near(COLORS[2], square().getPixel(30, 160)));
        tap(R.id.flipVerBtn);
        // A vertical flip only swaps top and bottom, so the left side stays blue.
        assertTrue(Photos.near(COLORS[2], square().getPixel(30, 160)));
        tap(R.id.rotateBtn);
        // Turned, the halves lie top and bottom.
        assertTrue(Photos.near(COLORS[2], square().getPixel(80, 30)));
        assertTrue(Photos.near(COLORS[0], square().getPixel(80, 290)));

        tap(R.id.layoutFilterBtn);
        assertTrue(visible(R.id.filtersBar));
        // Filter 0 is read at (80, 290), the red bottom of the turned photo, and must push red
        // more than 10 above 200.
        Ui.tap(group(R.id.filtersContainer).getChildAt(0));
        int warm = square().getPixel(80, 290);
        assertTrue(Color.red(warm) > Color.red(COLORS[0]) + 10);

        select(80, 160);
        // Swap mode starts from the selected first cell, and a single press at the second cell's
        // centre (240, 160) picks the partner.
        tap(R.id.swapBtn);
        press(240, 160);
        assertTrue(Photos.near(COLORS[1], square().getPixel(80, 160)));
        // The second cell's bottom may show the first photo as it was, red, or with its filter,
        // whose red stays above 200; either passes.
        assertTrue(Photos.near(COLORS[0], square().getPixel(240, 290)) || Color.red(square().getPixel(240, 290)) > 200);
    }

    @Test
    public void aCellIsCroppedAndImagesAreAddedAndRemoved() throws Exception {
        start(2);
        select(80, 160);
        // crop takes the crop screen through its 1:1 button; on a 300 x 200 photo the largest
        // square is 200 x 200, and that becomes the cell's stored original.
        crop(collage, R.id.cropBtn, R.id.crop_11_btn);
        assertEquals(200, collage.originalBitmaps.get(0).getWidth());

        select(80, 160);
        tap(R.id.addImageBtn);
        // addImageBtn starts a pick for a result; the test answers it with photo 2's Uri and
        // RESULT_OK, as a picker would.
        Intent pick = shadowOf(collage).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(collage).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(2, 300, 200)));
        Photos.run();
        assertEquals(3, cells().size());
        // Photo 2 is blue, and the third cell takes the bottom half as in the opening layout, so
        // (160, 240) is its centre.
        assertTrue(Photos.near(COLORS[2], square().getPixel(160, 240)));

        select(160, 240);
        // Back at two photos, the cell count falls to 2 and the remove button is hidden again.
        tap(R.id.layoutRemoveBtn);
        assertEquals(2, cells().size());
        assertEquals(View.GONE, collage.findViewById(R.id.layoutRemoveBtn).getVisibility());
    }

    @Test
    public void backgroundsArePicturesTilesColoursOrStorePacks() throws Exception {
        start(2);
        tap(R.id.actions_btn);
        // A 20 px margin opens a strip where x = 10 shows the background itself instead of a
        // photo.
        Ui.slide(collage.findViewById(R.id.layoutsMarginSeek), 20);
        backgroundPack(collage, R.id.backgrounds_love_btn);

        tap(R.id.backgrounds_color_btn);
        assertTrue(visible(R.id.colors_nav));
        Ui.tap(group(R.id.colors_layout).getChildAt(7));
        assertEquals(Color.parseColor("#8E24AA"), square().getPixel(10, 160));
        tap(R.id.bg_btn);
        // In these tests pickColor(120, 100, 100) gives pure green, and pickColor(0, 100, 100)
        // gives pure red.
        pickColor(120, 100, 100);
        assertEquals(Color.GREEN, square().getPixel(10, 160));
        tap(R.id.backgrounds_remove_btn);
        assertEquals(Color.WHITE, square().getPixel(10, 160));

        backgroundsFromStore(collage);
        // A stored picture that can't be decoded leaves the background as it was.
        java.nio.file.Files.write(new File(collage.getFilesDir(), "store_dots/dots1.jpg").toPath(), new byte[]{1, 2, 3});
        // Both ImageLoader caches are cleared so that the tap has to read the broken file rather
        // than a copy loaded earlier.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
        Ui.tap(group(R.id.backgrounds_in_layout).getChildAt(0));
        // The background was removed above, so white is the state left unchanged.
        assertEquals(Color.WHITE, square().getPixel(10, 160));
    }

    @Test
    public void stickersAreAddedFromThePacksAndTheStore() throws Exception {
        start(2);
        stickerPacks(collage);
        GridView grid = stickerGrid(collage);
        // performItemClick gets the adapter's own view for position 0, with id 0, as a tap on the
        // first grid item would.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Photos.run();
        // The special sticker, an orange circle, in the middle of the collage.
        assertEquals(Color.parseColor("#F4511E"), square().getPixel(160, 160));
        assertFalse(visible(R.id.stickers_nav));

        stickersFromStore(collage);
    }

    private StickerView text(int index) {
        // Texts keep the order in which they were added; a removed text stays in the list with
        // visibility GONE, so indices do not shift.
        return collage.stickerViews.get(index);
    }

    private int width(StickerView sticker) {
        // square() is drawn first so the content rect read next is current; the float width is cut
        // to whole pixels.
        square();
        return (int) sticker.getContentRect().width();
    }

    @Test
    public void textsAreAddedAndTheNewOneTakesFontColourAndEdits() throws Exception {
        start(2);
        addText(collage, "One");
        addText(collage, "Two");
        assertTrue(visible(R.id.fonts_nav));
        assertTrue(visible(R.id.text_nav));
        int one = width(text(0));
        int two = width(text(1));

        tap(R.id.text_font_btn);
        Ui.tap(group(R.id.fonts_layout).getChildAt(1));
        // The font reaches only the newest text: text 0 keeps its width and text 1 changes.
        assertEquals(one, width(text(0)));
        assertNotEquals(two, width(text(1)));

        addText(collage, "Three");
        int three = width(text(2));
        tap(R.id.text_color_btn);
        pickColor(0, 100, 100);
        // A colour change leaves the width alone, while retyping the longer Three more widens it.
        assertEquals(three, width(text(2)));
        tap(R.id.text_type_btn);
        assertEquals("Three", input());
        type("Three more");
        assertTrue(width(text(2)) > three);
        // textSizes and textFill act on text 2 through root_layout, as the Dash tests do on their
        // root.
        textSizes(collage, collage.findViewById(R.id.root_layout), text(2));
        textFill(collage, collage.findViewById(R.id.root_layout), text(2));

        tap(R.id.text_remove_btn);
        assertEquals(View.GONE, text(2).getVisibility());
    }

    @Test
    public void aTextIsSelectedByTouchAndDeletedWithItsOwnControl() throws Exception {
        start(2);
        addText(collage, "Gone");
        StickerView gone = text(0);
        square();
        RectF rect = gone.getContentRect();
        // The press is 12 px above the content rect's top-left corner, where the delete control
        // is; one press hides the text.
        press(rect.left, rect.top - 12);
        assertEquals(View.GONE, gone.getVisibility());

        addText(collage, "Back");
        addText(collage, "Front");
        square();
        RectF front = text(1).getContentRect();
        // front.top + 4 sits just inside the top edge of the Front text.
        press(front.centerX(), front.top + 4);
        assertTrue(visible(R.id.text_nav));
        // Where texts overlap, the first one added is the one a press selects.
        tap(R.id.text_type_btn);
        // The retype field shows Back, so the press selected the earlier text even though it aimed
        // at Front.
        assertEquals("Back", input());
    }

    @Test
    public void saveWritesTheCollageAndShareSendsIt() throws Exception {
        start(2);
        Bitmap saved = saved(collage);
        // The saved collage is 2048 px wide, so the two cells' centres land at (512, 1024) and
        // (1536, 1024), a quarter and three quarters across.
        assertEquals(2048, saved.getWidth());
        assertTrue(Photos.near(COLORS[0], saved.getPixel(512, 1024)));
        assertTrue(Photos.near(COLORS[1], saved.getPixel(1536, 1024)));

        Intent share = shared(collage, R.id.share_on_instagram_btn);
        // The Instagram share targets that package; the other share leaves the package null, and
        // its stream Uri points to a real file.
        assertEquals("com.instagram.android", share.getPackage());
        share = shared(collage, R.id.share_other_btn);
        assertNull(share.getPackage());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());
    }

    @Test
    public void backClosesThePanelsThenAsksBeforeLeaving() throws Exception {
        start(2);
        tap(R.id.ratio_btn);
        // Back goes straight to onKeyDown; the first press only closes the open ratio bar, and
        // closeAfterAsking then handles the prompt before leaving.
        collage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Photos.run();
        assertFalse(visible(R.id.ratio_bar));
        closeAfterAsking(collage);
    }
}
