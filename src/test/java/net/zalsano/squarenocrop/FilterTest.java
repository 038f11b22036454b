/*
 * Tests the filter screen under Robolectric. One test follows MainActivity's filter button through
 * the gallery pick to the FilterActivity intent. The others start FilterActivity directly on a 200
 * x 100 PNG whose left half is GREY and right half LIGHT. Because @Before holds AsyncTasks in a
 * paused executor, every start, button click and slider release is followed by Photos.run() before
 * the shown bitmap is read. Most pixel checks sample (40, 80), inside the left half of the fitted
 * photo.
 */
package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The filter screen, from MainActivity's entry and from its start with a photo. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * LIGHT is GREY plus 64 in each channel, so the two halves stay distinct after scaling and the
     * sharpening edge between them has contrast.
     */
    private static final int GREY = Color.rgb(96, 128, 160);
    private static final int LIGHT = Color.rgb(160, 192, 224);

    /**
     * Runs before each test; Photos.run() drains the executor installed here.
     */
    @Before
    public void holdBackgroundWork() {
        Photos.holdBackgroundWork();
    }

    private FilterActivity start(Uri photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class).putExtra("image_uri", photo);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        Photos.run();
        return filter;
    }

    private FilterActivity startWithPhoto() throws Exception {
        // The name does not end in ".jpg", so Photos.write stores a lossless PNG.
        return start(Photos.write(RuntimeEnvironment.getApplication(), "photo.png", 200, 100, GREY, LIGHT));
    }

    private static Bitmap shown(Activity filter) {
        ImageView view = filter.findViewById(R.id.imgView);
        // The cast assumes imgView holds a BitmapDrawable; any other drawable fails the test with
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Alpha is not compared; the tolerance of 2 per channel absorbs rounding in the integer effect
     * maths.
     */
    private static void assertChannels(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 2);
        assertEquals(Color.green(expected), Color.green(actual), 2);
        assertEquals(Color.blue(expected), Color.blue(actual), 2);
    }

    @Test
    public void mainActivityOpensTheFilterScreenWithThePickedPhoto() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.filter_btn).performClick();
        // The pick is only recorded by the shadow, not run; receiveResult below answers it as if
        // the gallery had returned the photo.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // The Uri is never opened, only passed along, so no file has to exist behind it.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(photo, opened.getParcelableExtra("image_uri"));
    }

    @Test
    public void thePhotoShowsFittedToTheScreenWidth() throws Exception {
        // A 200 px wide photo fitted to the 320 px width scales by 1.6, giving a height of 100 ×
        // 1.6 = 160. The left half then covers x 0..159, so x 40 is GREY and x 280 is LIGHT.
        Bitmap photo = shown(startWithPhoto());
        assertEquals(320, photo.getWidth());
        assertEquals(160, photo.getHeight());
        assertTrue(Photos.near(GREY, photo.getPixel(40, 80)));
        assertTrue(Photos.near(LIGHT, photo.getPixel(280, 80)));
    }

    @Test
    public void eachEffectButtonShowsItsThumbnailAndAppliesItsEffect() throws Exception {
        FilterActivity filter = startWithPhoto();
        int base = shown(filter).getPixel(40, 80);
        LinearLayout effects = filter.findViewById(R.id.effects_layout);
        // The list is expected to hold 17 effect buttons, in the order the results array indexes
        // below.
        assertEquals(17, effects.getChildCount());
        Bitmap[] results = new Bitmap[17];
        for (int i = 0; i < 17; i++) {
            ImageButton button = (ImageButton) effects.getChildAt(i);
            assertNotNull(button.getDrawable());
            // Each expected value below is computed from base, so every effect should start from
            // the loaded photo and not from the previous effect's result.
            button.performClick();
            Photos.run();
            results[i] = shown(filter);
            assertEquals(320, results[i].getWidth());
        }
        // "b_60_#D8DAFF": 60 brighter, then tinted by the colour.
        assertChannels(Color.rgb(Math.min(255, Color.red(base) + 60) * 0xD8 / 255,
                Math.min(255, Color.green(base) + 60) * 0xDA / 255, Math.min(255, Color.blue(base) + 60)),
                results[3].getPixel(40, 80));
        // "s_0_#DAFFD8": grey, then tinted.
        int grey = results[4].getPixel(40, 80);
        // With a grey value of 120 in each channel, the tint gives red 120 × 0xDA / 255 = 102 and
        // blue 120 × 0xD8 / 255 = 101.
        assertEquals(Color.green(grey) * 0xDA / 255, Color.red(grey), 2);
        assertEquals(Color.green(grey) * 0xD8 / 255, Color.blue(grey), 2);
        // "g_1_#FFFFFF" leaves the photo as it is.
        assertChannels(base, results[0].getPixel(40, 80));
    }

    /**
     * Applies a slider value as if the user had released it: setProgress alone is not treated as a
     * user drag, so the listener's onStopTrackingTouch is called directly before the work is
     * drained.
     */
    private static Bitmap slide(FilterActivity filter, int sliderId, int progress) {
        SeekBar slider = filter.findViewById(sliderId);
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        Photos.run();
        return shown(filter);
    }

    @Test
    public void slidersChangeTheShownPhoto() throws Exception {
        FilterActivity filter = startWithPhoto();
        Bitmap photo = shown(filter);
        int base = photo.getPixel(40, 80);

        // Progress 80 is expected to add 30 to each channel of the base pixel.
        int brighter = slide(filter, R.id.brightness_slider, 80).getPixel(40, 80);
        assertChannels(Color.rgb(Color.red(base) + 30, Color.green(base) + 30, Color.blue(base) + 30), brighter);

        // At saturation 0 the pixel is grey, so red and blue match within 1.
        int grey = slide(filter, R.id.saturation_slider, 0).getPixel(40, 80);
        assertEquals(Color.red(grey), Color.blue(grey), 1);

        int lighter = slide(filter, R.id.gamma_slider, 100).getPixel(40, 80);
        // Gamma at its maximum lifts red by more than 20 over base.
        assertTrue(Color.red(lighter) > Color.red(base) + 20);

        int flatter = slide(filter, R.id.contrast_slider, 0).getPixel(40, 80);
        // Contrast 0 narrows the gap between the blue and red channels.
        assertTrue(Math.abs(Color.blue(flatter) - Color.red(flatter)) < Math.abs(Color.blue(base) - Color.red(base)));

        // Sharpening darkens the dark side of the edge between the photo's halves.
        Bitmap sharp = slide(filter, R.id.sharp_slider, 100);
        // Scans the whole row at y 80 for the lowest red value; the overshoot is expected just
        // left of x 160, where GREY meets LIGHT.
        int darkest = 255;
        for (int x = 0; x < 320; x++) {
            darkest = Math.min(darkest, Color.red(sharp.getPixel(x, 80)));
        }
        assertTrue(darkest < Color.red(base) - 5);
    }
}
