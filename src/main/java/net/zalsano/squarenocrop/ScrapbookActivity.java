/*
 * Builds a square collage from photos passed in the starting intent, lets the user arrange and
 * decorate them, then renders it for saving or sharing. onCreate stores the nav views in static
 * fields, wires every button, reads save settings from default SharedPreferences, adds buttons for
 * store packs recorded as JSON there, and decodes the photos on a background task before addPhoto
 * places each one in rootLayout. dispatchTouchEvent picks the image sticker, text sticker or
 * topmost photo under a finger and sets currentIndex or selectedTextIndex, which the toolbar
 * handlers then act on. Results from the gallery picker, crop screen and store screens come back
 * through onActivityResult by request code. Fonts, filters, frames, backgrounds and stickers are
 * listed lazily on AsyncTasks that share a single progress dialog.
 */
package net.zalsano.squarenocrop;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Collage editor. Photos from the "uris_list" extra become StickerView photo layers inside
 * rootLayout, with image stickers, text stickers, a background, a frame and tone-curve filters on
 * top. The result is rendered from rootLayout for saving and sharing. photos, imageUris,
 * originalBitmaps and filteredBitmaps are parallel lists: one index means the same photo in all
 * four. currentIndex points into all of them, so any reorder or removal has to be done on every
 * list alike.
 */
public class ScrapbookActivity extends AppCompatActivity implements InterstitialAdListener, AmbilWarnaDialog.OnAmbilWarnaListener {

    /**
     * Request code for the storage permission; onRequestPermissionsResult matches it to show a
     * toast when the grant is refused.
     */
    private static final int PERM_SAVE = 8003;
    /**
     * Passed to ImageUtils.decodeBitmap when a cropped photo comes back; this class never assigns
     * it, so unless it is set from outside it keeps the int default of 0.
     */
    static int sampleSize;
    @SuppressWarnings("WeakerAccess")
    public static Boolean isNavOpen = false;
    public static int defaultCount = 5;
    /**
     * The nav and layout views are static so the static helpers hideAllNavs,
     * hideNavsKeepImageConfig and resetButtonBackgrounds can reach them without an instance.
     * onCreate assigns them, so those helpers can only be called after it has run, and each new
     * instance of the activity overwrites the previous instance's views.
     */
    public static ViewGroup colorsLayout;
    public static ViewGroup colorsNav; // color controls
    public static ViewGroup imageConfigNav; // image controls
    public static ViewGroup stickersButtonsLayout;
    public static ViewGroup stickersNav; // stickers nav
    public static ViewGroup backgroundsNav; // background nav
    public static ViewGroup textNav; // text nav
    public static ViewGroup fontsNav; // fonts nav
    public static ViewGroup frameNav; // frame nav
    public static ViewGroup frameLayout;
    public static ViewGroup backgroundsPackNav;
    public static ViewGroup backgroundsPackScroll;
    public static ViewGroup backgroundsPackLayout;
    public static ViewGroup backgroundsInNav;
    public static ViewGroup backgroundsInScroll;
    @SuppressWarnings("WeakerAccess")
    public static ViewGroup backgroundsInLayout;
    /**
     * TextView behind the selected text sticker. It is never added to a layout in this class; it
     * holds the text, size, color and typeface that ImageUtils.textToBitmap renders into the
     * sticker bitmap, so every text edit changes this view and then rebuilds the sticker from it.
     */
    public static TextView currentTextView; // current text view
    /**
     * Set by dispatchTouchEvent when a text sticker is hit; the text tools locate the sticker
     * through selectedTextIndex instead.
     */
    public static StickerView selectedTextSticker;
    /**
     * Its adapter and item click listener are both replaced on every loadStickers call, so the
     * grid only ever reflects the last folder listed.
     */
    static GridView stickersGrid;
    static HorizontalScrollView effectsNav;
    /**
     * Index of the photo the image tools act on, shared by photos, imageUris, originalBitmaps and
     * filteredBitmaps. It is set by a touch on a photo, by a newly picked photo, and by the up and
     * down buttons, and the handlers use it without a bounds check.
     */
    static int currentIndex;
    private static ImageView flowerCrownsBtn;
    private static ImageView tagsBtn;
    private static ImageView textColorBtn;
    private static ImageView textFontBtn;
    private static ImageView specialEmojiBtn;
    private static ImageView frameStoreBtn;
    private static ImageView dropUpBtn;
    private static ImageView dropDownBtn;
    private static ImageView imageCropBtn;
    private static ImageView flipVBtn;
    private static ImageView flipHBtn;
    private static ImageView textTypeBtn;
    private static ImageView textRemoveBtn;
    private static ImageView textMinusBtn;
    private static ImageView textPlusBtn;
    private static ImageView smileyEmojiBtn;
    private static ImageView placesEmojiBtn;
    private static ImageView objectsEmojiBtn;
    private static ImageView symbolsEmojiBtn;
    private static ImageView natureEmojiBtn;
    private static ImageView backgroundsStoreBtn;
    private static ImageView backgroundsRemoveBtn;
    private static ImageView backgroundsColorBtn;
    private static ImageView backgroundsPatternsBtn;
    private static ImageView backgroundsObjectsBtn;
    private static ImageView backgroundsLinesBtn;
    private static ImageView backgroundsLoveBtn;
    private static ImageView backgroundsDotsBtn;
    private static ImageView backgroundsBackBtn;
    private static ImageView stickersStoreBtn;
    private static TextView textBtn;
    private static TextView stickersBtn;
    private static TextView backgroundBtn;
    private static TextView framesBtn;
    private static TextView bordersBtn;
    private static TextView effectsBtn;
    private static TextView addImageBtn;
    /**
     * Replaced in onCreate's background task by the intent's list. Its size is the photo count
     * that divides the scale in addPhoto and the cropped bitmap size in onActivityResult.
     */
    private ArrayList<String> imageUris = new ArrayList<>();
    /**
     * Only one dialog reference is kept: showProgress overwrites it and hideProgress dismisses
     * whatever it holds, so overlapping tasks share the same field.
     */
    private ProgressDialog progressDialog;
    private com.facebook.ads.AdView fbAdView;
    private com.facebook.ads.InterstitialAd fbInterstitial;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
    public RelativeLayout rootLayout;
    String tag = "scrapbook";
    Typeface typeface;
    /**
     * Last size read from currentTextView in px by the plus and minus buttons.
     */
    Float textSize;
    LinearLayout effectsLayout;
    ImageView backgroundView;
    @SuppressWarnings("WeakerAccess")
    float textSizeDelta = 1;
    @SuppressWarnings("WeakerAccess")
    ArrayList<ImageView> imageViews = new ArrayList<>();
    /**
     * Set to the number of URIs in the intent before undecodable ones are removed, so it can be
     * larger than photos.size().
     */
    @SuppressWarnings("WeakerAccess")
    int imageCount = 0;
    /**
     * Counted against maxTexts when a text is added; it rises with each new text, falls when a
     * text sticker is deleted, and bounds the loop in deselectTexts.
     */
    @SuppressWarnings("WeakerAccess")
    int textCount = 0;
    int maxTexts = 10; // max text number
    Dialog typeTextDialog;
    /**
     * Parallel to textStickers: the TextView at an index is the source of the sticker at the same
     * index, so additions and deletions are made on both lists.
     */
    ArrayList<TextView> textViews = new ArrayList<>();
    /**
     * Save settings read once in onCreate from default SharedPreferences: output format,
     * JPEG-style quality value, whether sharing also saves, and the side of the square output in
     * px.
     */
    String photoType;
    int photoQuality;
    boolean suggestedColor;
    boolean saveOnShare;
    int photoSize;
    /**
     * Strip that holds the banner; rootLayout is laid out below it.
     */
    RelativeLayout adLayout;
    int statusBarHeight;
    /**
     * 50 dp converted to px in onCreate rather than read from the theme.
     */
    int actionBarHeight;
    @SuppressWarnings("WeakerAccess")
    int density;
    /**
     * File names in the fonts asset folder, filled by loadFonts.
     */
    String[] fonts;
    Context context;
    /**
     * One LayoutParams of screenWidth / 5 square, shared by every background thumbnail; on a 1080
     * px screen each thumbnail is 216 px.
     */
    LinearLayout.LayoutParams thumbParams;
    /**
     * One filter reused for every effect; loading a new curve file into it replaces the previous
     * curve.
     */
    GPUImageToneCurveFilter toneCurveFilter;
    GPUImage gpuImage;
    /**
     * Off-screen renderer used to bake the tone curve into each photo bitmap.
     */
    GPUImage filterGpuImage;
    /**
     * JSON object of the frame last chosen from the frame bar or returned by the store.
     */
    JSONObject selectedFrame;
    LinearLayout fontsLayout;
    JSONArray frames;
    /**
     * Overlay showing the selected frame; it is raised above the photos whenever a frame is chosen
     * or the photo order changes.
     */
    ImageView frameView;
    AdRequest adRequest;
    /**
     * Index into textStickers and textViews of the text the text tools edit.
     */
    int selectedTextIndex;
    boolean isProPurchased;
    /**
     * Background color last applied. It is 0 until a color is chosen; openColorPicker opens on
     * white in that case, while the swatch animation starts from 0.
     */
    private int currentColor;
    private int screenWidth; // screen width
    private int screenHeight; // screen height
    private int touchMode = 0;
    private Matrix touchMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF touchStart = new PointF();
    private PointF touchMid = new PointF();
    private float oldDistance = 1f;
    private float[] lastEvent = null;
    private float rotation = 0f;
    private float newRotation = 0f;
    String[] assetNames = {};
    /**
     * Sticker layers in rootLayout by kind; each sticker's delete listener removes it from its own
     * list.
     */
    List<StickerView> imageStickers = new ArrayList<>();
    List<StickerView> textStickers = new ArrayList<>();
    List<StickerView> photos = new ArrayList<>();
    /**
     * Unfiltered photo bitmaps, the source for every filter run in loadFilters.
     */
    ArrayList<Bitmap> originalBitmaps = new ArrayList<>();
    /**
     * Each flag is set once its lazy loader has been started, so the font, filter and frame bars
     * are filled only on first open.
     */
    Boolean filtersLoaded = false;
    Boolean backgroundsLoaded = false;
    Boolean framesLoaded = false;
    Boolean fontsLoaded = false;
    String[] filterNames = {};
    /**
     * What each photo sticker currently shows: the original, a filtered result, or a flipped copy.
     */
    ArrayList<Bitmap> filteredBitmaps = new ArrayList<>();
    /**
     * Applied to each new photo in addPhoto and toggled for all photos by the borders button.
     */
    boolean showBorders = true;
    /**
     * Selects what a picked color applies to: 1 the background, 2 the text background, 3 the text
     * color. showColorsNav sets it to 1, and the palette swatches act only when it is 1.
     */
    int colorTarget = 1;

