/*
 * Drives the album picker end to end under Robolectric. Each test writes PNG photos into a
 * temporary gallery, serves it through a test MediaProvider under the media authority and opens
 * the picker from a MainActivity button. It then taps grid items and checks counts, order, shown
 * colours, alerts and the next started activity. Photos.holdBackgroundWork runs before each test,
 * and Photos.run runs after every opening and tap.
 */
package net.zalsano.squarenocrop;

import static net.zalsano.squarenocrop.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import host.MediaProvider;

/**
 * The album picker, through MainActivity's collage and scrapbook entries, on a gallery of two
 * albums the test writes: Beach, three photos (blue, then green, then yellow, the newest), and
 * City, ten grey photos.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    /**
     * Beach's colours in the order of their modification times, oldest first.
     */
    private static final int[] BEACH = {Color.BLUE, Color.GREEN, Color.YELLOW};
    private AlbumsActivity albums;

    /**
     * Writes a one-colour PNG, 60 by 40; the tests' newest-first assertions follow the
     * last-modified time set at the end.
     */
    private static void photo(File album, String name, int color, long time) throws Exception {
        album.mkdirs();
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        File file = new File(album, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(time);
    }

    @Before
    public void galleryOfTwoAlbums() throws Exception {
        Photos.holdBackgroundWork();
        File gallery = Files.createTempDirectory("gallery").toFile();
        for (int i = 0; i < BEACH.length; i++) {
            // Times of 1,000,000, 2,000,000 and 3,000,000 ms make the yellow photo the newest in
            // Beach.
            photo(new File(gallery, "Beach"), "beach" + i + ".png", BEACH[i], 1000000L * (i + 1));
        }
        for (int i = 0; i < 10; i++) {
            // City's ten grey photos get times from 5,000,000 to 5,000,009 ms.
            photo(new File(gallery, "City"), "city" + i + ".png", Color.GRAY, 5000000L + i);
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media").serve(gallery);
    }

    /** Opens the picker from the main screen's entry. */
    private void open(int entry) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        // The picker is built with the intent the button started, for_what extra included, so the
        // picker knows which editor Done opens.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumsActivity.class.getName(), intent.getComponent().getClassName());
        albums = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        Photos.run();
    }

    /** The grid's item as shown, once its picture has loaded. */
    private static View item(GridView grid, int position) throws Exception {
        View item = grid.getAdapter().getView(position, null, grid);
        // Waits up to 100 times 20 ms, about two seconds, for the picture; the item is either the
        // ImageView itself or a group whose first child is the ImageView.
        for (int wait = 0; wait < 100 && ((ImageView) (item instanceof ImageView ? item : ((ViewGroup) item).getChildAt(0))).getDrawable() == null; wait++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Measuring at 100 px wide and laying out gives the item a size before it is clicked or
        // drawn.
        item.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        return item;
    }

    private static void tapItem(GridView grid, int position) throws Exception {
        // The position also serves as the id.
        grid.performItemClick(item(grid, position), position, position);
        Photos.run();
    }

    private GridView albumGrid() {
        return albums.findViewById(R.id.grid);
    }

    private GridView photoGrid() {
        return albums.findViewById(R.id.images_grid);
    }

    private String count() {
        return ((TextView) albums.findViewById(R.id.count_txt)).getText().toString();
    }

    private static int shownColor(View item) {
        Drawable drawable = ((ImageView) item).getDrawable();
        // Draws the drawable into a 10 by 10 bitmap and reads the centre pixel, so a one-colour
        // photo gives back its exact colour.
        Bitmap drawn = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 10, 10);
        drawable.draw(new android.graphics.Canvas(drawn));
        return drawn.getPixel(5, 5);
    }

    @Test
    public void theAlbumsShowWithTheirCoverAndCountAndOpenNewestFirst() throws Exception {
        open(R.id.collage_btn);
        // Beach is expected first and City second.
        assertEquals(2, albumGrid().getAdapter().getCount());
        View beach = item(albumGrid(), 0);
        // The label is the album name, a newline, and then the count in spaced brackets.
        assertEquals("Beach\n ( 3 )", ((TextView) beach.findViewById(R.id.grid_text)).getText().toString());
        assertTrue(((ImageView) beach.findViewById(R.id.grid_image)).getDrawable() != null);
        assertEquals("City\n ( 10 )", ((TextView) item(albumGrid(), 1).findViewById(R.id.grid_text)).getText().toString());

        tapItem(albumGrid(), 0);
        assertEquals(View.VISIBLE, photoGrid().getVisibility());
        assertEquals(View.GONE, albumGrid().getVisibility());
        assertEquals(3, photoGrid().getAdapter().getCount());
        // Newest first: yellow is at position 0 and blue, the oldest, at position 2.
        assertEquals(Color.YELLOW, shownColor(item(photoGrid(), 0)));
        assertEquals(Color.BLUE, shownColor(item(photoGrid(), 2)));
    }

    @Test
    public void anAlbumNamedAllOpensItsOwnPhotos() throws Exception {
        File gallery = Files.createTempDirectory("gallery").toFile();
        // This gallery holds only this album, so it is the first item in the grid.
        photo(new File(gallery, "All"), "all0.png", Color.RED, 1000L);
        photo(new File(gallery, "All"), "all1.png", Color.RED, 2000L);
        Robolectric.setupContentProvider(MediaProvider.class, "media").serve(gallery);
        open(R.id.collage_btn);
        tapItem(albumGrid(), 0);
        assertEquals(2, photoGrid().getAdapter().getCount());
    }

    @Test
    public void pickedPhotosFillTheStripAndTheRemoveMarkUnpicksOne() throws Exception {
        open(R.id.collage_btn);
        tapItem(albumGrid(), 0);
        tapItem(photoGrid(), 0);
        tapItem(photoGrid(), 1);
        // Two picks out of the nine allowed.
        assertEquals("2 / 9", count());
        ViewGroup strip = albums.findViewById(R.id.images_scroll);
        assertEquals(2, strip.getChildCount());
        ViewGroup first = (ViewGroup) strip.getChildAt(0);
        // The second child of a strip cell is its remove mark; the assertions expect the count to
        // drop and the cell to be hidden with GONE.
        Ui.tap(first.getChildAt(1));
        assertEquals("1 / 9", count());
        assertEquals(View.GONE, first.getVisibility());
    }

    @Test
    public void doneStartsTheCollageOrTheScrapbookWithThePickedPhotosInOrder() throws Exception {
        open(R.id.collage_btn);
        tapItem(albumGrid(), 0);
        // Position 2 and then 0 picks blue and then yellow, so the expected list follows the order
        // of picking, not the grid order.
        tapItem(photoGrid(), 2);
        tapItem(photoGrid(), 0);
        Ui.tap(albums.findViewById(R.id.done_btn));
        Intent collage = shadowOf(albums).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), collage.getComponent().getClassName());
        List<String> uris = collage.getStringArrayListExtra("uris_list");
        // The expected URIs end in ids 1 and 3, for blue and yellow, in the order they were
        // picked.
        assertEquals(List.of("content://media/external/images/media/1", "content://media/external/images/media/3"), uris);
        assertTrue(albums.isFinishing());

        // The collage opens with them: the blue photo, then the yellow one.
        CollageActivity opened = Robolectric.buildActivity(CollageActivity.class, collage).setup().get();
        Photos.run();
        // Pixel (5, 5) of each loaded bitmap checks that the photos reached the collage in the
        // order they were picked.
        assertEquals(Color.BLUE, opened.originalBitmaps.get(0).getPixel(5, 5));
        assertEquals(Color.YELLOW, opened.originalBitmaps.get(1).getPixel(5, 5));

        // open replaces albums with a new picker, this time started from the scrapbook button.
        open(R.id.scrapbook_btn);
        tapItem(albumGrid(), 0);
        tapItem(photoGrid(), 1);
        tapItem(photoGrid(), 2);
        Ui.tap(albums.findViewById(R.id.done_btn));
        Intent scrapbook = shadowOf(albums).getNextStartedActivity();
        assertEquals(ScrapbookActivity.class.getName(), scrapbook.getComponent().getClassName());
        assertEquals(2, scrapbook.getStringArrayListExtra("uris_list").size());
    }

    @Test
    public void tooFewOrTooManyPicksShowTheirAlerts() throws Exception {
        open(R.id.scrapbook_btn);
        // City, the second album, has ten photos, one more than the cap.
        tapItem(albumGrid(), 1);
        tapItem(photoGrid(), 0);
        // One pick is too few, so Done only shows the alert and the picker stays open.
        Ui.tap(albums.findViewById(R.id.done_btn));
        assertEquals(albums.getString(R.string.collage_less_images_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(albums.isFinishing());
        // Nine more taps make ten in all; the count stops at 9 / 9, and the tenth pick shows the
        // total alert.
        for (int i = 1; i < 10; i++) {
            tapItem(photoGrid(), i);
        }
        assertEquals("9 / 9", count());
        assertEquals(albums.getString(R.string.collage_total_images_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsFromThePhotosToTheAlbumsThenLeaves() throws Exception {
        open(R.id.collage_btn);
        tapItem(albumGrid(), 0);
        // The first back leaves the photo grid for the album grid without finishing; the second
        // back finishes the picker.
        albums.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, albumGrid().getVisibility());
        assertFalse(albums.isFinishing());
        albums.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(albums.isFinishing());
    }
}
