package net.zalsano.squarenocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;


/** Test photos and the running of the screens' background work. */
class Photos {

    /** A photo file whose left half has one colour and right half another; its file Uri. */
    static Uri write(Context context, String name, int width, int height, int left, int right) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(left);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(right);
        File file = new File(context.getCacheDir(), name);
        boolean jpeg = name.endsWith(".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Sets the EXIF orientation of a JPEG photo file. */
    static void turn(Uri photo, int exifOrientation) throws Exception {
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
    }

    private static PausedExecutorService background;

    /** Holds the screens' AsyncTasks until run() runs them. */
    static void holdBackgroundWork() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Runs the background work and the main thread's work until both are done. */
    static void run() {
        do {
            background.runAll();
            // Panels fade in and out over 100 ms.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        } while (background.hasQueuedTasks());
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 12
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12;
    }
}
