package net.zalsano.squarenocrop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's helpers for images, files and other apps.
 */
public class ImageUtils {

    /** The filter screen's slider values: brightness and contrast -50..50, saturation and sharpness 0..100. */
    public static int brightness;
    public static int saturation;
    public static int contrast;
    public static int sharpness;
    /** The filter screen's gamma, 0.4..2; null until its slider moves. */
    public static Float gamma;

    private static ProgressDialog progressDialog;

    /**
     * Whether the app with the package name is installed on the device.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The display's size in pixels. */
    public static Point getScreenSize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The turn, in degrees, that the EXIF data of an image asks for. The image is a file path or a
     * file:// or content:// address; 0 when it can't be read or has no orientation.
     */
    public static int getOrientation(Context context, String image) {
        try {
            Uri uri = Uri.parse(image);
            InputStream in = uri.getScheme() == null ? new FileInputStream(image)
                    : context.getContentResolver().openInputStream(uri);
            try {
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The factor to divide an image's sides by so that its width is at most maxSize thousand
     * pixels; 1 for a smaller image.
     */
    public static float computeSampleScale(int width, int maxSize) {
        return Math.max(1f, width / (maxSize * 1000f));
    }

    /** The filter screen's gamma slider: progress 50 gives 10 (a gamma of 1 once divided by 10). */
    public static float gammaFromProgress(int progress) {
        return progress / 5f;
    }

    /**
     * Applies an effect spec "letter_number_#RRGGBB": g gamma, c contrast, b brightness or s
     * saturation by the number, then a tint that multiplies each channel by the colour's.
     */
    public static Bitmap applyEffect(Bitmap source, String spec) {
        String[] parts = spec.split("_");
        float value = Float.parseFloat(parts[1]);
        Bitmap result;
        switch (parts[0]) {
            case "g":
                result = BitmapTransform.gamma(source, value, value, value);
                break;
            case "c":
                result = ColorAdjust.contrast(source, (int) value);
                break;
            case "b":
                result = BitmapTransform.brightness(source, (int) value);
                break;
            default:
                result = ColorAdjust.saturate(source, (int) value);
                break;
        }
        int tint = Color.parseColor(parts[2]);
        int[] red = new int[256];
        int[] green = new int[256];
        int[] blue = new int[256];
        for (int v = 0; v < 256; v++) {
            red[v] = v * Color.red(tint) / 255;
            green[v] = v * Color.green(tint) / 255;
            blue[v] = v * Color.blue(tint) / 255;
        }
        return BitmapTransform.mapChannels(result, red, green, blue);
    }

    /** Shows the app's progress dialog over the screen. */
    public static void showProgress(Activity activity) {
        hideProgress();
        progressDialog = new ProgressDialog(activity, R.style.progress_dialog);
        progressDialog.setMessage(activity.getText(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /** Closes the progress dialog, if one shows. */
    public static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Saves the bitmap as a PNG in the app's cache and gives its file Uri; null when it can't be
     * written.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
