package net.zalsano.squarenocrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import host.MediaProvider;
import server.StoreServer;

/**
 * The host's start of the app (not a test): it starts the store server on this machine with the
 * sample packs of stubs/store and serves the sample photos of stubs/gallery as the phone's
 * gallery; Robolectric creates the application from the manifest, launches the launcher activity
 * as the launcher does, and writes a picture of the screen to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new StoreServer(Uri.parse(app.getString(R.string.store_url)).getPort(), new File("stubs/store")).start();
        Robolectric.setupContentProvider(MediaProvider.class, "media").serve(new File("stubs/gallery"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; screen written to " + out.getAbsolutePath());
    }
}
