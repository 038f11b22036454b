/*
 * Starts the app the way the launcher does: it resolves the package's launch intent, checks that
 * it names MainActivity, and builds that activity through its full setup. It then loads a drawable
 * through the shared ImageLoader, which only works once the loader has been set up.
 */
package net.zalsano.squarenocrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts from its manifest as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsMainActivityWithTheImageLoaderSetUp() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // If there were no launch intent or no component, this line would fail with a
        // NullPointerException rather than an assertion.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(main.findViewById(R.id.main_layout));
        assertTrue(main.getActionBar().isShowing());

        Bitmap loaded = ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.ic_remove);
        assertEquals(48, loaded.getWidth());
    }
}
