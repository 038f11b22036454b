package net.zalsano.squarenocrop;

import static net.zalsano.squarenocrop.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** The collage editor, started with photos as the album picker starts it. */
@RunWith(RobolectricTestRunner.class)
public class CollageTest {
    private static final int[] COLORS = {Color.rgb(200, 40, 40), Color.rgb(40, 200, 40), Color.rgb(40, 40, 200), Color.rgb(200, 200, 40)};
    private CollageActivity collage;

    private CollageActivity start(int count) throws Exception {
        ArrayList<String> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            uris.add(Photos.write(RuntimeEnvironment.getApplication(), "collage" + i + ".png", 300, 200, COLORS[i % 4], COLORS[i % 4]).toString());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollageActivity.class).putStringArrayListExtra("uris_list", uris);
        CollageActivity activity = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        Photos.run();
        return activity;
    }

    @Before
    public void hold() {
        Photos.holdBackgroundWork();
    }

    @Test
    public void smoke() throws Exception {
        collage = start(3);
        Bitmap picture = draw(collage.getWindow().getDecorView());
        try (FileOutputStream out = new FileOutputStream("target/collage.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
