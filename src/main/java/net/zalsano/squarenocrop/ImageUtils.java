package net.zalsano.squarenocrop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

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

    /** The collage editors' canvas. */
    public static ViewGroup canvasLayout;
    /** A picture that a screen shows as the preview of a collage cell; none sets it yet. */
    public static ImageView previewImage;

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
        String path = write(bitmap, new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".png"), 100, "png");
        return path == null ? null : Uri.fromFile(new File(path));
    }

    /**
     * The text view's text as its sticker shows it: in the view's colour and typeface at its text
     * size, on a bitmap just large enough for it, filled with the view's background when that is
     * a colour and clear otherwise.
     */
    public static Bitmap textToBitmap(TextView view) {
        String text = view.getText().toString();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(view.getCurrentTextColor());
        paint.setTypeface(view.getTypeface());
        paint.setTextSize(view.getTextSize());
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view.getBackground() instanceof ColorDrawable) {
            canvas.drawColor(((ColorDrawable) view.getBackground()).getColor());
        }
        canvas.drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /**
     * Decodes the image at the Uri, sampled down by powers of two while it stays at least
     * maxWidth x maxHeight, and turned by the rotation in degrees.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int maxWidth, int maxHeight, int rotation) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            throw new IOException("Can't decode " + uri);
        }
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /** The view drawn on a bitmap of its size. */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The file format of a photo type ("png", "webp", or JPEG for any other). */
    private static Bitmap.CompressFormat format(String photoType) {
        return "png".equals(photoType) ? Bitmap.CompressFormat.PNG
                : "webp".equals(photoType) ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
    }

    private static String write(Bitmap bitmap, File file, int quality, String photoType) {
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(format(photoType), quality, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Saves the bitmap in the phone's pictures, Pictures/SquareNoCrop, in the photo type at the
     * quality, and adds it to the gallery; its path, or null when it can't be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, int quality, String photoType) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SquareNoCrop");
        String path = write(bitmap, new File(folder, "SquareNoCrop_" + System.currentTimeMillis() + "." + photoType), quality, photoType);
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
        return path;
    }

    /**
     * Saves the bitmap for sharing: in the pictures as saveBitmap does when saveOnShare is set,
     * otherwise as the one share file in the app's external cache; its path, or null.
     */
    public static String saveBitmapForShare(Context context, Bitmap bitmap, int quality, boolean saveOnShare, String photoType) {
        if (saveOnShare) {
            return saveBitmap(context, bitmap, quality, photoType);
        }
        return write(bitmap, new File(context.getExternalCacheDir(), "share." + photoType), quality, photoType);
    }

    /**
     * An intent that sends the file at the path, of the mime type, with the text when it is not
     * empty; for Instagram it goes to the Instagram app.
     */
    public static Intent createShareIntent(String mimeType, String path, String text, boolean instagram) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        if (!text.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (instagram) {
            intent.setPackage("com.instagram.android");
        }
        return intent;
    }

    /**
     * The built-in entries of a catalogue in the assets followed by the store's entries kept in
     * the preference; an asset that can't be read gives no built-in entries.
     */
    private static JSONArray catalogue(Context context, String asset, String storeKey) throws JSONException {
        JSONArray entries = new JSONArray();
        try {
            InputStream in = context.getAssets().open(asset);
            entries = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONArray store = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString(storeKey, "[]"));
        for (int i = 0; i < store.length(); i++) {
            entries.put(store.get(i));
        }
        return entries;
    }

    /**
     * The picture-in-picture frames: the built-in ones ("assets":"1", assets/pip/pips.json) and
     * then the store's ("pips_store_in"). Geometry is in an 800 px square.
     */
    public static JSONArray getPipsJson(Context context) throws JSONException {
        return catalogue(context, "pip/pips.json", "pips_store_in");
    }

    /**
     * The scrapbook's frames: the built-in ones ("assets":"1", assets/frames/frames.json) and then
     * the store's ("borders_store_in").
     */
    public static JSONArray getFramesJson(Context context) throws JSONException {
        return catalogue(context, "frames/frames.json", "borders_store_in");
    }

    /**
     * The cells of a collage of count photos on a width x height canvas, in layout style 1 to 4:
     * 1 a grid (as many columns as the square root of count, rounded up; the last row's cells
     * share its width), 2 rows, 3 columns, 4 the grid with shaped cells. Each cell is a list of
     * its left, top, right and bottom margins, width and height (px), its cell style (4 for a
     * shaped cell, else 1) and the index of its shape in CollageData.cellMasks. The spacing lies
     * in the cells' padding.
     */
    public static ArrayList<ArrayList<Object>> getCellParams(int width, int height, int count, int style, int spacing) {
        int columns = style == 2 ? 1 : style == 3 ? count : (int) Math.ceil(Math.sqrt(count));
        int rows = (count + columns - 1) / columns;
        ArrayList<ArrayList<Object>> cells = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int row = i / columns;
            int inRow = row == rows - 1 ? count - row * columns : columns;
            int column = i - row * columns;
            int left = width * column / inRow;
            int top = height * row / rows;
            int cellWidth = width * (column + 1) / inRow - left;
            int cellHeight = height * (row + 1) / rows - top;
            cells.add(new ArrayList<Object>(Arrays.asList(left, top, width - left - cellWidth, height - top - cellHeight,
                    cellWidth, cellHeight, style == 4 ? 4 : 1, i % CollageData.cellMasks.length)));
        }
        return cells;
    }
}
