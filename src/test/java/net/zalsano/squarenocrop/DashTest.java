package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The square editor, started from MainActivity with a photo. */
@RunWith(RobolectricTestRunner.class)
public class DashTest {
    private static final int RED = Color.rgb(200, 40, 40);
    private static final int BLUE = Color.rgb(40, 40, 200);

    @Before
    public void holdBackgroundWork() {
        Photos.holdBackgroundWork();
    }

    private DashActivity start() throws Exception {
        Uri photo = Photos.write(RuntimeEnvironment.getApplication(), "dash.png", 400, 200, RED, BLUE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.square_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent opened = shadowOf(main).getNextStartedActivity();
        DashActivity dash = Robolectric.buildActivity(DashActivity.class, opened).setup().get();
        Photos.run();
        return dash;
    }

    @Test
    public void smoke() throws Exception {
        DashActivity dash = start();
        View r = dash.findViewById(R.id.root); View iv = dash.findViewById(R.id.imgView); View bv = dash.findViewById(R.id.back_v); View il = dash.findViewById(R.id.image_layout);
        System.out.println("DEBUG root " + r.getWidth() + "x" + r.getHeight() + " at " + r.getY() + " iv " + iv.getWidth() + "x" + iv.getHeight() + " at " + iv.getX() + "," + iv.getY() + " vis " + iv.getVisibility() + " bv " + bv.getWidth() + " il " + il.getWidth() + " drawable " + ((ImageView) iv).getDrawable() + " bvd " + ((ImageView) bv).getDrawable() + " finishing " + dash.isFinishing());
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) r.getLayoutParams();
        System.out.println("DEBUG lp " + lp.width + "x" + lp.height + " rules " + java.util.Arrays.toString(lp.getRules()) + " parent " + ((View) r.getParent()).getHeight() + " content " + dash.findViewById(android.R.id.content).getHeight() + " layoutRequested " + r.isLayoutRequested() + " ad " + dash.findViewById(R.id.ad_layout).getHeight() + " adbottom " + dash.findViewById(R.id.ad_layout).getBottom());
        View screen = dash.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/dash.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView photo = dash.findViewById(R.id.imgView);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
    }
}
