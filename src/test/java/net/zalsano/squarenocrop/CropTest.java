/*
 * Drives CropActivity through Robolectric, with a photo Uri under image_uri, and reads back what
 * it returns. Each test writes a two-colour photo file, starts the screen, taps a button or menu
 * item, and checks the finished activity's result code. On a successful crop, result decodes the
 * file behind the returned Uri so that its size and pixels can be measured. The photos are red
 * beside blue, green beside yellow, or plain red, so a turn or a crop shows up as colour moving or
 * as a change of size.
 */
package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The crop screen, started with a photo's Uri as the editors start it. */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    /**
     * Every test starts its own screen, and the ratio loop starts a fresh one for each button.
     */
    private CropActivity start(Uri photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class).putExtra("image_uri", photo);
        return Robolectric.buildActivity(CropActivity.class, intent).setup().get();
    }

    /** The crop that the screen returned, read from the Uri under "result". */
    private static Bitmap result(Activity activity) {
        ShadowActivity screen = shadowOf(activity);
        // The screen must have finished with RESULT_OK before its result is read.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        Uri crop = screen.getResultIntent().getParcelableExtra("result");
        // The returned Uri's path is decoded as a file; decodeFile gives null if no image is at
        // that path.
        return BitmapFactory.decodeFile(crop.getPath());
    }

    @Test
    public void photoIsTurnedByItsOrientationAndDoneReturnsTheCrop() throws Exception {
        Uri photo = Photos.write(RuntimeEnvironment.getApplication(), "turned.jpg", 200, 100, Color.RED, Color.BLUE);
        // The saved JPEG is marked with a quarter-turn EXIF orientation, and the screen must apply
        // it, so a 200 x 100 photo comes back 100 x 200.
        Photos.turn(photo, ExifInterface.ORIENTATION_ROTATE_90);
        CropActivity crop = start(photo);

        crop.findViewById(R.id.done_btn).performClick();
        Bitmap result = result(crop);
        // A quarter turn clockwise: the photo's left half (red) is now on top.
        assertEquals(100, result.getWidth());
        assertEquals(200, result.getHeight());
        // The red left half now fills the top: (50, 20) lies in it, and (50, 180) lies in the blue
        // bottom.
        assertTrue(Photos.near(Color.RED, result.getPixel(50, 20)));
        assertTrue(Photos.near(Color.BLUE, result.getPixel(50, 180)));
    }

    @Test
    public void eachRatioCropsTheLargestCentredPart() throws Exception {
        Uri photo = Photos.write(RuntimeEnvironment.getApplication(), "wide.png", 320, 180, Color.GREEN, Color.YELLOW);
        // On the 320 x 180 photo the height limits every ratio but 16:9. 1:1 gives 180, 4:3 gives
        // 180 * 4 / 3 = 240, 3:4 gives 135, and 9:16 gives 180 * 9 / 16 = 101.25, checked as 101
        // within 1 px; free crop keeps the whole photo.
        int[][] buttons = {{R.id.crop_11_btn, 180, 180}, {R.id.crop_43_btn, 240, 180}, {R.id.crop_169_btn, 320, 180},
                {R.id.crop_34_btn, 135, 180}, {R.id.crop_916_btn, 101, 180}, {R.id.free_crop_btn, 320, 180}};
        for (int[] button : buttons) {
            CropActivity crop = start(photo);
            // 3:4 is clicked first, so each button under test, free crop included, has to replace
            // a ratio that is already set.
            crop.findViewById(R.id.crop_34_btn).performClick();
            crop.findViewById(button[0]).performClick();
            // Done here is the action bar's crop_done_btn menu item, not the done_btn view used in
            // the first test.
            shadowOf(crop).clickMenuItem(R.id.crop_done_btn);
            Bitmap result = result(crop);
            assertEquals(button[1], result.getWidth(), 1);
            assertEquals(button[2], result.getHeight(), 1);
        }
    }

    @Test
    public void backAndUpReturnCanceled() throws Exception {
        Uri photo = Photos.write(RuntimeEnvironment.getApplication(), "back.png", 100, 100, Color.RED, Color.RED);
        CropActivity back = start(photo);
        back.findViewById(R.id.back_btn).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

        CropActivity up = start(photo);
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
    }
}