    /**
     * Registers this activity as listener, so onInterstitialDismissed reloads the ad after each
     * showing.
     */
    private void loadInterstitialAd() {
        this.fbInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        this.fbInterstitial.setAdListener(this);
        this.fbInterstitial.loadAd();
    }

    /**
     * Looks the platform dimen up by name; when no resource id is found it returns 0, and touch y
     * is then not corrected for a status bar.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Clears the image and the selection border on the pack buttons, marks the remove button, and
     * falls back to white. setBackgroundColor also replaces a tiled BitmapDrawable that
     * loadBackgrounds may have set as the view background.
     */
    private void removeBackground() {
        backgroundView.setImageBitmap(null);
        clearChildBackgrounds(backgroundsPackLayout);
        backgroundsRemoveBtn.setBackgroundResource(R.drawable.buttons_border);
        backgroundView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Points colorTarget at the background, so both the palette swatches and the picker button
     * recolor backgroundView.
     */
    private void showColorsNav() {
        try {
            clearChildBackgrounds(backgroundsPackLayout);
            backgroundsColorBtn.setBackgroundResource(R.drawable.buttons_border);
            colorTarget = 1;
            showView(colorsNav);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the fonts asset folder off the main thread, then on the main thread adds one "Az"
     * sample per font to fontsLayout, each drawn in its own typeface. Tapping a sample loads its
     * typeface on a background thread and, once loaded, applies it to currentTextView and rebuilds
     * the selected text sticker.
     */
    private void loadFonts() {
        new AsyncTask<Void, Void, Void>() {

            // Called to initiate the background activity
            @Override
            protected Void doInBackground(Void... params) {
                //load fonts
                try {
                    fonts = getAssets().list("fonts"); // fonts are in fonts folder
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(Void nothing) {
                // Each sample is built on the main thread, creating its typeface here so the
                // preview shows the font itself.
                for (final String fontName : fonts) {
                    TextView tv = new TextView(ScrapbookActivity.this);

                    try {
                        // Opens and closes the font file as a readability check; a failure is only
                        // logged and the sample is still added.
                        getAssets().open("fonts/" + fontName).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typeface is written to the shared field in doInBackground and
                            // read in onPostExecute, which AsyncTask runs only after
                            // doInBackground returns.
                            new AsyncTask<Void, Void, Void>() {
                                // Called to initiate the background activity
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName); // load font
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                // Called when the background activity is finished
                                @Override
                                protected void onPostExecute(Void nothing) {

                                    // Setting the typeface alone does not change what the sticker
                                    // shows; its bitmap is rebuilt from the TextView on the next
                                    // line.
                                    currentTextView.setTypeface(typeface);
                                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));

                                }
                            }.execute();
                        }
                    });

                    try {
                        tv.setText("Az");
                        tv.setPadding(10, 0, 10, 0);
                        tv.setTextSize(24);
                        tv.setTextColor(Color.BLACK);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName); // load font
                        tv.setTypeface(typeface);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    fontsLayout.addView(tv);
                }
                // Closes the dialog opened in onPreExecute once every sample is in the bar.
                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                showProgress();
            }

        }.execute();
    }

    /**
     * Clears focus on every image and text sticker; photos keep theirs.
     */
    private void unfocusStickers() {
        for (StickerView is : imageStickers) {
            is.setFocusable(false);
        }
        for (StickerView ts : textStickers) {
            ts.setFocusable(false);
        }
    }

    /**
     * Clears focus on every photo layer; stickers keep theirs.
     */
    private void unfocusPhotos() {
        for (StickerView is : photos) {
            is.setFocusable(false);
        }
    }

