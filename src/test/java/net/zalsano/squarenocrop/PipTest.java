package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/** The picture-in-picture editor, started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PipTest {
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int BLUE = Color.rgb(40, 40, 200);
    private PipActivity pip;

    @Before
    public void startFromMainActivity() throws Exception {
        Photos.holdBackgroundWork();
        Uri photo = Photos.write(RuntimeEnvironment.getApplication(), "pip.png", 400, 400, RED, BLUE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.pip_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PipActivity.class.getName(), opened.getComponent().getClassName());
        pip = Robolectric.buildActivity(PipActivity.class, opened).setup().get();
        Photos.run();
    }

    private Bitmap square() {
        View root = pip.findViewById(R.id.root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture;
    }

    @Test
    public void smoke() throws Exception {
        View screen = pip.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/pip.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
