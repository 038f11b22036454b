/*
 * Tests StoreActivity against a StoreServer started on the port of the app's store_url, serving
 * pack folders from disk. open starts the store for one type and runs pending work, and tap clicks
 * a grid item the same way. The tests then read three things: the activity's result, the files
 * written under the app's files dir, and the JSON array saved in default preferences under
 * "<type>_store_in". When the download works, the pack is recorded and returned. When the
 * catalogue or the download fails, a toast appears, the activity stays open and nothing is
 * recorded.
 */
package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StoreServer;

/** The pack store, against the store server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This stays null in a test that never calls serve, so stopStore checks for null before
     * stopping.
     */
    private StoreServer store;

    /** Starts the store server at the app's store address with the packs of the folder. */
    private void serve(File packs) throws Exception {
        // The port is taken from store_url, so the server listens where the activity sends its
        // requests.
        store = new StoreServer(Uri.parse(app.getString(R.string.store_url)).getPort(), packs);
        store.start();
    }

    @Before
    public void holdBackgroundWork() {
        Photos.holdBackgroundWork();
    }

    @After
    public void stopStore() {
        if (store != null) {
            store.stop();
        }
    }

    private StoreActivity open(String type) {
        Intent intent = new Intent(app, StoreActivity.class).putExtra("store_type", type);
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // Photos.run is called after setup, and again after each tap, before anything is asserted.
        Photos.run();
        return activity;
    }

    private static void tap(StoreActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.store_grid);
        View item = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(item, position, position);
        Photos.run();
    }

    private String storeIn(String type) {
        // The default "[]" makes a type with nothing recorded read as an empty array, which the
        // failure test compares against.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(type + "_store_in", "[]");
    }

    @Test
    public void eachStoreListsItsPacksAndATapDownloadsRecordsAndReturnsThePack() throws Exception {
        serve(new File("stubs/store"));
        // Each row holds the store type, the pack id, a file expected under the files dir after
        // download, and the catalogue key whose value must be copied into the record.
        String[][] stores = {{"stickers", "101", "store_hearts/heart1.png", "folder"},
                {"backgrounds", "201", "store_dots/dots1.jpg", "folder"},
                {"pips", "301", "pips/store_pip1_mask.png", "mask"},
                {"borders", "401", "borders/store_border1.png", "frame"}};
        for (String[] type : stores) {
            StoreActivity activity = open(type[0]);
            GridView grid = activity.findViewById(R.id.store_grid);
            assertEquals(1, grid.getAdapter().getCount());
            // The pack's cover (or thumb) comes from the store: 96 px, where the placeholder is 64.
            ImageView cover = grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_store);
            // The cover loads off the main thread. The loop waits up to 100 times 50 ms, about 5
            // seconds, idling the main looper each time so the loaded bitmap can be set.
            for (int wait = 0; wait < 100 && !(width(cover.getDrawable()) == 96); wait++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(96, width(cover.getDrawable()));

            tap(activity, 0);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(type[1], shadowOf(activity).getResultIntent().getStringExtra("result"));
            assertTrue(new File(app.getFilesDir(), type[2]).isFile());
            JSONObject entry = new JSONArray(storeIn(type[0])).getJSONObject(0);
            assertEquals(type[1], entry.getString("id"));
            // The recorded value is compared with the first entry of the same catalogue file the
            // server serves.
            assertEquals(new JSONArray(new String(Files.readAllBytes(new File("stubs/store/" + type[0] + ".json").toPath())))
                    .getJSONObject(0).getString(type[3]), entry.getString(type[3]));
            // The catalogue's files list is not kept in the saved record.
            assertFalse(entry.has("files"));
        }
    }

    private static int width(Drawable drawable) {
        // Any drawable that is not a bitmap gives -1, which never equals the 96 px the loop waits
        // for.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    @Test
    public void aFailedCatalogueOrDownloadShowsAToastAndRecordsNothing() throws Exception {
        // No server has been started yet in this test, so loading the catalogue fails.
        StoreActivity unreachable = open("borders");
        assertEquals(app.getString(R.string.store_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(unreachable.isFinishing());

        File packs = Files.createTempDirectory("store").toFile();
        Files.write(new File(packs, "borders.json").toPath(),
                "[{\"id\": \"9\", \"frame\": \"borders/gone.png\", \"type\": \"free\", \"files\": [\"borders/gone.png\"]}]".getBytes());
        serve(packs);
        StoreActivity activity = open("borders");
        tap(activity, 0);
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After the failed download, the record for borders is still the empty default.
        assertEquals("[]", storeIn("borders"));
    }
}