    /**
     * Checks and requests the write permission only on API 23 and above. It returns at once
     * without waiting for the user's answer, so the save and share tasks called after it start
     * right away.
     */
    private void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // check for storage permissions
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, the dialog sends the user to
                // this app's details page in system settings instead of asking again.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.you_have_to_allow_permissions_to_save)
                            .positiveText(R.string.yes)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // NEW_TASK is needed because context holds the application
                                        // context, not an activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        context.startActivity(intent);
                                    }
                                }
                            })
                            .show();
                } else {
                    // The answer arrives in onRequestPermissionsResult under PERM_SAVE.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_SAVE);
                }
            }
        }
    }

    /**
     * Adds a full-size StickerView over rootLayout showing the rendered text bitmap and appends it
     * to textStickers. The caller appends the matching TextView to textViews right after, which
     * keeps both lists at the same index.
     */
    private void addTextSticker(Bitmap mBitmap) {
        unfocusStickers(); // reset all other stickers first
        final StickerView textSticker = new StickerView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());
        rootLayout.addView(textSticker, lp);

        textSticker.setWaterMark(mBitmap);

        textStickers.add(textSticker);
        textSticker.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(final StickerView sticker) {
                // The TextView is removed at the sticker's index before the sticker leaves
                // textStickers, since indexOf needs it still in the list.
                if (textStickers.contains(sticker)) {
                    textViews.remove(textStickers.indexOf(sticker));
                    textCount--;
                    textStickers.remove(sticker);
                }
                // Closes the text tools because the text they pointed at is gone.
                hideView(textNav);
                hideView(fontsNav);
            }
        });
    }

    /**
     * Lists a background pack folder, under backgrounds/ in assets or in the app files dir, then
     * fills backgroundsInLayout with a thumbnail per file. Tapping a thumbnail marks it, decodes
     * the full image on a background thread and applies it to backgroundView.
     */
    private void loadBackgrounds(final String folder, final boolean fromAssets) {
        new AsyncTask<Void, Void, String[]>() {

            // Called to initiate the background activity
            @Override
            protected String[] doInBackground(Void... params) {
                String[] res = null;

                try {

                    Log.i(tag, "backgrounds: " + folder);

                    if (fromAssets) {
                        res = getAssets().list("backgrounds/" + folder);
                    } else {
                        File backgroundsFolder = new File(context.getFilesDir().getAbsolutePath() + "/" + folder);
                        Log.i(tag, "backgrounds folder: " + backgroundsFolder);

                        res = backgroundsFolder.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null listing, from a missing folder or an IOException, becomes an empty array
                // so onPostExecute needs no null check.
                return res == null ? new String[0] : res;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(final String[] res) {

                // Old thumbnails go first, so switching packs shows only the new pack.
                backgroundsInLayout.removeAllViews(); // new pattern so remove old one first
                for (String r : res) {
                    Log.i(tag, "res: " + r);
                }
                Log.i(tag, "res count: " + res.length);
                for (final String e : res) {

                    // The pack's cover image is named after its folder and is left out: for folder
                    // "dots" the file dots.jpg is skipped.
                    if (!e.equals(folder + ".jpg")) {
                        ImageView iv = new ImageView(ScrapbookActivity.this);
                        iv.setLayoutParams(thumbParams);
                        iv.setPadding(density * 5, density * 5, density * 5, density * 5);
                        iv.setBackgroundColor(Color.TRANSPARENT);

                        if (fromAssets) {
                            iv.setImageBitmap(ImageLoader.getInstance().loadImageSync("assets://" + "backgrounds/" + folder + "/" + e));
                        } else {
                            iv.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + folder + "/" + e));
                        }

                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearChildBackgrounds(backgroundsInLayout);
                                v.setBackgroundResource(R.drawable.buttons_border);
                                new AsyncTask<Void, Void, Bitmap>() {

                                    // Called to initiate the background activity
                                    @Override
                                    protected Bitmap doInBackground(Void... params) {
                                        Bitmap img = null;
                                        try {
                                            if (fromAssets) {
                                                img = ImageLoader.getInstance().loadImageSync("assets://" + "backgrounds/" + folder + "/" + e);
                                            } else {
                                                img = ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + folder + "/" + e);
                                            }
                                        } catch (NullPointerException npe) {
                                            npe.printStackTrace();
                                        }

                                        return img;
                                    }

                                    // Called when the background activity is finished
                                    @Override
                                    protected void onPostExecute(Bitmap img) {
                                        // A picture that can't be decoded leaves the background as it is.
                                        if (img == null) {
                                            hideProgress();
                                            return;
                                        }
                                        // Images wider than 128 px replace the background
                                        // outright; narrower ones are tiled. Example: a 64 px
                                        // pattern repeats across the square, while a 1080 px
                                        // picture is shown once.
                                        if (img.getWidth() > 128) {
                                            backgroundView.setImageBitmap(img);
                                        } else {
                                            // Tiling needs View.setBackground, available from API
                                            // 16; older versions show the small image untiled
                                            // through setImageBitmap.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                // small images are tiled
                                                BitmapDrawable bg = new BitmapDrawable(getResources(), img);
                                                bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                                // The image bitmap is cleared so it does not cover
                                                // the tiled drawable drawn behind it.
                                                backgroundView.setImageBitmap(null);
                                                backgroundView.setBackground(bg);
                                            } else {
                                                backgroundView.setImageBitmap(img);
                                            }
                                        }
                                        hideProgress();
                                    }

                                    // Called before the background activity
                                    @Override
                                    protected void onPreExecute() {
                                        showProgress();
                                    }

                                }.execute();

                            }
                        });


                        backgroundsInLayout.addView(iv);
                    }
                }
                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                showProgress();
            }

        }.execute();
    }

    /**
     * Adds a full-size image sticker layer kept only in imageStickers; deleting it just drops it
     * from that list.
     */
    private void addImageSticker(Bitmap mBitmap) {
        unfocusStickers(); // reset all other stickers first
        final StickerView imageSticker = new StickerView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());
        rootLayout.addView(imageSticker, lp);

        imageSticker.setWaterMark(mBitmap);

        imageStickers.add(imageSticker);
        imageSticker.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(final StickerView sticker) {
                if (imageStickers.contains(sticker)) {
                    imageStickers.remove(sticker);
                }
            }
        });
    }

    /**
     * Lists a sticker folder and hands the names to a new StickerAdapter on stickersGrid. The
     * click listener decodes the chosen file, adds it as an image sticker, then closes every nav
     * and clears the button highlights, so picking a sticker ends sticker mode.
     */
    private void loadStickers(final String folder, final boolean fromAssets) {
        new AsyncTask<Void, Void, String[]>() {

            // Called to initiate the background activity
            @Override
            protected String[] doInBackground(Void... params) {
                String[] res = null;

                try {

                    Log.i(tag, "stickers: " + folder);

                    if (fromAssets) {
                        res = getAssets().list("stickers/" + folder);
                    } else {
                        File stickersFolder = new File(context.getFilesDir().getAbsolutePath() + "/" + folder);
                        Log.i(tag, "stickers folder: " + stickersFolder);

                        res = stickersFolder.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return res == null ? new String[0] : res;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(final String[] res) {

                for (String r : res) {
                    Log.i(tag, "res: " + r);
                }
                Log.i(tag, "res count: " + res.length);

                // The listener captures this res array, so grid positions map straight to the file
                // names of this listing.
                StickerAdapter adapter = new StickerAdapter(ScrapbookActivity.this, res, folder, fromAssets);
                stickersGrid.setAdapter(adapter);
                stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (fromAssets) {
                            addImageSticker(ImageLoader.getInstance().loadImageSync("assets://" + "stickers/" + folder + "/" + res[position]));
                        } else {
                            addImageSticker(ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + folder + "/" + res[position]));
                        }
                        deselectTexts();
                        hideAllNavs();
                        resetButtonBackgrounds();
                    }
                });
                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                showProgress();
            }

        }.execute();
    }

    /**
     * Adds a photo layer with a random offset and a scale that fits its longer side to the screen
     * width, shared among the photos. The delete listener removes the photo's entry from all four
     * parallel lists at the same index.
     */
    private void addPhoto(Bitmap mBitmap) {
        unfocusPhotos();
        final StickerView photoSticker = new StickerView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());
        rootLayout.addView(photoSticker, lp);

        Random rand = new Random();
        float randR = rand.nextInt(90) - 45;
        // Offsets fall between 0 and screenWidth / 4 - 1 px on both axes; y also uses the width
        // because the collage is a screenWidth square.
        float x = rand.nextInt(screenWidth / 4);
        float y = rand.nextInt(screenWidth / 4);

        photoSticker.setWaterMark(mBitmap);
        // Fits the longer side to screenWidth: on a 1080 px screen a 2000x1500 bitmap gives 0.54,
        // and a 1500x2000 one also gives 0.54, taken from its height.
        float scale = screenWidth / (float) mBitmap.getWidth();
        if (mBitmap.getHeight() > mBitmap.getWidth()) {
            scale = screenWidth / (float) mBitmap.getHeight();
        }

        Log.i(tag, "x: " + x);
        Log.i(tag, "y: " + y);
        Log.i(tag, "screen width: " + screenWidth);
        Log.i(tag, "bmp width: " + mBitmap.getWidth());
        Log.i(tag, "Scale is: " + scale / imageUris.size());

        // the more photos, the larger each one relative to its share of the screen
        float scaleFinal = imageUris.size() < 3 ? 1.5f : imageUris.size() < 5 ? 2.0f : imageUris.size() < 7 ? 2.5f : 3.0f;
        // Example: with 4 photos, scale 0.54 becomes 0.54 / 4 * 2.0 = 0.27. For a photo picked
        // later, imageUris does not hold it yet, so the count used is one less than the count
        // after the pick.
        photoSticker.setScale((scale / imageUris.size()) * scaleFinal);

        photoSticker.setPosition(x, y);
        photoSticker.setBorder(showBorders);

        photos.add(photoSticker);
        photoSticker.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(final StickerView sticker) {
                if (photos.contains(sticker)) {
                    // The index is read before the sticker is removed, then used on imageUris,
                    // originalBitmaps and filteredBitmaps so all four lists lose the same entry.
                    int index = photos.indexOf(sticker);
                    imageUris.remove(index);
                    originalBitmaps.remove(index);
                    filteredBitmaps.remove(index);
                    photos.remove(sticker);
                    // Hides the image tools, whose target photo has just gone.
                    imageConfigNav.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * INVISIBLE, not GONE, so each nav keeps its place in the layout and its hit rect still
     * reflects where it sits.
     */
    public static void hideView(View nav) {
        nav.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes every editor panel, the image tools and color controls included.
     */
    public static void hideAllNavs() {
        hideView(textNav);
        hideView(fontsNav);
        hideView(backgroundsNav);
        hideView(stickersNav);
        hideView(frameNav);
        hideView(effectsNav);
        hideView(backgroundsInNav);
        hideView(backgroundsPackNav);
        hideView(imageConfigNav); // image configuration
        hideView(colorsNav); // color controls
    }

    /**
     * Same as hideAllNavs except imageConfigNav stays visible, used when a touch selects a photo.
     */
    public static void hideNavsKeepImageConfig() {
        hideView(textNav);
        hideView(fontsNav);
        hideView(backgroundsNav);
        hideView(stickersNav);
        hideView(frameNav);
        hideView(effectsNav);
        hideView(backgroundsInNav);
        hideView(colorsNav);
        hideView(backgroundsPackNav);
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the toolbar and text tool buttons to their unpressed drawables; setViewColor then
     * marks whichever one is active.
     */
    public static void resetButtonBackgrounds() {
        backgroundBtn.setBackgroundResource(R.drawable.button_change_color);
        framesBtn.setBackgroundResource(R.drawable.button_change_color);
        stickersBtn.setBackgroundResource(R.drawable.button_change_color);
        effectsBtn.setBackgroundResource(R.drawable.button_change_color);
        textColorBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textBtn.setBackgroundResource(R.drawable.button_change_color);
        textTypeBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textMinusBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textPlusBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textRemoveBtn.setBackgroundResource(R.drawable.sub_button_change_color);
    }

    /**
     * Takes a color resource id, not a color int, and resolves it through the resources.
     */
    public void setViewColor(View btn, int color) {
        btn.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Resource id 0 removes each child's background, which clears the selection border drawn on
     * the chosen item.
     */
    public void clearChildBackgrounds(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            vg.getChildAt(i).setBackgroundResource(0);
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onCancel(AmbilWarnaDialog ambilWarnaDialog) {
    }

    /**
     * The picker dialogs are built with their own listener, so openColorPicker does not route
     * results here.
     */
    @Override
    public void onOk(AmbilWarnaDialog ambilWarnaDialog, int color) {

    }

    /**
     * Opens the color dialog starting from currentColor, or white when it is 0, and applies the
     * picked color by colorFor: 1 fades the background to it, 2 sets the text view background, 3
     * sets the text color and rebuilds the sticker. currentColor takes the picked color in every
     * case, so the next dialog opens on it.
     */
    void openColorPicker(boolean supportsAlpha, final int colorFor) {
        AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(this, currentColor == 0 ? Color.WHITE : currentColor, supportsAlpha, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                hideKeyboard();
            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                hideKeyboard();
                // Masks off alpha before formatting: 0x80FF0000 logs as #FF0000.
                Log.i("color is: ", String.format("#%06X", (0xFFFFFF & color)));
                if (colorFor == 1) {
                    // Fades from the old to the new color over 600 ms; ArgbEvaluator blends each
                    // channel separately instead of interpolating the packed int.
                    ValueAnimator colorAnimation = new ValueAnimator();
                    colorAnimation.setIntValues(currentColor, color);
                    colorAnimation.setEvaluator(new ArgbEvaluator());
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            // The image is cleared on every frame so a background picture cannot
                            // cover the color.
                            backgroundView.setImageBitmap(null);
                            backgroundView.setBackgroundColor((Integer) animator.getAnimatedValue());
                            currentColor = (Integer) animator.getAnimatedValue();
                        }

                    });


                    colorAnimation.setDuration(600); // milliseconds
                    colorAnimation.start();
                } else if (colorFor == 2) {
                    try {
                        currentTextView.setBackgroundColor(color);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (colorFor == 3) {
                    try {
                        currentTextView.setTextColor(color);
                        // refresh watermark
                        textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                currentColor = color;
            }

        });
        ambilWarnaDialog.show();
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    /**
     * On each ACTION_DOWN decides what was touched before the view tree sees the event: image
     * stickers first, then text stickers by index, then photos from the top down. A hit focuses
     * only that item, sets the matching selection state and shows its tools; every path still
     * passes the event to super so the StickerView can handle it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect rectANav = new Rect();
        Rect rectANav2 = new Rect();
        // Computed on every event, though only ACTION_DOWN uses them.
        textNav.getHitRect(rectANav);
        fontsNav.getHitRect(rectANav2);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts the window y to a rootLayout y by subtracting the status bar, the fixed
            // 50-dp action bar and rootLayout's top, below the ad strip and its top margin.
            // Example: status bar 72 px, action bar 150 px at density 3, ad strip 150 px, so a raw
            // y of 600 becomes 228.
            y = y - statusBarHeight - actionBarHeight - (int) rootLayout.getY(); // real Y of touch action

            // A down outside both text panels drops sticker focus and closes the text tools; the
            // checks below can still select something.
            if (!rectANav.contains(x, y) && !rectANav2.contains(x, y)) {
                unfocusStickers(); // reset all other items
                hideView(textNav); // text nav
                hideView(fontsNav); // fonts nav
            }

            for (StickerView is : imageStickers) {
                // A down on a sticker's content rect, its control point or its delete point counts
                // as a hit.
                boolean delS = is.isOnControlPoint(x, y);
                boolean editS = is.isOnDeletePoint(x, y);

                // Stickers are tried in list order, so when two overlap the one added first wins
                // even if a later one is drawn above it.
                if ((is.getContentRect().contains(x, y) || editS || delS) && stickersNav.getVisibility() != View.VISIBLE) {
                    // so that it won't interfere with stickers controls
                    resetButtonBackgrounds();
                    unfocusStickers(); // reset all other photo items/stickers
                    unfocusPhotos();
                    deselectTexts();
                    unfocusAll();
                    is.setFocusable(true);
                    // Returns at once so the text and photo loops below cannot select another item
                    // under the same touch.
                    return super.dispatchTouchEvent(event);
                }
            }
            // element can be either text or image
            int index2 = 0;
            // index2 is shared by textStickers and textViews, so a hit also selects the matching
            // TextView for the text tools.
            for (index2 = 0; index2 < textStickers.size(); index2++) {
                StickerView ts = textStickers.get(index2);
                boolean delS = ts.isOnControlPoint(x, y);
                boolean editS = ts.isOnDeletePoint(x, y);

                if ((ts.getContentRect().contains(x, y) || editS || delS) && stickersNav.getVisibility() != View.VISIBLE) {
                    // so that it won't interfere with stickers controls
                    unfocusStickers(); // reset all other photo items/stickers
                    unfocusPhotos();
                    deselectTexts();
                    hideAllNavs();
                    showView(textNav);
                    selectedTextSticker = ts;
                    currentTextView = textViews.get(index2); // set appropriate current text view reference
                    selectedTextIndex = index2; // index of selected sticker
                    ts.setFocusable(true);
                    return super.dispatchTouchEvent(event);
                }
            }


            Rect rectAImControl = new Rect();
            Rect rectAImControl2 = new Rect();
            Rect rectANav3 = new Rect();
            Rect rectANav4 = new Rect();
            imageConfigNav.getHitRect(rectAImControl); // image controls
            colorsNav.getHitRect(rectAImControl2); // color controls
            effectsNav.getHitRect(rectANav4); // effects nav
            backgroundsNav.getHitRect(rectANav3); // backgrounds nav

            // y + 100 is tested against the panels, so a touch up to 100 px above a panel's top
            // still counts as on it; touches on the image, effects, color or backgrounds panels
            // never select a photo.
            if (rectAImControl.contains(x, y + 100) || rectANav4.contains(x, y + 100)) { // image controls
                // do nothing
            } else if (rectAImControl2.contains(x, y + 100) || rectANav3.contains(x, y + 100)) { // color controls
                // do nothing
            } else {
                // topmost photo first
                int index = photos.size() - 1;
                // The last photo in the list is the top one, because addPhoto and the up button
                // both put a photo at the end of the list and the front of the view order.
                while (index >= 0) {
                    StickerView is = photos.get(index);

                    boolean delI = is.isOnControlPoint(x, y);
                    boolean editI = is.isOnDeletePoint(x, y);

                    if ((is.getContentRect().contains(x, y) || editI || delI) && stickersNav.getVisibility() != View.VISIBLE) {
                        hideNavsKeepImageConfig();
                        resetButtonBackgrounds();
                        unfocusStickers();
                        unfocusPhotos();
                        // currentIndex becomes the hit photo's list index, which the crop, flip
                        // and order buttons then use.
                        currentIndex = index; // set appropriate current index
                        deselectTexts();
                        unfocusAll();
                        // so that it won't interfere with stickers controls
                        is.setFocusable(true);

                        showView(imageConfigNav); // image controls
                        return super.dispatchTouchEvent(event);
                    }

                    index--;
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // Loads the next ad so a later showInterstitial has one ready.
        fbInterstitial.loadAd();
    }

    /**
     * Fades the view out over 100 ms and only then sets GONE; its alpha stays at 0, so showing it
     * again needs the alpha restored.
     */
    public void goneView(final View view) {
        view.animate().alpha(0.0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Falls back to AdMob when fbInterstitial.isAdLoaded() is false, or when fbInterstitial is null and the
     * NullPointerException is caught.
     */
    public void showInterstitial() {
        try {
            if (!fbInterstitial.isAdLoaded()) {
                showAdMobInterstitial();
            }
            fbInterstitial.show();
        } catch (NullPointerException npe) {
            showAdMobInterstitial();
            npe.printStackTrace();
        }
    }

    /**
     * Shows nothing when the AdMob interstitial has not finished loading.
     */
    public void showAdMobInterstitial() {
        if (adMobInterstitial.isLoaded()) {
            adMobInterstitial.show();
        }
    }

    /**
     * Reads the frames JSON through ImageUtils off the main thread, then adds a thumbnail per
     * entry to frameLayout. Entries whose "assets" is "1" use the bundled thumbnail at the same
     * index in DrawableIds.frameThumbs and load the frame from assets; others load both from paths
     * in the files dir. Tapping a thumbnail shows that frame in frameView and raises it above the
     * photos.
     */
    public void loadFrames() {
        new AsyncTask<Void, Void, Void>() {

            // Called to initiate the background activity
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    frames = ImageUtils.getFramesJson(context);
                    for (int i = 0; i < frames.length(); i++) {
                        JSONObject json = frames.getJSONObject(i);
                        Log.i(tag, "frame: " + json.getString("frame"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(Void nothing) {
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject json = null;
                    try {
                        json = frames.getJSONObject(i);
                        Log.i(tag, "json: " + json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                    ImageView iv = new ImageView(ScrapbookActivity.this);
                    // Thumbnails are screenWidth / 5 square with 5 dp margins: 216 px plus 15 px
                    // margins at density 3 on a 1080 px screen.
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
                    int margins = 5 * density;
                    llp.setMargins(margins, margins, margins, margins);
                    iv.setLayoutParams(llp);
                    iv.setBackgroundColor(Color.TRANSPARENT);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    try {
                        if (json.getString("assets").equals("1")) {
                            // Relies on frameThumbs being in the same order as the JSON array,
                            // since i indexes both.
                            iv.setImageResource(DrawableIds.frameThumbs[i]);
                        } else {
                            iv.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + json.getString("thumb")));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A final copy is needed for the listener; each thumbnail keeps the JSON
                    // object of its own entry.
                    final JSONObject frameObject = json;
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedFrame = frameObject;
                            Bitmap bmp = null;
                            try {
                                if (frameObject.getString("assets").equals("1")) {
                                    bmp = ImageLoader.getInstance().loadImageSync("assets://" + frameObject.getString("frame"));
                                } else {
                                    bmp = ImageLoader.getInstance().loadImageSync("file:///" + context.getFilesDir().getAbsolutePath() + "/" + frameObject.getString("frame"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            frameView.setImageBitmap(bmp);
                            // Raises the frame over the photos; layers added later go above it
                            // until it is raised again.
                            frameView.bringToFront();

                        }
                    });

                    // Inserting at index 0 reverses the order, so the last JSON entry appears
                    // first, and anything already in frameLayout ends up after the thumbnails.
                    frameLayout.addView(iv, 0);
                }
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
            }

        }.execute();
    }

    /**
     * Lists the tone-curve files in the filters asset folder and adds one thumbnail per file,
     * drawn from DrawableIds.filterThumbs at the same index. Tapping one loads that curve into
     * toneCurveFilter and renders every original photo through it off the main thread into
     * filteredBitmaps; the stickers are updated only once all photos are done.
     */
    public void loadFilters() {
        // filters
        new AsyncTask<Void, Void, Void>() {

            // Called to initiate the background activity
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    filterNames = getAssets().list("filters"); // filters are in filters folder
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(Void nothing) {

                for (int i = 0; i < filterNames.length; i++) {
                    ImageView iv = new ImageView(ScrapbookActivity.this);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
                    llp.setMargins(5 * density, 5 * density, 5 * density, 5 * density);
                    iv.setLayoutParams(llp);
                    iv.setBackgroundColor(Color.TRANSPARENT);

                    iv.setScaleType(ImageView.ScaleType.CENTER);
                    iv.setImageResource(DrawableIds.filterThumbs[i]);

                    final int indexFinal = i;
                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            new AsyncTask<Void, Void, Void>() {

                                // Called to initiate the background activity
                                @Override
                                protected Void doInBackground(Void... params) {
                                    AssetManager assetManager = getAssets();
                                    InputStream ims = null;
                                    try {
                                        ims = assetManager.open("filters/" + filterNames[indexFinal]);
                                        // Loading a curve file replaces the filter's previous
                                        // curve, so effects do not stack.
                                        toneCurveFilter.setFromCurveFileInputStream(ims); // load filter
                                        ims.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    List<GPUImageFilter> filters = new LinkedList<>();
                                    filters.add(toneCurveFilter);

                                    for (int i = 0; i < originalBitmaps.size(); i++) {
                                        // Each run starts from originalBitmaps, so a second filter
                                        // is applied to the unfiltered photo, not to the previous
                                        // result.
                                        filterGpuImage.setImage(originalBitmaps.get(i));
                                        filterGpuImage.setFilter(new GPUImageFilterGroup(filters));
                                        filterGpuImage.requestRender();

                                        // Uses set, not add: filteredBitmaps already holds one
                                        // entry per original, since onCreate and the picker add to
                                        // both lists together.
                                        filteredBitmaps.set(i, filterGpuImage.getBitmapWithFilterApplied());
                                    }
                                    return null;
                                }

                                // Called when the background activity is finished
                                @Override
                                protected void onPostExecute(Void nothing) {
                                    // Runs on the main thread because setBitmap changes views;
                                    // index i addresses photos and filteredBitmaps alike.
                                    for (int i = 0; i < originalBitmaps.size(); i++) {
                                        photos.get(i).setBitmap(filteredBitmaps.get(i));
                                    }

                                    hideProgress();
                                }

                                @Override
                                protected void onPreExecute() {
                                    showProgress();
                                }

                            }.execute();
                        }
                    });

                    effectsLayout.addView(iv);
                }

                // Closes the dialog from onPreExecute once every filter thumbnail is in the bar.
                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                showProgress();
            }

        }.execute();
    }

    public void unfocusAll() {
        unfocusPhotos();
        unfocusStickers();
    }

    /**
     * Dispatches on request code: 136 and 137 add a new sticker or background pack button after
     * the store returns, 666 adds a photo picked from the gallery, 555 replaces the current photo
     * with its cropped version, and 51 applies a frame chosen in the store and rebuilds the frame
     * bar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 136) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The store returns only a pack id; the pack's folder is looked up in the JSON
                    // array saved under stickers_store_in, and only the first matching object is
                    // used.
                    String resultIn = data.getStringExtra("result");
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    String stickers_store_in_string = settings.getString("stickers_store_in", "[]");
                    Log.i(tag, "store_in_json: " + stickers_store_in_string);

                    try {
                        JSONArray json = new JSONArray(stickers_store_in_string);
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);
                            // obj.get returns an Object, so a string id matches only a string id;
                            // a numeric id in the JSON never equals the returned string.
                            if (obj.get("id").equals(resultIn)) {
                                final JSONObject stickerObj = obj;

                                ImageView iv = new ImageView(this);
                                iv.setPadding(10, 10, 10, 10);
                                File storeFile = new File(context.getFilesDir().getAbsolutePath());
                                Log.i(tag, "store file: " + storeFile.getAbsolutePath());
                                // The pack's cover is read from files dir / folder / folder.png,
                                // the same file name pattern onCreate uses for stored sticker
                                // packs.
                                iv.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + storeFile.getAbsolutePath() + "/" + stickerObj.getString("folder") + "/" + stickerObj.getString("folder") + ".png"));
                                iv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            clearChildBackgrounds(stickersButtonsLayout);
                                            v.setBackgroundResource(R.drawable.buttons_border);
                                            loadStickers(stickerObj.getString("folder"), false);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // Index 0 puts the new pack first in the sticker bar, ahead of the
                                // buttons already there.
                                stickersButtonsLayout.addView(iv, 0);
                                // The size is set after addView because a new ImageView has no
                                // LayoutParams until it is added to a parent.
                                iv.getLayoutParams().height = screenWidth / 7;
                                iv.getLayoutParams().width = screenWidth / 7;

                                break;
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        } else if (requestCode == 137) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String resultIn = data.getStringExtra("result");
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    String backgrounds_store_in_string = settings.getString("backgrounds_store_in", "[]");
                    Log.i(tag, "store_in_json: " + backgrounds_store_in_string);

                    try {
                        JSONArray json = new JSONArray(backgrounds_store_in_string);
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);
                            if (obj.get("id").equals(resultIn)) {
                                final JSONObject bgObj = obj;

                                ImageView iv = new ImageView(this);
                                iv.setPadding(10, 10, 10, 10);
                                File storeFile = new File(context.getFilesDir().getAbsolutePath());
                                Log.i(tag, "store file: " + storeFile.getAbsolutePath());
                                // Background packs use a .jpg cover named after their folder,
                                // unlike the .png of sticker packs.
                                iv.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + storeFile.getAbsolutePath() + "/" + bgObj.getString("folder") + "/" + bgObj.getString("folder") + ".jpg"));
                                iv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            hideKeyboard();
                                            clearChildBackgrounds(backgroundsPackLayout);
                                            v.setBackgroundResource(R.drawable.buttons_border);
                                            loadBackgrounds(bgObj.getString("folder"), false);
                                            hideView(backgroundsPackNav);
                                            showView(backgroundsInNav);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // Index 2 places store packs after the first two children of the
                                // pack bar, the same slot used on startup.
                                backgroundsPackLayout.addView(iv, 2);
                                iv.getLayoutParams().height = screenWidth / 5;
                                iv.getLayoutParams().width = screenWidth / 5;

                                break;
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        } else if (requestCode == 666) {
            try {
                // Any exception while reading, rotating or adding the picked photo ends in the
                // cant_get_image toast below.
                Uri selectedImage = data.getData();

                Bitmap originImage = ImageLoader.getInstance().loadImageSync(String.valueOf(selectedImage));
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                // Reads the MediaStore orientation column; when the row is missing or reports 0,
                // ImageUtils.getOrientation is asked instead.
                Cursor cur = managedQuery(Uri.parse(String.valueOf(selectedImage)), orientationColumn, null, null, null);
                int orientation = 0;
                if (cur != null && cur.moveToFirst()) {
                    orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                }

                if (orientation == 0) {
                    orientation = ImageUtils.getOrientation(getApplicationContext(), String.valueOf(selectedImage));
                }

                Matrix matrix = new Matrix();
                // Rotating by the recorded degrees turns the bitmap upright: a 4000x3000 photo
                // with orientation 90 becomes 3000x4000.
                matrix.postRotate(orientation);

                Bitmap photo = Bitmap.createBitmap(originImage, 0, 0, originImage.getWidth(), originImage.getHeight(), matrix, true);
                // Then halved in both sides: 3000x4000 becomes 1500x2000.
                photo = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() / (float) 2), (int) (photo.getHeight() / (float) 2), true);

                // Added to both bitmap lists before addPhoto and to imageUris after it, so all
                // four lists gain one entry at the same index.
                originalBitmaps.add(photo);
                filteredBitmaps.add(photo);

                addPhoto(photo);

                imageUris.add(String.valueOf(selectedImage));
                // The new photo, last in every list, becomes the one the image tools act on.
                currentIndex = imageUris.size() - 1;

            } catch (Exception e) {
                Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 555) { // crop activity
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getParcelableExtra("result");

                    try {
                        // Decoded through ImageUtils with screenWidth for both bounds and the
                        // static sampleSize.
                        Bitmap photo = ImageUtils.decodeBitmap(context, uri, screenWidth, screenWidth, sampleSize);

                        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                        Cursor cur = managedQuery(Uri.parse(String.valueOf(uri)), orientationColumn, null, null, null);
                        int orientation = 0;
                        if (cur != null && cur.moveToFirst()) {
                            orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                        }

                        if (orientation == 0) {
                            orientation = ImageUtils.getOrientation(getApplicationContext(), String.valueOf(uri));
                        }

                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);

                        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                        // Divided by the photo count in both sides: with 3 photos, a 900x1200
                        // bitmap becomes 300x400.
                        photo = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() / (float) imageUris.size()), (int) (photo.getHeight() / (float) imageUris.size()), true);

                        // Both bitmap entries become the crop, so an earlier filter or flip on
                        // this photo is dropped; imageUris keeps the URI that was sent to the crop
                        // screen.
                        originalBitmaps.set(currentIndex, photo);
                        filteredBitmaps.set(currentIndex, photo);

                        photos.get(currentIndex).setWaterMark(photo);


                    } catch (IOException e) {
                        Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                }
            }

        } else if (requestCode == 51) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String resultIn = data.getStringExtra("result");
                    Log.i(tag, "frame id: " + resultIn);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    String borders_store_in_string = settings.getString("borders_store_in", "[]");
                    Log.i(tag, "store_in_json: " + borders_store_in_string);

                    Bitmap bmp = null;
                    try {
                        JSONArray json = new JSONArray(borders_store_in_string);
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject obj = json.getJSONObject(i);
                            if (obj.get("id").equals(resultIn)) {
                                // The first object with a matching id becomes selectedFrame; with
                                // no match selectedFrame keeps its previous value.
                                selectedFrame = obj;
                                break;
                            }

                        }

                        try {
                            // The frame's "frame" value is a path relative to the files dir.
                            File storeFile = new File(context.getFilesDir().getAbsolutePath(), selectedFrame.getString("frame"));
                            bmp = ImageLoader.getInstance().loadImageSync("file:///" + storeFile.getAbsolutePath());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        frameView.setImageBitmap(bmp);
                        frameView.bringToFront();

                        // Clearing and reloading rebuilds the frame bar from
                        // ImageUtils.getFramesJson so the new frame appears in it; framesLoaded
                        // stays true.
                        frameLayout.removeAllViews();
                        loadFrames();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrapbook);
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerType.APP_TRACKER);

        // get action bar
        ActionBar actionBar = getSupportActionBar();
        // Enabling Up / Back navigation
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        statusBarHeight = getStatusBarHeight();
        actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        // Shares the collage layout with ImageUtils through its static canvasLayout field.
        ImageUtils.canvasLayout = (ViewGroup) findViewById(R.id.collage_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        backgroundView = (ImageView) findViewById(R.id.back_v);
        frameView = (ImageView) findViewById(R.id.frameView);

        // These assignments must run before any static nav helper or dispatchTouchEvent reads the
        // fields.
        backgroundsNav = (ViewGroup) findViewById(R.id.backgrounds_nav);
        fontsNav = (ViewGroup) findViewById(R.id.fonts_nav);
        textNav = (ViewGroup) findViewById(R.id.text_nav);
        stickersButtonsLayout = (ViewGroup) findViewById(R.id.stickers_btns_layout);
        effectsNav = (HorizontalScrollView) findViewById(R.id.effects_nav);
        effectsLayout = (LinearLayout) findViewById(R.id.effects_layout);
        frameNav = (ViewGroup) findViewById(R.id.frame_nav);
        frameLayout = (ViewGroup) findViewById(R.id.frame_layout);
        imageConfigNav = (ViewGroup) findViewById(R.id.image_config_navigation);

        backgroundsPackLayout = (ViewGroup) findViewById(R.id.backgrounds_pack_layout);
        backgroundsPackScroll = (ViewGroup) findViewById(R.id.backgrounds_pack_scroll);
        backgroundsInLayout = (ViewGroup) findViewById(R.id.backgrounds_in_layout);
        backgroundsInScroll = (ViewGroup) findViewById(R.id.backgrounds_in_scroll);
        backgroundsInNav = (ViewGroup) findViewById(R.id.backgrounds_in_nav);
        backgroundsPackNav = (ViewGroup) findViewById(R.id.backgrounds_pack_nav);

        colorsLayout = (LinearLayout) findViewById(R.id.colors_layout);
        colorsNav = (ViewGroup) findViewById(R.id.colors_nav);

        stickersNav = (ViewGroup) findViewById(R.id.stickers_nav);
        stickersGrid = (GridView) findViewById(R.id.stickers_grid);
        backgroundBtn = (TextView) findViewById(R.id.background_btn); // backgrounds button
        textBtn = (TextView) findViewById(R.id.text_btn);
        textColorBtn = (ImageView) findViewById(R.id.text_color_btn); // change color of text
        textTypeBtn = (ImageView) findViewById(R.id.text_type_btn); // change type of text
        textMinusBtn = (ImageView) findViewById(R.id.text_minus_btn); // minus text size
        textPlusBtn = (ImageView) findViewById(R.id.text_plus_btn); // plus text size
        textRemoveBtn = (ImageView) findViewById(R.id.text_remove_btn);
        textFontBtn = (ImageView) findViewById(R.id.text_font_btn);
        stickersBtn = (TextView) findViewById(R.id.stickers_btn);
        stickersStoreBtn = (ImageView) findViewById(R.id.stickers_store_btn);
        effectsBtn = (TextView) findViewById(R.id.effects_btn);
        framesBtn = (TextView) findViewById(R.id.frames_btn);
        bordersBtn = (TextView) findViewById(R.id.borders_btn);
        addImageBtn = (TextView) findViewById(R.id.add_image_btn);
        frameStoreBtn = (ImageView) findViewById(R.id.frame_store_btn);
        dropUpBtn = (ImageView) findViewById(R.id.drop_up_btn);
        dropDownBtn = (ImageView) findViewById(R.id.drop_down_btn);
        imageCropBtn = (ImageView) findViewById(R.id.image_crop_btn);
        flipHBtn = (ImageView) findViewById(R.id.flip_h_btn);
        flipVBtn = (ImageView) findViewById(R.id.flip_v_btn);
        backgroundsBackBtn = (ImageView) findViewById(R.id.backgrounds_back_btn);
        backgroundsLinesBtn = (ImageView) findViewById(R.id.backgrounds_lines_btn);
        backgroundsDotsBtn = (ImageView) findViewById(R.id.backgrounds_dots_btn);
        backgroundsLoveBtn = (ImageView) findViewById(R.id.backgrounds_love_btn);
        backgroundsObjectsBtn = (ImageView) findViewById(R.id.backgrounds_objects_btn);
        backgroundsPatternsBtn = (ImageView) findViewById(R.id.backgrounds_patterns_btn);
        backgroundsRemoveBtn = (ImageView) findViewById(R.id.backgrounds_remove_btn);
        backgroundsColorBtn = (ImageView) findViewById(R.id.backgrounds_color_btn);
        backgroundsStoreBtn = (ImageView) findViewById(R.id.backgrounds_store_btn);

        smileyEmojiBtn = (ImageView) findViewById(R.id.smiley_emoji_btn);
        symbolsEmojiBtn = (ImageView) findViewById(R.id.symbols_emoji_btn);
        placesEmojiBtn = (ImageView) findViewById(R.id.places_emoji_btn);
        objectsEmojiBtn = (ImageView) findViewById(R.id.objects_emoji_btn);
        natureEmojiBtn = (ImageView) findViewById(R.id.nature_emoji_btn);
        specialEmojiBtn = (ImageView) findViewById(R.id.special_emoji_btn);

        flowerCrownsBtn = (ImageView) findViewById(R.id.flower_crowns_btn);
        tagsBtn = (ImageView) findViewById(R.id.tags_btn);


        // screenWidth sizes the collage square, every thumbnail and the photo scale; screenHeight
        // is stored but the square uses only the width.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        density = (int) getApplicationContext().getResources().getDisplayMetrics().density;
        // Application context, used for files-dir paths, toasts and starting the settings screen.
        context = getApplicationContext();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences hold indexes into string-array resources, not values: photo_type defaults to
        // index 0, photo_quality and photo_size to index 3, and each index is mapped through its
        // array.
        photoType = getResources().getStringArray(R.array.photoTypeValues)[settings.getInt("photo_type", 0)];
        photoQuality = Integer.parseInt(getResources().getStringArray(R.array.photoQualityValues)[settings.getInt("photo_quality", 3)]);
        saveOnShare = settings.getBoolean("save_on_share", false);
        suggestedColor = settings.getBoolean("suggested_color", false);

        photoSize = Integer.parseInt(getResources().getStringArray(R.array.photoSizeValues)[settings.getInt("photo_size", 3)]);

        isProPurchased = settings.getBoolean("isProPurchased", false);
        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);

        // Ads are set up only without the pro flag; with it, fbAdView, fbInterstitial and
        // adMobInterstitial stay null, and the callers of showInterstitial check the same flag
        // first.
        if (!isProPurchased) {
            loadInterstitialAd();
            com.facebook.ads.AdView fbBanner = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            fbAdView = fbBanner;
            adLayout.addView(fbBanner);
            fbBanner.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // load admob ad as fallback
                    AdView adMobView = new AdView(ScrapbookActivity.this);
                    adMobView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                    adMobView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    adLayout.addView(adMobView);

                    // Start loading the ad in the background.
                    AdRequest adAdMobRequest = new AdRequest.Builder()
                            .build();
                    try {
                        adMobView.loadAd(adAdMobRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });

            // A failure starting the banner load is swallowed so the editor still opens.
            try {
                fbBanner.loadAd();
            } catch (Exception e) {
                // ads might not be loaded
            }

            adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
            adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");

            adRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            adMobInterstitial.loadAd(adRequest);
            adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adRequest = new AdRequest.Builder().build();
                    adMobInterstitial.loadAd(adRequest);
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {
                    adRequest = new AdRequest.Builder().build();
                    adMobInterstitial.loadAd(adRequest);
                }
            });

        }

        toneCurveFilter = new GPUImageToneCurveFilter();
        gpuImage = new GPUImage(this);
        // Thumbnail params are built once here and shared by every background thumbnail.
        thumbParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
        fontsLayout = (LinearLayout) findViewById(R.id.fonts_layout);

        imageCropBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The crop screen gets the current photo's URI and returns its result under 555,
                // handled in onActivityResult.
                Intent chooserIntent2 = new Intent(ScrapbookActivity.this, CropActivity.class);
                chooserIntent2.putExtra("image_uri", Uri.parse(imageUris.get(currentIndex)));

                ScrapbookActivity.this.startActivityForResult(chooserIntent2, 555);
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            }
        });

        dropUpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i(tag, "current index: " + currentIndex);

                // Raises the photo in the view order, then raises frameView again so the frame
                // stays above it.
                photos.get(currentIndex).bringToFront(); // current index
                photos.get(currentIndex).invalidate();
                frameView.bringToFront(); // border
                frameView.invalidate();
                rootLayout.requestLayout();

                // move to the end of the lists
                photos.add(photos.get(currentIndex));
                photos.remove(currentIndex);

                imageUris.add(imageUris.get(currentIndex));
                imageUris.remove(currentIndex);

                originalBitmaps.add(originalBitmaps.get(currentIndex));
                originalBitmaps.remove(currentIndex);

                filteredBitmaps.add(filteredBitmaps.get(currentIndex));
                filteredBitmaps.remove(currentIndex);

                currentIndex = photos.size() - 1; // move to last index

                Log.i(tag, "mimages size: " + photos.size());
                Log.i(tag, "current index after: " + currentIndex);
            }
        });

        dropDownBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // There is no send-to-back call here, so every other photo is raised in list order
                // instead, leaving the current one beneath them all.
                for (StickerView is : photos) {
                    if (photos.get(currentIndex) != is) {
                        is.bringToFront();
                        is.invalidate();
                    }
                }
                frameView.bringToFront(); // border
                frameView.invalidate();
                rootLayout.requestLayout();

                // move to the start of the lists
                photos.add(0, photos.get(currentIndex));
                photos.remove(currentIndex + 1);

                imageUris.add(0, imageUris.get(currentIndex));
                imageUris.remove(currentIndex + 1);

                originalBitmaps.add(0, originalBitmaps.get(currentIndex));
                originalBitmaps.remove(currentIndex + 1);

                filteredBitmaps.add(0, filteredBitmaps.get(currentIndex));
                filteredBitmaps.remove(currentIndex + 1);

                currentIndex = 0; // set current index to first image

            }
        });

        addImageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                // The picked photo comes back under 666 in onActivityResult.
                startActivityForResult(intent, 666);
            }
        });


        bordersBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the flag and applies it to every existing photo; photos added later read
                // it in addPhoto.
                showBorders = !showBorders;
                for (StickerView photo : photos) {
                    photo.setBorder(showBorders);
                    photo.invalidate();
                }
            }
        });

        // add button for store
        frameStoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ScrapbookActivity.this, StoreActivity.class);
                i.putExtra("store_type", "borders");
                // The store returns a frame id under 51, handled in onActivityResult.
                startActivityForResult(i, 51);
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            }
        });

        // stickers store
        stickersStoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ScrapbookActivity.this, StoreActivity.class);
                i.putExtra("store_type", "stickers");
                // The store returns a sticker pack id under 136, handled in onActivityResult.
                startActivityForResult(i, 136);
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            }
        });

        stickersBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                hideAllNavs();
                clearChildBackgrounds(stickersButtonsLayout);
                specialEmojiBtn.setBackgroundResource(R.drawable.buttons_border);
                // Opens the sticker nav on the special emoji set and marks its button, as if that
                // button had been tapped; the grid fills when the listing task finishes.
                loadStickers("emoji/special", true);
                showView(stickersNav);
            }
        });


        // Each category button below clears the other selections in the sticker bar, marks itself,
        // shows the sticker nav and loads its asset folder into the grid.
        tagsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                hideAllNavs();
                clearChildBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav); // show sticker nav
                loadStickers("tags", true);
            }
        });

        flowerCrownsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                hideAllNavs();
                clearChildBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav); // show sticker nav
                loadStickers("crowns", true);
            }
        });


        smileyEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                hideAllNavs();
                clearChildBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav); // show sticker nav
                loadStickers("emoji/smiley", true);
            }
        });

        natureEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                hideAllNavs();
                clearChildBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav); // show sticker nav
                loadStickers("emoji/nature", true);
            }
        });

        specialEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                clearChildBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);

                hideAllNavs();
                showView(stickersNav); // show sticker nav
                loadStickers("emoji/special", true);
            }
        });

        symbolsEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                clearChildBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);

                hideAllNavs();
                showView(stickersNav); // show sticker nav
                loadStickers("emoji/symbols", true);
            }
        });

        placesEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                clearChildBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);

                hideAllNavs();
                showView(stickersNav); // show sticker nav
                loadStickers("emoji/places", true);
            }
        });

        objectsEmojiBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                hideAllNavs();
                clearChildBackgrounds(stickersButtonsLayout); // emoji btns
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav); // show sticker nav
                loadStickers("emoji/objects", true);
            }
        });


        effectsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                deselectTexts();
                resetButtonBackgrounds();
                setViewColor(effectsBtn, R.color.pressed_color);

                hideAllNavs();
                try {
                    // Filters are loaded on first open only; later opens just show the existing
                    // bar.
                    if (!filtersLoaded) {
                        loadFilters();
                        filtersLoaded = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                showView(effectsNav); // show effects nav

            }
        });

        framesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deselectTexts();
                resetButtonBackgrounds();
                setViewColor(framesBtn, R.color.pressed_color);

                hideAllNavs();
                // Frames are loaded on first open only; a store result rebuilds them separately.
                if (!framesLoaded) {
                    loadFrames();
                    framesLoaded = true;
                }

                showView(frameNav); // show frames nav

            }
        });

        // Adds a button for every sticker pack recorded under stickers_store_in, built the same
        // way onActivityResult builds one for a newly added pack.
        String stickers_store_in_string = settings.getString("stickers_store_in", "[]");

        try {
            JSONArray json = new JSONArray(stickers_store_in_string);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                final JSONObject stickerObj = obj;

                ImageView iv = new ImageView(this);
                iv.setPadding(10, 10, 10, 10);

                File storeFile = new File(context.getFilesDir().getAbsolutePath());
                Log.i(tag, "store file: " + storeFile.getAbsolutePath());
                iv.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + storeFile.getAbsolutePath() + "/" + stickerObj.getString("folder") + "/" + stickerObj.getString("folder") + ".png"));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            clearChildBackgrounds(stickersButtonsLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            loadStickers(stickerObj.getString("folder"), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                stickersButtonsLayout.addView(iv, 0);
                iv.getLayoutParams().height = screenWidth / 7;
                iv.getLayoutParams().width = screenWidth / 7;

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The bar is as tall as one pack button, screenWidth / 7.
        stickersButtonsLayout.getLayoutParams().height = screenWidth / 7;


        flipHBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                hideKeyboard();

                try {
                    // Flips the displayed bitmap in filteredBitmaps, passing code 2 for this
                    // button and 1 for the other to BitmapTransform; originalBitmaps keeps the
                    // unflipped image.
                    filteredBitmaps.set(currentIndex, BitmapTransform.flip(filteredBitmaps.get(currentIndex), 2));
                    photos.get(currentIndex).setBitmap(filteredBitmaps.get(currentIndex));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });

        flipVBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                try {
                    filteredBitmaps.set(currentIndex, BitmapTransform.flip(filteredBitmaps.get(currentIndex), 1));
                    photos.get(currentIndex).setBitmap(filteredBitmaps.get(currentIndex));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });

        // type text dialog

        typeTextDialog = new Dialog(this);
        typeTextDialog.setContentView(R.layout.type_text_dialog);
        typeTextDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lay = new WindowManager.LayoutParams();

        lay.copyFrom(typeTextDialog.getWindow().getAttributes());
        lay.width = ViewGroup.LayoutParams.MATCH_PARENT;


        textBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // At maxTexts, 10 texts, the button does nothing.
                    if (textCount < maxTexts) {

                        new MaterialDialog.Builder(ScrapbookActivity.this)
                                .content(R.string.enter_your_text)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .theme(Theme.LIGHT)
                                .inputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                                .input(R.string.enter_text, R.string.empty, false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        String texts = input.toString();
                                        // matches("") is true only for an empty string; a string
                                        // of spaces passes and becomes a sticker.
                                        if (texts.matches("")) {
                                            Toast.makeText(ScrapbookActivity.this, R.string.text_empty, Toast.LENGTH_SHORT).show();
                                        } else {
                                            resetButtonBackgrounds();
                                            setViewColor(textBtn, R.color.sub_color);
                                            deselectTexts();
                                            hideAllNavs();
                                            showView(fontsNav);
                                            showView(textNav);

                                            final TextView tv = new TextView(ScrapbookActivity.this);
                                            tv.setText(texts);
                                            tv.setSingleLine(true);
                                            tv.setIncludeFontPadding(false);
                                            tv.setTextSize(textSizeDelta + 32);
                                            tv.setTextColor(Color.WHITE);

                                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                            );
                                            lp.topMargin = -5;
                                            tv.setLayoutParams(lp); // set params for the text view


                                            // New texts start in the bundled Tahoma.ttf asset,
                                            // white and on a single line.
                                            typeface = Typeface.createFromAsset(getAssets(), "Tahoma.ttf"); // load font
                                            tv.setTypeface(typeface);
                                            // The sticker is rendered before text_border is set on
                                            // the TextView, so the border is not drawn into the
                                            // sticker bitmap.
                                            addTextSticker(ImageUtils.textToBitmap(tv));
                                            // addTextSticker has just appended to textStickers, so
                                            // the last index is the new text.
                                            selectedTextIndex = textStickers.size() - 1;


                                            tv.setBackgroundResource(R.drawable.text_border);

                                            currentTextView = tv;
                                            textCount++; // increase text count
                                            // Appended after the sticker, so both lists end with
                                            // the new entry at the same index.
                                            textViews.add(tv); // add text view to the arraylist
                                        }
                                    }
                                })
                                .callback(new MaterialDialog.ButtonCallback() {
                                }).show();

                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // fonts
        textFontBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                resetButtonBackgrounds();
                setViewColor(textBtn, R.color.pressed_color);
                setViewColor(textFontBtn, R.color.sub2_color);
                if (!fontsLoaded) {
                    loadFonts();
                    fontsLoaded = true;
                }
                // The bar is shown at once; on first open it fills when loadFonts finishes.
                showView(fontsNav);

            }
        });


        // edit text color
        textColorBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                try {

                    hideView(fontsNav); // fonts nav

                    // Alpha is allowed for text, and colorFor 3 sets the text color and rebuilds
                    // the sticker.
                    openColorPicker(true, 3);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });


        // edit text
        textTypeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                try {
                    hideView(fontsNav); // fonts nav

                    resetButtonBackgrounds();
                    setViewColor(textBtn, R.color.pressed_color);
                    String currentString = currentTextView.getText().toString();

                    new MaterialDialog.Builder(ScrapbookActivity.this)
                            .content(R.string.enter_your_text)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .theme(Theme.LIGHT)
                            .inputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                            .input("", currentString, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    // Only the TextView changes here; the sticker shows a bitmap
                                    // rendered from it.
                                    currentTextView.setText(input.toString());
                                    // The sticker shows a bitmap, so it must be redrawn from the
                                    // new text with the TextView's color, typeface and size.
                                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                                }
                            })
                            .callback(new MaterialDialog.ButtonCallback() {
                            }).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });


        textPlusBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // getTextSize returns pixels, so the new size is set in px as well: 96 px
                    // becomes 99 px. The sticker is redrawn at the new size.
                    textSize = currentTextView.getTextSize();
                    Float newSize = textSize + 3;
                    currentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });


        textMinusBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    textSize = currentTextView.getTextSize();
                    // Same as the plus button in reverse; this handler sets no lower limit, so
                    // repeated taps go 9 px, 6 px, 3 px, 0 px.
                    Float newSize = textSize - 3;
                    currentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });


        // Remove button
        textRemoveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                try {
                    // Hides rather than removes: the TextView and sticker stay in textViews and
                    // textStickers, and textCount is unchanged.
                    currentTextView.setVisibility(View.GONE);
                    textStickers.get(selectedTextIndex).setVisibility(View.GONE);
                    hideAllNavs();
                    resetButtonBackgrounds();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });


        backgroundBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                deselectTexts(); // deselectCurrentViews
                resetButtonBackgrounds();
                setViewColor(backgroundBtn, R.color.pressed_color);

                hideAllNavs();
                // Opens the pack list; choosing a pack swaps it for the pattern bar.
                showView(backgroundsNav);
                showView(backgroundsPackNav);

            }
        });

        // add background from store
        backgroundsStoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ScrapbookActivity.this, StoreActivity.class);
                i.putExtra("store_type", "backgrounds");
                startActivityForResult(i, 137);
                overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right);
            }
        });

        backgroundsColorBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showColorsNav();
            }
        });


        backgroundsRemoveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeBackground();
            }
        });

        backgroundsBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetButtonBackgrounds();
                hideAllNavs();
                deselectTexts();
                // Returns from a pack's pattern bar to the pack list.
                showView(backgroundsNav); // background nav
                showView(backgroundsPackNav); // background packs
            }
        });

        // backgrounds
        backgroundsDotsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                // Each built-in pack button loads its folder under backgrounds/ in assets and
                // swaps the pack bar for the pattern bar.
                loadBackgrounds("dots" /* A folder name*/, true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);

            }
        });

        backgroundsLinesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("lines" /* A folder name*/, true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);

            }
        });

        backgroundsPatternsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("patterns" /* A folder name*/, true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);

            }
        });

        backgroundsObjectsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("objects" /* A folder name*/, true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);

            }
        });

        backgroundsLoveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("love" /* A folder name*/, true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);

            }
        });

        // Adds a button for every background pack recorded under backgrounds_store_in, the same
        // way onActivityResult does for a new one.
        String backgrounds_store_in_string = settings.getString("backgrounds_store_in", "[]");

        try {
            JSONArray json = new JSONArray(backgrounds_store_in_string);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.getJSONObject(i);
                final JSONObject storeBackground = obj;

                ImageView iv = new ImageView(this);
                iv.setPadding(10, 10, 10, 10);

                File storeFile = new File(context.getFilesDir().getAbsolutePath());
                Log.i(tag, "store file: " + storeFile.getAbsolutePath());
                iv.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + storeFile.getAbsolutePath() + "/" + storeBackground.getString("folder") + "/" + storeBackground.getString("folder") + ".jpg"));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            hideKeyboard();
                            clearChildBackgrounds(backgroundsPackLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            loadBackgrounds(storeBackground.getString("folder"), false);
                            hideView(backgroundsPackNav);
                            showView(backgroundsInNav);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                backgroundsPackLayout.addView(iv, 2);
                iv.getLayoutParams().height = screenWidth / 5;
                iv.getLayoutParams().width = screenWidth / 5;

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        filterGpuImage = new GPUImage(this);
        // originalBitmaps is replaced with an empty list before the loading task starts;
        // filteredBitmaps starts empty from its initializer.
        originalBitmaps = new ArrayList<>();

        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
        int margins2 = 5 * density;
        llp2.setMargins(margins2, margins2, margins2, margins2);

        // Decodes and rotates every photo from the intent off the main thread, then sizes
        // rootLayout and adds the photos on the main thread.
        new AsyncTask<Void, Void, Void>() {

            // Called to initiate the background activity
            @Override
            protected Void doInBackground(Void... params) {

                try {

                    Bundle extras = getIntent().getExtras();
                    // Replaces imageUris with the list from the starting intent. Only images that
                    // decode to a bitmap are added to the bitmap lists; the others leave imageUris.
                    imageUris = extras.getStringArrayList("uris_list");

                    imageCount = imageUris.size();
                    for (int z = 0; z < imageUris.size(); z++) {
                        String selectedImage = imageUris.get(z);
                        Log.i(tag, selectedImage);
                        Bitmap originImage = ImageLoader.getInstance().loadImageSync(selectedImage);

                        if (originImage != null) {

                            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                            Cursor cur = managedQuery(Uri.parse(selectedImage), orientationColumn, null, null, null);
                            int orientation = 0;
                            if (cur != null && cur.moveToFirst()) {
                                orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                            }

                            if (orientation == 0) {
                                orientation = ImageUtils.getOrientation(getApplicationContext(), selectedImage);
                            }

                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);

                            // Unlike a picked photo, these are rotated but not halved.
                            Bitmap photo = Bitmap.createBitmap(originImage, 0, 0, originImage.getWidth(), originImage.getHeight(), matrix, true);

                            originalBitmaps.add(photo);
                            filteredBitmaps.add(photo);
                        } else {
                            // the next uri moves into this index, so it is read next
                            imageUris.remove(z);
                            // z-- cancels the loop's z++ so the same index is read again. Example:
                            // with [a, b, c] and b failing, b is removed, z returns to 1 and c is
                            // read at index 1.
                            z--;
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                return null;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(Void nothing) {

                // Fewer than two decoded photos closes the editor and returns to MainActivity with
                // a toast; for example 3 URIs with 2 failures leave 1 bitmap. The code below still
                // runs on the finishing activity.
                if (originalBitmaps.size() < 2) {
                    Toast.makeText(ScrapbookActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                    Intent i = new Intent(ScrapbookActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    ScrapbookActivity.this.finish();
                }

                // reset the layout
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
                rlp.addRule(RelativeLayout.BELOW, adLayout.getId());
                if (isProPurchased) {
                    rlp.setMargins(0, 50, 0, 0);
                }
                rootLayout.setLayoutParams(rlp);

                // addPhoto reads imageUris.size(), which by now equals the number of decoded
                // photos.
                for (Bitmap bmp : originalBitmaps) {
                    addPhoto(bmp);
                }

                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                showProgress();
                deselectTexts();
                unfocusAll();
            }

        }.execute();

        // color dialog stuff
        try {
            // Each entry of R.array.colors goes through Color.parseColor, so it has to be in a
            // form that method accepts, such as #RRGGBB.
            String[] colors = getResources().getStringArray(R.array.colors);


            ImageView colorDialogBtn = (ImageView) findViewById(R.id.color_dialog_btn);
            if (colorDialogBtn != null) {
                colorDialogBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker applies to whatever colorTarget currently selects.
                        openColorPicker(false, colorTarget);
                    }
                });
            }

            // One LayoutParams shared by all swatches: screenWidth / 10 wide, screenWidth / 9
            // tall, with 2 dp margins.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(screenWidth / 10, screenWidth / 9);
            int margins = 2 * density;
            llp.setMargins(margins, margins, margins, margins);

            for (final String color : colors) {
                ImageView iv = new ImageView(this);
                iv.setLayoutParams(llp);
                iv.setBackgroundColor(Color.parseColor(color));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Swatches recolor only the background; with colorTarget 2 or 3 a tap does
                        // nothing.
                        if (colorTarget == 1) {

                            ValueAnimator colorAnimation = new ValueAnimator();
                            // The fade starts from currentColor, which is 0, fully transparent,
                            // before the first color is chosen.
                            colorAnimation.setIntValues(currentColor, Color.parseColor(color));
                            colorAnimation.setEvaluator(new ArgbEvaluator());
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    backgroundView.setImageBitmap(null);
                                    backgroundView.setBackgroundColor((Integer) animator.getAnimatedValue());
                                    currentColor = (Integer) animator.getAnimatedValue();
                                }

                            });


                            colorAnimation.setDuration(600); // milliseconds
                            colorAnimation.start();

                        }
                    }
                });
                colorsLayout.addView(iv);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // end of color dialog stuff
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_collage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (fbAdView != null) {
            fbAdView.destroy();
        }
        if (fbInterstitial != null) {
            fbInterstitial.destroy();
        }

        // Dismisses a progress dialog still open, since it belongs to this activity's window.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back with no repeat either closes open editor panels or asks whether to leave; other
        // keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // effectsNav, imageConfigNav, colorsNav and the background pattern bars are not
            // checked, so with only one of them open, back shows the close dialog.
            if ((backgroundsNav.getVisibility() == View.VISIBLE || textNav.getVisibility() == View.VISIBLE)
                    || fontsNav.getVisibility() == View.VISIBLE || stickersNav.getVisibility() == View.VISIBLE || frameNav.getVisibility() == View.VISIBLE) {
                hideAllNavs();
                resetButtonBackgrounds();
                unfocusStickers();
                isNavOpen = false;
                deselectTexts();
            } else {
                // show confirm close dialog

                new MaterialDialog.Builder(this)
                        .content(R.string.confirm_close_body)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Yes
                                if (!isProPurchased) {
                                    showInterstitial();
                                }
                                finish();
                            }
                        })
                        .show();
                deselectTexts();
                unfocusStickers();
                // Returns true so the key counts as handled while the close dialog is up.
                result = true;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home button goes through confirmClose, then reaches the switch's default case, which
        // also passes the item to super.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        }

        switch (item.getItemId()) {

            case R.id.share_on_instagram_btn:
                shareOnInstagram();
                break;

            case R.id.save_image_btn:
                saveCollage();

                break;

            case R.id.share_other_btn:
                shareToOther();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    public void hideKeyboard() {
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Nothing is retried when the answer arrives; the save or share that asked has already
        // run.
        if (requestCode == PERM_SAVE) { // Request for storage permission

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
            } else {
                Toast.makeText(this, "You need to give storage permissions to save your photos", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get an Analytics tracker to report app starts & uncaught exceptions etc.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Clears the selection border from the first textCount TextViews and closes the text tools;
     * sticker focus is left as it is.
     */
    public void deselectTexts() {
        try {
            for (int z = 0; z < textCount; z++) {
                textViews.get(z).setBackgroundResource(0);
            }
            hideView(textNav);
            hideView(fontsNav);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates a new dialog on each call and overwrites the field; the custom layout is set after
     * show, replacing the default progress content.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this, R.style.progress_dialog);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    /**
     * Nulls the field after dismissing, so a second call does nothing.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Renders rootLayout to a bitmap off the main thread, scales it to a photoSize square, and
     * saves it on the main thread through ImageUtils.saveBitmap, showing the returned message or a
     * failure toast.
     */
    public void saveCollage() {
        checkStoragePermission();

        new AsyncTask<RelativeLayout, Void, Bitmap>() {

            // Called to initiate the background activity
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap b = null;
                try {
                    b = ImageUtils.viewToBitmap(params[0]); // bitmap
                    // Both sides use photoSize because the collage is square: a 1080 px collage
                    // with photoSize 2048 is scaled up to 2048x2048.
                    b = Bitmap.createScaledBitmap(b, photoSize, photoSize, true);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

                return b;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(Bitmap b) {
                try {
                    if (!isProPurchased) {
                        showInterstitial();
                    }
                    String msg = ImageUtils.saveBitmap(getApplicationContext(), b, photoQuality, photoType);

                    if (msg == null) {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                // Selection state is cleared before the background render so it is not drawn into
                // the output.
                showProgress();
                deselectTexts();
                unfocusAll();
                unfocusStickers();
            }

        }.execute(rootLayout);
    }

    /**
     * Same rules as the back key: with an editor panel open it closes them and returns false,
     * otherwise it shows the leave dialog and returns true.
     */
    public Boolean confirmClose() {
        // show confirm close dialog
        boolean result;
        if ((backgroundsNav.getVisibility() == View.VISIBLE || textNav.getVisibility() == View.VISIBLE)
                || fontsNav.getVisibility() == View.VISIBLE || stickersNav.getVisibility() == View.VISIBLE
                || frameNav.getVisibility() == View.VISIBLE) {
            hideAllNavs();
            resetButtonBackgrounds();
            deselectTexts();
            unfocusStickers();
            result = false;
        } else {
            new MaterialDialog.Builder(this)
                    .content(R.string.confirm_close_body)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Yes
                            if (!isProPurchased) {
                                showInterstitial();
                            }
                            finish();

                        }
                    })
                    .show();

            deselectTexts();
            unfocusStickers();
            result = true;
        }

        return result;
    }

    /**
     * Same render as saveCollage, but saves through saveBitmapForShare and hands the returned
     * string to createShareIntent with the #squarenocrop caption and true, then opens a chooser.
     * The save message is toasted only when saveOnShare is set.
     */
    public void shareOnInstagram() {
        checkStoragePermission();

        new AsyncTask<RelativeLayout, Void, Bitmap>() {

            // Called to initiate the background activity
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap b = null;
                try {
                    b = ImageUtils.viewToBitmap(params[0]); // bitmap
                    b = Bitmap.createScaledBitmap(b, photoSize, photoSize, true);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

                return b;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(Bitmap b) {
                try {
                    if (!isProPurchased) {
                        showInterstitial();
                    }
                    String msg = ImageUtils.saveBitmapForShare(getApplicationContext(), b, photoQuality, saveOnShare, photoType);

                    if (msg == null) {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        if (saveOnShare) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                        Intent share = ImageUtils.createShareIntent("image/*", msg, "#squarenocrop", true);
                        startActivity(Intent.createChooser(share, "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                showProgress();

                deselectTexts();
                unfocusAll();
                unfocusStickers();
            }

        }.execute(rootLayout);
    }

    /**
     * Same flow as shareOnInstagram with an empty caption and false; a non-null result is always
     * toasted before the chooser opens.
     */
    public void shareToOther() {
        checkStoragePermission();

        new AsyncTask<RelativeLayout, Void, Bitmap>() {

            // Called to initiate the background activity
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap b = null;
                try {
                    b = ImageUtils.viewToBitmap(params[0]); // bitmap
                    b = Bitmap.createScaledBitmap(b, photoSize, photoSize, true);
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

                return b;
            }

            // Called when the background activity is finished
            @Override
            protected void onPostExecute(Bitmap b) {
                try {
                    if (!isProPurchased) {
                        showInterstitial();
                    }
                    String msg = ImageUtils.saveBitmapForShare(getApplicationContext(), b, photoQuality, saveOnShare, photoType);

                    if (msg == null) {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        Intent share = ImageUtils.createShareIntent("image/*", msg, "", false);
                        startActivity(Intent.createChooser(share, "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }

            // Called before the background activity
            @Override
            protected void onPreExecute() {
                showProgress();

                deselectTexts();
                unfocusAll();
                unfocusStickers();
            }

        }.execute(rootLayout);
    }
}
