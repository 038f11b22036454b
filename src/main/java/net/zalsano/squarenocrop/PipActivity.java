/*
 * Runs a square photo editor that layers a blurred background picture, a masked and movable
 * foreground photo, a frame overlay, and image and text stickers inside rootLayout, then renders
 * that layout to a bitmap to save or share it. onCreate reads size and quality settings, sets up
 * ads for non-pro users, wires every tool button, and then decodes the start image from the
 * "image_uri" extra on a background task before building the first frame. Frame, filter, font and
 * sticker lists are filled lazily by AsyncTasks and come back to the UI thread in onPostExecute.
 * Picker, crop and store screens report back through onActivityResult by request code. The bitmap
 * fields, the parallel textViews and textStickers lists, and the static panel views are shared by
 * all of these paths.
 */
package net.zalsano.squarenocrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Implements the Facebook interstitial callbacks on the activity itself; initFacebookInterstitial
 * registers this as the listener. Only onInterstitialDismissed does any work: it reloads the ad.
 */
public class PipActivity extends android.support.v7.app.AppCompatActivity implements com.facebook.ads.InterstitialAdListener {
    /**
     * Panel containers are static so the static hideView, showView and hideAllNavs helpers can
     * reach them; onCreate reassigns them from the current layout each time the activity is
     * created.
     */
    public static ViewGroup stickersButtonsLayout;
    public static ViewGroup blurBarLayout;
    public static ViewGroup pipListLayout;
    public static ViewGroup pipNavLayout;
    public static ViewGroup actionsLayout;
    public static ViewGroup stickersNavLayout;
    public static ViewGroup imageConfigNavLayout;
    public static ViewGroup textNavLayout;
    public static ViewGroup fontsNavLayout;
    /**
     * The text view being edited. It always pairs with selectedTextIndex: textViews.get(i) is the
     * render source for the sticker textStickers.get(i), and every text tool reads one and writes
     * the other.
     */
    public static TextView currentTextView;
    static ViewGroup effectsNavLayout;
    static GridView stickersGrid;
    /**
     * Request codes that onActivityResult branches on: 5 for a new foreground photo and 6 for a
     * new background photo. The crop screen uses the literal 1 and the sticker store uses 100 +
     * 36.
     */
    private static int requestPickImage = 5;
    private static int requestPickOverlay = 6;
    /**
     * Evaluates to 203. It is used both when starting the frame store and in onActivityResult to
     * recognise its reply.
     */
    private static int requestPipStore = 100 + 103;
    /**
     * Last text size read before a plus or minus tap, in pixels because TextView.getTextSize
     * returns pixels.
     */
    Float savedTextSize;
    int imageRotation;
    boolean suggestedColor;
    boolean saveOnShare;
    /**
     * photoType, photoQuality and photoSize are values taken from resource arrays, indexed by the
     * positions stored in preferences in onCreate. They are passed to every save and share call.
     */
    String photoType;
    int photoQuality;
    /**
     * Side length in pixels of the saved image: the captured rootLayout bitmap is scaled to
     * photoSize by photoSize before it is saved.
     */
    int photoSize;
    jp.co.cyberagent.android.gpuimage.GPUImage gpuImage;
    RelativeLayout adLayout;
    LinearLayout fontsLayout;
    LinearLayout.LayoutParams thumbLayoutParams;
    MaskableFrameLayout maskFrameLayout;
    JSONArray pipsArray;
    uk.co.senab.photoview.PhotoViewAttacher photoViewAttacher;
    JSONObject selectedPipJson;
    /**
     * Converts frame coordinates, which are authored for an 800 px square, into rootLayout pixels.
     * It equals squareSize / 800, so 1.35 on a 1080 px wide screen.
     */
    float scaleFactor;
    SeekBar blurSeekBar;
    AdRequest adRequest;
    boolean isProPurchased;
    /**
     * The foreground photo with the current tone-curve filter applied. It starts equal to
     * originalBitmap, and photoView shows it whenever a frame is rebuilt.
     */
    private Bitmap filteredBitmap;
    /**
     * Foreground photo decoded at squareSize. Filters always start from this bitmap, so picking a
     * second filter replaces the first instead of stacking on it.
     */
    private Bitmap originalBitmap;
    /**
     * Half-width, half-height copy of the background source image. Every blur is computed from it,
     * which keeps blur work on a quarter of the pixels.
     */
    private Bitmap halfSizeBitmap;
    /**
     * Filtered but unblurred half-size background. When the seek bar is released, it is blurred
     * into blurredBitmap, so a background filter survives a change of blur radius.
     */
    private Bitmap blurredBitmapAlt;
    /**
     * Background bitmap shown in backImageView after a blur change, a flip or a background filter.
     */
    private Bitmap blurredBitmap;
    /**
     * Blurred half-size background made from the unfiltered halfSizeBitmap. It is shown after a
     * new photo is loaded, and it is the input for background filters.
     */
    private Bitmap blurredPreviewBitmap;
    /**
     * Source of the foreground photo. Crop and reset both decode from this uri again.
     */
    private Uri imageUri;
    private ProgressDialog progressDialog;
    LinearLayout effectsLayout;
    ArrayList<Bitmap> stickerBitmaps;
    /**
     * One tone-curve filter shared by every filter thumbnail. Each tap loads a new curve file into
     * it before applying it.
     */
    jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter gpuFilter;
    jp.co.cyberagent.android.gpuimage.GPUImage gpuImageAlt;
    /**
     * Display density, used to turn the 5 dp thumbnail margins into pixels (for example 15 px at
     * density 3).
     */
    float density;
    /**
     * Index into textStickers and textViews of the selected text. It is set when a text is added
     * or touched.
     */
    int selectedTextIndex;
    /**
     * Both heights are subtracted from raw touch Y in dispatchTouchEvent. actionBarHeight is a
     * fixed 50 dp, not read from the real action bar.
     */
    int statusBarHeight;
    int actionBarHeight;
    private ImageView natureEmojiButton;
    private ImageView specialEmojiButton;
    private TextView changeImageButton;
    private TextView blurButton;
    private TextView imageConfigButton;
    private TextView textButton;
    private TextView stickersButton;
    private TextView effectsButton;
    private TextView pipButton;
    private com.facebook.ads.AdView facebookBannerAd;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    private com.google.android.gms.ads.InterstitialAd adMobInterstitialAd;
    private int screenWidth;
    private int squareSize;
    private int screenHeight;
    private int selectedColor;
    private ImageView flowerCrownsButton;
    private ImageView tagsButton;
    private ImageView stickersStoreButton;
    private ImageView effectsForeButton;
    private ImageView effectsBackButton;
    private ImageView smileyEmojiButton;
    private ImageView objectsEmojiButton;
    private ImageView placesEmojiButton;
    private ImageView textColorButton;
    private ImageView textFontButton;
    private ImageView textTypeButton;
    private ImageView textRemoveButton;
    private ImageView textMinusButton;
    private ImageView textPlusButton;
    private ImageView flipHorizontalButton;
    private ImageView flipVerticalButton;
    private ImageView pipStoreButton;
    private ImageView imageCropButton;
    private ImageView symbolsEmojiButton;
    /**
     * Square editing surface that holds every layer. It is also the view rendered when saving or
     * sharing.
     */
    public RelativeLayout rootLayout;
    Context appContext;
    ImageView backImageView;
    ImageView pipImageView;
    PhotoView photoView;
    /**
     * Shared typeface slot. Font loading, font taps and new-text creation all write it before
     * applying it, so its value is only meaningful right after the write.
     */
    Typeface typeface;
    private int selectedFrameIndex = 0;
    AppHelper editorState = new AppHelper();
    float pipScale = 1.0f;
    String[] tagNames = new String[]{};
    String[] emojiNames = new String[]{};
    String[] symbolNames = new String[]{};
    String[] crownNames = new String[]{};
    String[] placeNames = new String[]{};
    /**
     * Number of texts added so far, checked against maxTextCount before the text input dialog
     * opens. Removing a text only hides it and doesn't lower this count.
     */
    int textCount = 0;
    int maxTextCount = 10;
    /**
     * Parallel to textStickers: entry i is the unattached TextView that is rendered into sticker
     * i. The add and delete paths keep the two lists at equal length.
     */
    ArrayList<TextView> textViews = new ArrayList<TextView>();
    float textSize = 1f;
    private Matrix transformMatrix = new Matrix();
    /**
     * Blur radius passed to BlurUtil.blur. It starts at 5; the seek bar sets it to its progress,
     * with a minimum of 1.
     */
    private int blurRadius = 5;
    private float blurScale = 1.0f;
    private int textStyle = 0;
    int gridIndex = 2;
    int[] frameSizes = new int[7];
    String[] filterNames = new String[]{};
    String[] fontNames = new String[]{};
    String[] stickerNames = new String[]{};
    String[] pipNames = new String[]{};
    Boolean filtersLoaded = false;
    Boolean flagAd = false;
    Boolean pipsLoaded = false;
    Boolean flagAf = false;
    Boolean flagAg = false;
    Boolean flagAh = false;
    Boolean flagAi = false;
    Boolean flagAj = false;
    Boolean flagAk = false;
    Boolean fontsLoaded = false;
    Boolean flagAm = false;
    Boolean flagAn = false;
    Boolean flagAo = false;
    Boolean flagAp = false;
    /**
     * Stickers in the order they were added. bringOverlaysToFront raises them in this order, so
     * later stickers end up on top.
     */
    List<StickerView> imageStickers = new ArrayList<>();
    List<StickerView> textStickers = new ArrayList<>();
    /**
     * Set to true whenever backImageView gets a blurred bitmap, and to false after a solid colour
     * or a reset replaces it.
     */
    boolean imageChanged = false;
    /**
     * Which layer a filter applies to: 1 means the foreground photo, 2 means the blurred
     * background. It is set by the two effect-layer buttons and reset to 1 when a new foreground
     * photo is picked.
     */
    int activeEffectLayer = 1;

    /**
     * Creates the Facebook interstitial, registers the activity as its listener so
     * onInterstitialDismissed can reload it, and starts the first load. onCreate calls it only for
     * non-pro users.
     */
    private void initFacebookInterstitial() {
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        facebookInterstitialAd.setAdListener(this);
        facebookInterstitialAd.loadAd();
    }

    /**
     * Lists the font files under assets/fonts off the UI thread. It then adds one "Az" sample per
     * font to fontsLayout, each drawn in its own typeface. The font button calls it once, guarded
     * by fontsLoaded.
     */
    private void loadFontOptions() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // If listing fails, fontNames keeps its previous value (an empty array at
                    // first), so onPostExecute adds no samples.
                    fontNames = getAssets().list("fonts");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Samples are added in the order the asset listing returns them.
                for (final String fontName : fontNames) {
                    final TextView textView = new TextView(PipActivity.this);
                    try {
                        // Opens and closes the font file only as a probe. A failure is logged and
                        // the sample is still created.
                        getAssets().open("fonts/" + fontName).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // set the text style when clicked
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a sample loads the typeface off the UI thread and applies it
                            // in onPostExecute. currentTextView and selectedTextIndex are read at
                            // tap time, so the change goes to whichever text is selected then.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try {
                                        // Writes the shared typeface field, which onPostExecute
                                        // then reads. Another font load finishing in between could
                                        // change it.
                                        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    // set the typeface
                                    currentTextView.setTypeface(typeface);
                                    // The sticker image is re-rendered from the text view's
                                    // current text, colour, size, fill and the new typeface. The
                                    // sticker is what gets saved, not the text view.
                                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                                }
                            }.execute();
                        }
                    });
                    try {
                        textView.setText("Az");
                        textView.setPadding(10, 0, 10, 0);
                        textView.setTextSize(24);
                        textView.setTextColor(Color.WHITE);
                        textView.setBackgroundColor(Color.TRANSPARENT);
                        // Each loop pass overwrites the shared typeface, so the last font in the
                        // list stays in the field when loading ends.
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
                        textView.setTypeface(typeface);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    fontsLayout.addView(textView);
                }
                hideProgress();
            }
        }.execute();
    }

    /**
     * Reads the platform's status_bar_height dimension. It returns 0 when the resource id isn't
     * found, which then shifts touch mapping by the full status bar height.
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
     * Clears the focusable flag on every image and text sticker. Selection code calls this first
     * and then sets the flag on the one sticker that was touched, so at most one sticker is
     * focusable.
     */
    private void disableStickerFocus() {
        for (StickerView sticker : imageStickers) {
            sticker.setFocusable(false);
        }

        for (StickerView sticker : textStickers) {
            sticker.setFocusable(false);
        }
    }

    /**
     * Frame rebuilds add the mask layout and frame overlay to rootLayout after the stickers, which
     * would cover them. This raises image stickers and then text stickers, so texts stay above
     * images.
     */
    private void bringOverlaysToFront() {
        for (StickerView sticker : imageStickers) {
            sticker.bringToFront();
        }
        for (StickerView textSticker : textStickers) {
            textSticker.bringToFront();
        }
    }

    /**
     * Check for Marshmallow Permissions
     */
    private void checkStoragePermission() {
        // only for marshmallow and newer versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Requests the permission directly when no rationale is needed; otherwise it offers to
            // open the app's settings page. Either way the method returns at once, and the save or
            // share task that called it continues without waiting for the answer.
            if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 8003 is the request code that onRequestPermissionsResult matches.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8003);
            } else {
                // refused before, send the user to the app settings
                new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                        .content(R.string.you_have_to_allow_permissions_to_save)
                        .positiveText(R.string.yes)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // NEW_TASK is needed because the settings screen is started
                                    // from appContext, the application context, rather than from
                                    // the activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);

                                    appContext.startActivity(intent);
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Add an image sticker on top of the root layout
     *
     * @param bitmap the sticker image
     */
    private void addImageSticker(Bitmap bitmap) {
        // Unfocuses the existing stickers first. The new sticker then fills rootLayout, so its
        // touch coordinates match the rootLayout-relative coordinates that dispatchTouchEvent
        // tests.
        disableStickerFocus();
        final StickerView imageSticker = new StickerView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());
        rootLayout.addView(imageSticker, params);
        imageSticker.setWaterMark(bitmap);
        imageStickers.add(imageSticker);
        // The delete callback only drops the sticker from imageStickers; contains() makes a
        // repeated callback harmless.
        imageSticker.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView is) {
                if (imageStickers.contains(is)) {
                    imageStickers.remove(is);
                }
            }
        });
    }

    /**
     * Load stickers
     *
     * @param folder     the stickers folder
     * @param fromAssets whether the folder is in the assets or in the files dir
     */
    private void loadStickerGrid(final String folder, final boolean fromAssets) {
        // Lists sticker files either from assets/stickers/<folder> or from <filesDir>/<folder>,
        // off the UI thread. It then binds them to stickersGrid through StickerAdapter and
        // replaces the grid's item-click listener.
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String[] doInBackground(Void... voids) {
                String[] resList = null;
                try {
                    Log.i("pip_activity", "stickers: " + folder);
                    if (fromAssets) {
                        resList = getAssets().list("stickers/" + folder);
                    } else {
                        // Sticker packs downloaded from the store live in a folder named after the
                        // pack directly under the app's files directory.
                        File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + folder);
                        Log.i("pip_activity", "stickers folder: " + file);
                        resList = file.list();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // File.list returns null for a missing folder, and an IOException leaves resList
                // null. Both become an empty array, so the grid is simply empty.
                return resList == null ? new String[0] : resList;
            }

            @Override
            protected void onPostExecute(final String[] resList) {
                for (int i = 0; i < resList.length; i++) {
                    Log.i("pip_activity", "res: " + resList[i]);
                }
                Log.i("pip_activity", "res count: " + resList.length);
                // The adapter receives the same folder and source flag as the click handler, so
                // thumbnails and added stickers come from the same files.
                StickerAdapter stickerAdapter = new StickerAdapter(PipActivity.this, resList, folder, fromAssets);
                stickersGrid.setAdapter(stickerAdapter);
                stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                        if (fromAssets) {
                            addImageSticker(ImageLoader.getInstance().loadImageSync("assets://stickers/" + folder + "/" + resList[index]));
                        } else {
                            addImageSticker(ImageLoader.getInstance().loadImageSync("file:///".concat(appContext.getFilesDir().getAbsolutePath().concat("/").concat(folder).concat("/").concat(resList[index]))));
                        }
                        // After a sticker is added, every panel closes and the tool buttons return
                        // to their normal colours.
                        clearTextHighlights();
                        hideAllNavs();
                        resetButtonColors();
                    }
                });
                hideProgress();
            }
        }.execute();
    }

    /**
     * Add a text sticker on top of the root layout
     *
     * @param bitmap the rendered text
     */
    private void addTextSticker(Bitmap bitmap) {
        // Mirrors addImageSticker for text. The caller then appends the source TextView to
        // textViews, and that order keeps the index of this sticker equal to the index of its
        // view.
        disableStickerFocus();
        final StickerView stickerView = new StickerView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());
        rootLayout.addView(stickerView, params);
        stickerView.setWaterMark(bitmap);
        textStickers.add(stickerView);
        stickerView.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView view) {
                if (textStickers.contains(view)) {
                    // The index is looked up before the sticker is removed; swapping the two lines
                    // would make indexOf return -1 and remove from textViews would then fail.
                    textViews.remove(textStickers.indexOf(view));
                    textStickers.remove(view);
                }

                // Once its text is deleted, the text and font panels close.
                hideView(textNavLayout);
                hideView(fontsNavLayout);
            }
        });
    }

    /**
     * Hide a view on the activity
     *
     * @param view the view to hide
     */
    public static void hideView(final View view) {
        // Fades the view to transparent over 100 ms and only then marks it INVISIBLE. Code that
        // checks getVisibility right after calling this still sees the old state. Below API 16 the
        // visibility changes at once and alpha is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate().alpha(0.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hide all navs
     */
    public static void hideAllNavs() {
        // Hides the seven tool panels. The bottom actions bar isn't among them.
        hideView(textNavLayout);
        hideView(fontsNavLayout);
        hideView(effectsNavLayout);
        hideView(imageConfigNavLayout);
        hideView(stickersNavLayout);
        hideView(pipNavLayout);
        hideView(blurBarLayout);
    }

    /**
     * Show a view on the activity
     *
     * @param view the view to show
     */
    public static void showView(final View view) {
        // Animates alpha to 1 over 100 ms and sets VISIBLE when the animation ends. Below API 16
        // it only changes visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate().alpha(1.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Helper to set the background color of the buttons
     *
     * @param view  to be colored
     * @param color to set to the view
     */
    public void setViewBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }

    /**
     * Resource id 0 removes the background. Sticker category handlers use this to clear the border
     * from every button before marking the one that was tapped.
     */
    public void clearButtonBackgrounds(ViewGroup btns) {
        for (int i = 0; i < btns.getChildCount(); i++) {
            btns.getChildAt(i).setBackgroundResource(0);
        }
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {

    }

    /*
    open color picker
     */
    void openColorPicker(boolean supportsAlpha, final int mode) {
        // Opens the colour dialog starting at the last chosen colour, or white when selectedColor
        // is 0. mode picks the target: 1 fills the background, 2 colours the text background, 3
        // colours the text, 5 draws a border around the photo. Other modes only record the colour.
        yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(this, selectedColor == 0 ? Color.WHITE : selectedColor, supportsAlpha,
                new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog colorDialog) {
                    }

                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog colorDialog, int color) {
                        // Masking with 0xFFFFFF drops alpha before formatting, so 0x80FF0000 is
                        // logged as #FF0000.
                        Log.i("color is: ", String.format("#%06X", 0xFFFFFF & color));
                        if (mode == 1) {
                            // Animates from the previous colour to the new one over 600 ms. Each
                            // frame removes the background bitmap and paints the interpolated
                            // colour, leaving selectedColor equal to the final colour once the
                            // animation ends.
                            ValueAnimator colorAnim = new ValueAnimator();
                            colorAnim.setIntValues(selectedColor, color);
                            colorAnim.setEvaluator(new ArgbEvaluator());
                            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    imageChanged = false;
                                    backImageView.setImageBitmap(null);
                                    backImageView.setBackgroundColor((Integer) animation.getAnimatedValue());
                                    selectedColor = (Integer) animation.getAnimatedValue();
                                }
                            });
                            colorAnim.setDuration(600);
                            colorAnim.start();
                        } else if (mode == 2) {
                            try {
                                // Only the text view's background changes here. Unlike mode 3, the
                                // sticker bitmap is not rendered again.
                                currentTextView.setBackgroundColor(color);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else if (mode == 3) {
                            try {
                                // The colour is set on the source text view and the selected
                                // sticker is rendered again from it, because the sticker bitmap is
                                // what is shown and saved.
                                currentTextView.setTextColor(color);
                                textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else if (mode == 5) {
                            // A transparent fill with a 10 px stroke in the chosen colour, used as
                            // photoView's background so only the border shows.
                            final GradientDrawable shape = new GradientDrawable();
                            shape.setColor(Color.TRANSPARENT);
                            shape.setStroke(10, color);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                photoView.setBackgroundDrawable(shape);
                            } else {
                                photoView.setBackground(shape);
                            }
                        }
                        // Recorded for every mode, so the next dialog opens on this colour
                        // whichever target it is for.
                        selectedColor = color;
                    }
                });
        dialog.show();
    }

    /**
     * Save the image to storage
     */
    public void saveImage(final int mode) {
        // Runs in order: the permission check, UI cleanup on the main thread, capture and scaling
        // in the background, then saving on the main thread. The mode argument isn't read.
        checkStoragePermission();
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                // Borders are removed from text views and stickers lose focus before the capture
                // starts.
                showProgress();
                clearTextHighlights();
                disableStickerFocus();
            }

            @Override
            protected Bitmap doInBackground(RelativeLayout... views) {
                // Renders rootLayout with every layer and scales it to photoSize square. For
                // example, a 1080 px layout with photoSize 2048 is enlarged to 2048 by 2048. map
                // stays null if rendering throws a NullPointerException.
                Bitmap map = null;
                try {
                    map = ImageUtils.viewToBitmap(views[0]);
                    map = Bitmap.createScaledBitmap(map, photoSize, photoSize, true);
                } catch (NullPointerException e) {
                    Log.e("pip_activity", e.getMessage());
                }
                return map;
            }

            @Override
            protected void onPostExecute(Bitmap map) {
                try {
                    // Non-pro users see an interstitial before the save result toast.
                    if (!isProPurchased) {
                        showInterstitialAd();
                    }
                    // A null return from saveBitmap counts as failure. A null bitmap from the
                    // background step ends up here or in the NullPointerException handler, and
                    // both show the failure toast.
                    if (ImageUtils.saveBitmap(getApplicationContext(), map, photoQuality, photoType) == null) {
                        Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appContext, R.string.saved_success, Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    // unable to save
                    Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }
        }.execute(rootLayout);
    }

    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Selection runs on touch-down before normal dispatch, so stickers and panels are chosen
        // even if a child view consumes the event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final Rect textNavHitRect = new Rect();
            final Rect fontNavHitRect = new Rect();
            // getHitRect gives each panel's bounds in its parent's coordinates, and the check
            // below compares them with the touch point moved 100 px down.
            textNavLayout.getHitRect(textNavHitRect);
            fontsNavLayout.getHitRect(fontNavHitRect);
            int touchX = (int) ev.getX();
            // MotionEvent coordinates here are window coordinates, while the sticker hit tests use
            // rootLayout coordinates. To map between them, the status bar, the assumed 50 dp
            // action bar and rootLayout's top (below the ad container and its top margin) are
            // subtracted from Y. X needs no shift because rootLayout starts at the left edge.
            int touchY = (int) ev.getY() - statusBarHeight - actionBarHeight - (int) rootLayout.getY();
            // A touch outside both text panels unfocuses every sticker and closes the text and
            // font panels. A text-sticker hit below can reopen the text panel.
            if (!textNavHitRect.contains(touchX, touchY + 100) && !fontNavHitRect.contains(touchX, touchY + 100)) {
                disableStickerFocus();
                hideView(textNavLayout);
                hideView(fontsNavLayout);
            }

            // A text sticker counts as hit on its content, its control handle or its delete
            // handle. Because the loop doesn't stop, the last overlapping sticker in list order
            // becomes current.
            for (int i = 0; i < textStickers.size(); i++) {
                StickerView textSticker = textStickers.get(i);

                boolean closeContains = textSticker.isOnDeletePoint(touchX, touchY);
                boolean rotateContains = textSticker.isOnControlPoint(touchX, touchY);
                boolean stickerContains = textSticker.getContentRect().contains(touchX, touchY);

                // if the sticker is selected
                if (stickerContains || rotateContains || closeContains) {
                    // only select the sticker if the sticker nav menu is not
                    // showing
                    if (stickersNavLayout.getVisibility() != View.VISIBLE) {
                        disableStickerFocus();
                        clearTextHighlights();
                        hideAllNavs();
                        showView(textNavLayout);
                        // The text view and index are taken from the same position i, which relies
                        // on textViews and textStickers staying aligned.
                        currentTextView = textViews.get(i);
                        selectedTextIndex = i;
                        textSticker.setFocusable(true);
                    }
                }
            }

            // Image stickers only get focus. currentTextView and selectedTextIndex keep pointing
            // at the last text, and the sticker panel being open blocks selection here too.
            for (StickerView imageSticker : imageStickers) {
                boolean closeContains = imageSticker.isOnDeletePoint(touchX, touchY);
                boolean rotateContains = imageSticker.isOnControlPoint(touchX, touchY);
                boolean stickerContains = imageSticker.getContentRect().contains(touchX, touchY);

                // if the sticker is selected
                if (stickerContains || rotateContains || closeContains) {
                    // only select the sticker if the sticker nav menu is not
                    // showing
                    if (stickersNavLayout.getVisibility() != View.VISIBLE) {
                        disableStickerFocus();
                        clearTextHighlights();
                        hideView(textNavLayout);
                        imageSticker.setFocusable(true);
                    }

                }
            }
        }
        // Always forwarded, so stickers still receive the touch to move, rotate or delete.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
        // load the interstitial again for the next showing
        facebookInterstitialAd.loadAd();
    }

    /**
     * Falls back to AdMob when the Facebook ad isn't loaded or its object is null. Callers only
     * use this when isProPurchased is false, which is the only case where onCreate created both ad
     * objects.
     */
    public void showInterstitialAd() {
        // try to show facebook interstitial ad
        try {
            if (!facebookInterstitialAd.isAdLoaded()) {
                // not ready, show admob interstitial instead
                showAdMobInterstitial();
            }
            facebookInterstitialAd.show();
        } catch (NullPointerException e) {
            showAdMobInterstitial();
            e.printStackTrace();
        }
    }

    /**
     * Shows the AdMob interstitial only if it has finished loading; otherwise the call does
     * nothing.
     */
    public void showAdMobInterstitial() {
        if (adMobInterstitialAd.isLoaded()) {
            adMobInterstitialAd.show();
        }
    }

    /**
     * Reads the frame list off the UI thread and adds one thumbnail per frame to pipListLayout.
     * Tapping a thumbnail rebuilds the masked photo and overlay for that frame. Entries carry
     * "assets", "frame", "mask", "thumb" and the size and position keys.
     */
    public void loadPips() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // getPipsJson runs in the background. selectedPipJson is filled only when
                    // nothing has been chosen yet, so a reload keeps the current frame.
                    pipsArray = ImageUtils.getPipsJson(appContext);
                    // The first built-in frame, pip1, is the one the editor opens with.
                    if (selectedPipJson == null) {
                        selectedPipJson = pipsArray.getJSONObject(0);
                    }
                    for (int i = 0; i < pipsArray.length(); i++) {
                        Log.i("pip_activity", "pip: " + pipsArray.getJSONObject(i).getString("frame"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Runs on the UI thread after loading. If getPipsJson failed and pipsArray is
                // still null, pipsArray.length() throws here.
                for (int i = 0; i < pipsArray.length(); i++) {
                    JSONObject pip = null;
                    try {
                        pip = pipsArray.getJSONObject(i);
                        Log.i("pip_activity", "json: " + pip.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    final ImageView frameView = new ImageView(PipActivity.this);
                    // Thumbnails are a fifth of the screen width, with 5 dp margins. For example,
                    // 1080 px gives 216 px squares with 15 px margins at density 3.
                    LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
                    int margin = (int) (5 * density);
                    frameLayoutParams.setMargins(margin, margin, margin, margin);
                    frameView.setLayoutParams(frameLayoutParams);
                    frameView.setBackgroundColor(Color.TRANSPARENT);
                    frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    try {
                        // Built-in frames ("assets" equal to "1") take their thumbnail from
                        // DrawableIds.pipThumbs at the same index i, so built-in entries must sit
                        // at the matching positions in the JSON. Store frames load their "thumb"
                        // file from filesDir.
                        if (pip.getString("assets").equals("1")) {
                            frameView.setImageResource(
                                    DrawableIds.pipThumbs[i]
                            );
                        } else {
                            frameView.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///".concat(appContext.getFilesDir().getAbsolutePath().concat("/").concat(pip.getString("thumb")))));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Copied into a final local so each click listener keeps its own entry.
                    final JSONObject finalPip = pip;

                    frameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selected jsonPip
                            selectedPipJson = finalPip;
                            // The old mask layout and overlay are removed and a new mask layout
                            // and PhotoView are created. Any zoom or pan from the previous frame
                            // is therefore dropped, and the new view starts from filteredBitmap.
                            maskFrameLayout.removeAllViews();
                            rootLayout.removeView(maskFrameLayout);
                            rootLayout.removeView(pipImageView);
                            maskFrameLayout = new MaskableFrameLayout(PipActivity.this);
                            photoView = new PhotoView(PipActivity.this);
                            photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(photoView);
                            photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            photoView.setImageBitmap(filteredBitmap);

                            // If a size or position key is missing, the later ones are not read
                            // and keep 0, so the mask layout gets zero size or sits at the origin.
                            int top = 0, left = 0;
                            float pipHeight = 0, pipWidth = 0;
                            try {
                                pipHeight = finalPip.getInt("height");
                                pipWidth = finalPip.getInt("width");
                                top = finalPip.getInt("top");
                                left = finalPip.getInt("left");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Frame values are in 800 px space. A 565 by 520 frame at left 108,
                            // top 140 becomes about 762 by 702 at (145.8, 189) when scaleFactor is
                            // 1.35.
                            pipHeight *= scaleFactor;
                            pipWidth *= scaleFactor;

                            maskFrameLayout.sourceMask = null;
                            maskFrameLayout.renderedMask = null;
                            Bitmap bitmap = null;
                            try {
                                if (finalPip.getString("assets").equals("1")) {
                                    bitmap = ImageLoader.getInstance().loadImageSync("assets://" + finalPip.getString("frame"));
                                } else {
                                    bitmap = ImageLoader.getInstance().loadImageSync("file:///".concat(appContext.getFilesDir().getAbsolutePath().concat("/").concat(finalPip.getString("frame"))));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            BitmapDrawable mask = null;
                            try {
                                if (finalPip.getString("assets").equals("1")) {
                                    mask = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("assets://" + finalPip.getString("mask")));
                                } else {
                                    mask = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("file:///".concat(appContext.getFilesDir().getAbsolutePath().concat("/").concat(finalPip.getString("mask")))));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // sourceMask and renderedMask were cleared just above so setMask
                            // starts from the new mask image rather than the old frame's cached
                            // one.
                            maskFrameLayout.setMask(mask, 5);
                            // The frame image goes on the full-size pipImageView, which is added
                            // after the mask layout so it draws over the photo.
                            pipImageView.setImageBitmap(bitmap);
                            // photoView is added before its scale, rotation and pivot are reset.
                            // The pivot is the centre of originalBitmap, so later rotation turns
                            // around the photo's middle.
                            maskFrameLayout.addView(photoView);
                            rootLayout.addView(maskFrameLayout);
                            photoView.setScaleX(1f);
                            photoView.setScaleY(1f);
                            photoView.setRotation(0);
                            photoView.setPivotX(originalBitmap.getWidth() / 2);
                            photoView.setPivotY(originalBitmap.getHeight() / 2);
                            maskFrameLayout.setX(left * scaleFactor);
                            maskFrameLayout.setY(top * scaleFactor);
                            // The mask layout must already be in rootLayout: getLayoutParams only
                            // returns params after addView has given it default ones.
                            maskFrameLayout.getLayoutParams().height = (int) pipHeight;
                            maskFrameLayout.getLayoutParams().width = (int) pipWidth;
                            // Adding the overlay last puts it above the photo but also above every
                            // sticker; the next line raises the stickers again.
                            rootLayout.addView(pipImageView);

                            maskFrameLayout.invalidate();
                            photoView.invalidate();

                            bringOverlaysToFront();
                        }

                    });

                    // Index 0 puts each new thumbnail first, so the strip ends up in reverse JSON
                    // order.
                    pipListLayout.addView(frameView, 0);
                }
            }
        }.execute();
    }

    /**
     * Load filters into layout
     */
    public void loadFilters() {
        // Lists tone-curve files under assets/filters and adds one thumbnail per file to
        // effectsLayout. A tap loads that curve into gpuFilter and applies it to the active layer
        // off the UI thread. The effects button calls this once.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // If listing fails, filterNames stays an empty array and no thumbnails are
                    // added.
                    filterNames = getAssets().list("filters");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                for (int i = 0; i < filterNames.length; i++) {
                    final ImageView filterView = new ImageView(PipActivity.this);
                    LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
                    int margin = (int) (5 * density);
                    frameLayoutParams.setMargins(margin, margin, margin, margin);
                    filterView.setLayoutParams(frameLayoutParams);
                    filterView.setBackgroundColor(Color.TRANSPARENT);
                    filterView.setScaleType(ImageView.ScaleType.CENTER);
                    // Thumbnails come from DrawableIds.filterThumbs at index i, so that array's
                    // order must match the asset listing order.
                    filterView.setImageResource(
                            DrawableIds.filterThumbs[i]
                    );
                    // The index is copied into a final local so each click reads its own file
                    // name.
                    final int filterIndex = i;
                    filterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected void onPreExecute() {
                                    showProgress();
                                }

                                @Override
                                protected Bitmap doInBackground(Void... params) {
                                    AssetManager assetManager = getAssets();
                                    InputStream stream;
                                    try {
                                        // If the curve file can't be read, gpuFilter keeps the
                                        // previous curve and that curve is applied instead.
                                        stream = assetManager.open("filters/" + filterNames[filterIndex]);
                                        gpuFilter.setFromCurveFileInputStream(stream);
                                        stream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Layer 1 filters the unfiltered originalBitmap into
                                        // filteredBitmap, which is what frame rebuilds later show.
                                        if (activeEffectLayer == 1) {
                                            gpuImage.setImage(originalBitmap);
                                            gpuImage.setFilter(gpuFilter);
                                            filteredBitmap = gpuImage.getBitmapWithFilterApplied();
                                        } else {
                                            // Layer 2 filters the blurred preview for display at
                                            // once. It also filters the unblurred half-size copy
                                            // into blurredBitmapAlt, which the blur seek bar blurs
                                            // later.
                                            gpuImage.setImage(blurredPreviewBitmap);
                                            gpuImage.setFilter(gpuFilter);
                                            blurredBitmap = gpuImage.getBitmapWithFilterApplied();
                                            gpuImage.setImage(halfSizeBitmap);
                                            gpuImage.setFilter(gpuFilter);
                                            blurredBitmapAlt = gpuImage.getBitmapWithFilterApplied();
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // On OutOfMemoryError the affected bitmaps keep their
                                        // previous values, and those are what gets returned and
                                        // shown.
                                        e.printStackTrace();
                                    }
                                    return activeEffectLayer == 1 ? filteredBitmap : blurredBitmap;
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    // The result goes to the view of the layer that was active
                                    // when the task finished, not when it started.
                                    if (activeEffectLayer == 1) {
                                        photoView.setImageBitmap(bitmap);
                                    } else {
                                        backImageView.setImageBitmap(bitmap);
                                    }
                                    photoViewAttacher.update();
                                    hideProgress();
                                }
                            }.execute();
                        }
                    });

                    effectsLayout.addView(filterView);
                }
                hideProgress();
            }
        }.execute();
    }

    /**
     * Only one dialog is held: a call made while another dialog is showing replaces the reference,
     * and hideProgress dismisses whichever one is stored.
     */
    public void showProgress() {
        // setContentView runs after show(), so the custom spinner layout replaces the dialog's
        // default content.
        progressDialog = new ProgressDialog(this, R.style.progress_dialog);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result of the crop screen (request code 1), whose "result" extra is the uri of a
        // temporary cropped file.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    // A cancelled crop with a null intent never reaches here, because resultCode
                    // is checked first. A null intent with RESULT_OK throws here and shows the
                    // toast.
                    Uri resultUri = intent.getParcelableExtra("result");
                    // The cropped image becomes the new foreground, and filteredBitmap is reset to
                    // it, so any filter is dropped.
                    originalBitmap = ImageUtils.decodeBitmap(appContext, resultUri, squareSize, squareSize, imageRotation);
                    photoView.setImageBitmap(originalBitmap);
                    filteredBitmap = originalBitmap;
                    try {
                        backImageView.setImageBitmap(blurredPreviewBitmap);
                        imageChanged = true;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    gpuImage.setImage(filteredBitmap);
                    photoViewAttacher.update();
                    imageChanged = false;
                    // delete temporary cropped file
                    File file = new File(resultUri.getPath());
                    // The cropped copy is deleted once it has been decoded into memory. imageUri
                    // still points at the uncropped source, so a reset restores the uncropped
                    // photo.
                    file.delete();
                } catch (NullPointerException e) {
                    // This already runs on the UI thread, so runOnUiThread shows the toast
                    // immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PipActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == requestPickImage) {
            // New foreground photo from the gallery. Unlike a frame change, the existing mask
            // layout object is reused and its photo view is replaced.
            if (resultCode == RESULT_OK && intent != null) {
                try {
                    imageUri = intent.getData();
                    // imageUri is replaced, so later crops and resets use the new photo. The
                    // background bitmaps are not touched and still show the earlier picture.
                    originalBitmap = ImageUtils.decodeBitmap(appContext, imageUri, squareSize, squareSize, imageRotation);
                    filteredBitmap = originalBitmap;
                    // remove all views before adding the new image
                    maskFrameLayout.removeAllViews();
                    // Both layers leave rootLayout and are added back in order below, mask layout
                    // first and overlay second, so the frame draws over the new photo.
                    rootLayout.removeView(maskFrameLayout);
                    rootLayout.removeView(pipImageView);
                    photoView = new PhotoView(PipActivity.this);
                    photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(photoView);
                    photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photoView.setImageBitmap(filteredBitmap);
                    gpuImage.setImage(filteredBitmap);

                    // reset the effects layer to original image layer
                    activeEffectLayer = 1;
                    // The effect-layer buttons are repainted to show that the foreground layer is
                    // active again.
                    setViewBackgroundColor(effectsForeButton, getResources().getColor(R.color.main_color));
                    setViewBackgroundColor(effectsBackButton, getResources().getColor(R.color.sub_color));

                    maskFrameLayout.addView(photoView);
                    rootLayout.addView(maskFrameLayout);
                    rootLayout.addView(pipImageView);

                    // Size and position come from the current selectedPipJson, so the new photo
                    // goes into whichever frame is selected.
                    int top = 0, left = 0;
                    float pipHeight = 0, pipWidth = 0;
                    try {
                        pipHeight = selectedPipJson.getInt("height");
                        pipWidth = selectedPipJson.getInt("width");
                        top = selectedPipJson.getInt("top");
                        left = selectedPipJson.getInt("left");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Converts from 800 px frame space to screen pixels, as in the frame click
                    // handler.
                    pipHeight *= scaleFactor;
                    pipWidth *= scaleFactor;

                    Log.i("pip_activity", "pip_height: " + (int) pipHeight);
                    Log.i("pip_activity", "pip_width: " + (int) pipWidth);
                    // Safe to set here because both views were added to rootLayout above, which
                    // gave them layout params.
                    maskFrameLayout.getLayoutParams().height = (int) pipHeight;
                    maskFrameLayout.getLayoutParams().width = (int) pipWidth;

                    maskFrameLayout.sourceMask = null;
                    maskFrameLayout.renderedMask = null;
                    Bitmap bitmap = null;
                    try {
                        if (selectedPipJson.getString("assets").equals("1")) {
                            bitmap = ImageLoader.getInstance().loadImageSync("assets://" + selectedPipJson.getString("frame"));
                        } else {
                            bitmap = ImageLoader.getInstance().loadImageSync("file:///".concat(appContext.getFilesDir().getAbsolutePath().concat("/").concat(selectedPipJson.getString("frame"))));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    BitmapDrawable mask = null;
                    try {
                        if (selectedPipJson.getString("assets").equals("1")) {
                            mask = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("assets://" + selectedPipJson.getString("mask")));
                        } else {
                            mask = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("file:///".concat(appContext.getFilesDir().getAbsolutePath().concat("/").concat(selectedPipJson.getString("mask")))));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Position, mask and overlay are applied after sizing. The mask and frame
                    // images are loaded again each time rather than cached.
                    maskFrameLayout.setX(left * scaleFactor);
                    maskFrameLayout.setY(top * scaleFactor);
                    maskFrameLayout.setMask(mask, 5);
                    pipImageView.setImageBitmap(bitmap);
                    photoView.setScaleX(1f);
                    photoView.setScaleY(1f);
                    photoView.setRotation(0);
                    photoView.setPivotX(originalBitmap.getWidth() / 2);
                    photoView.setPivotY(originalBitmap.getHeight() / 2);

                    // invalidate the mask layout and image view
                    maskFrameLayout.invalidate();
                    photoView.invalidate();
                    photoViewAttacher.update();

                    // The re-added layers now cover the stickers, so the stickers are raised
                    // again.
                    bringOverlaysToFront();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a null selectedPipJson or an unreadable uri, ends in
                    // the same toast.
                    Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                }

            }
        } else if (requestCode == requestPickOverlay) {
            // New background photo. The foreground and imageUri are unchanged.
            if (resultCode == RESULT_OK && intent != null) {
                try {
                    Uri imageUri = intent.getData();
                    // Decodes into locals that shadow the fields, so originalBitmap and imageUri
                    // keep describing the foreground photo.
                    Bitmap originalBitmap = ImageUtils.decodeBitmap(appContext, imageUri, squareSize, squareSize, imageRotation);
                    // Halving both sides cuts blur work to a quarter; a 1080 px square becomes 540
                    // by 540.
                    halfSizeBitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth() / 2, originalBitmap.getHeight() / 2, true);
                    // All three background bitmaps are blurred from the same half-size image with
                    // the current radius, so any background filter and earlier blur result are
                    // dropped.
                    blurredPreviewBitmap = BlurUtil.blur(appContext, halfSizeBitmap, blurRadius);
                    blurredBitmapAlt = BlurUtil.blur(appContext, halfSizeBitmap, blurRadius);
                    blurredBitmap = BlurUtil.blur(appContext, halfSizeBitmap, blurRadius);
                    try {
                        // The new background appears through the unfiltered preview blur.
                        backImageView.setImageBitmap(blurredPreviewBitmap);
                        imageChanged = true;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    photoViewAttacher.update();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == requestPipStore) {
            // A frame bought or downloaded in the store. Its entry is found by id in the
            // "pips_store_in" preference JSON.
            if (resultCode == RESULT_OK && intent != null) {
                String pipId = intent.getStringExtra("result");
                Log.i("pip_activity", "pip id: " + pipId);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // Falls back to an empty array when the preference is missing, so no entry matches
                // and the current frame is rebuilt.
                String jsonStr = pref.getString("pips_store_in", "[]");
                Log.i("pip_activity", "store_in_json: " + jsonStr);
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Compares with equals on the stored value, so the stored id must be a
                        // string equal to the returned one for the frame to be picked.
                        if (obj.get("id").equals(pipId)) {
                            selectedPipJson = obj;
                            break;
                        }
                    }

                    // Rebuilds the layers in the same steps as the frame click handler. Frame and
                    // mask are always read from filesDir, because store frames never live in
                    // assets.
                    maskFrameLayout.removeAllViews();
                    rootLayout.removeView(maskFrameLayout);
                    rootLayout.removeView(pipImageView);
                    maskFrameLayout = new MaskableFrameLayout(PipActivity.this);
                    photoView = new PhotoView(PipActivity.this);
                    photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(photoView);
                    photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photoView.setImageBitmap(filteredBitmap);

                    int top = 0, left = 0;
                    float pipHeight = 0, pipWidth = 0;
                    try {
                        pipHeight = selectedPipJson.getInt("height");
                        pipWidth = selectedPipJson.getInt("width");
                        top = selectedPipJson.getInt("top");
                        left = selectedPipJson.getInt("left");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    pipHeight *= scaleFactor;
                    pipWidth *= scaleFactor;

                    maskFrameLayout.sourceMask = null;
                    maskFrameLayout.renderedMask = null;
                    Bitmap bitmap = null;
                    try {
                        // The "frame" value is a path relative to filesDir.
                        File frameFile = new File(appContext.getFilesDir().getAbsolutePath(), selectedPipJson.getString("frame"));
                        bitmap = ImageLoader.getInstance().loadImageSync("file:///" + frameFile.getAbsolutePath());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    BitmapDrawable mask = null;
                    try {
                        File maskFile = new File(appContext.getFilesDir().getAbsolutePath(), selectedPipJson.getString("mask"));
                        mask = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("file:///" + maskFile.getAbsolutePath()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    maskFrameLayout.setMask(mask, 5);
                    pipImageView.setImageBitmap(bitmap);
                    maskFrameLayout.addView(photoView);
                    rootLayout.addView(maskFrameLayout);
                    photoView.setScaleX(1f);
                    photoView.setScaleY(1f);
                    photoView.setRotation(0);
                    photoView.setPivotX(originalBitmap.getWidth() / 2);
                    photoView.setPivotY(originalBitmap.getHeight() / 2);
                    maskFrameLayout.setX(left * scaleFactor);
                    maskFrameLayout.setY(top * scaleFactor);
                    maskFrameLayout.getLayoutParams().height = (int) pipHeight;
                    maskFrameLayout.getLayoutParams().width = (int) pipWidth;
                    rootLayout.addView(pipImageView);

                    maskFrameLayout.invalidate();
                    photoView.invalidate();

                    bringOverlaysToFront();
                    // The thumbnail strip is cleared and rebuilt so the new frame appears in it.
                    // loadPips keeps selectedPipJson because it is no longer null.
                    pipListLayout.removeAllViews();
                    loadPips();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 100 + 36) {
            // A sticker pack from the store. A category button for it is added at the front of the
            // sticker buttons row, in the same way onCreate adds saved packs.
            if (resultCode == RESULT_OK && intent != null) {
                String stickerId = intent.getStringExtra("result");
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // Packs are listed in the "stickers_store_in" preference. Each entry's "folder"
                // names a directory under filesDir.
                String jsonStr = pref.getString("stickers_store_in", "[]");
                Log.i("pip_activity", "store_in_json: " + jsonStr);
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj.get("id").equals(stickerId)) {
                            // add this to sticker buttons layout
                            ImageView stickerView = new ImageView(PipActivity.this);
                            stickerView.setPadding(10, 10, 10, 10);
                            File storeFile = new File(appContext.getFilesDir().getAbsolutePath());
                            Log.i("pip_activity", "store file: " + storeFile.getAbsolutePath());
                            // The category icon is <filesDir>/<folder>/<folder>.png, that is, an
                            // image named after the pack inside its own folder.
                            stickerView.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + storeFile.getAbsolutePath() + "/" + obj.getString("folder") + "/" + obj.getString("folder") + ".png"));
                            stickerView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        clearButtonBackgrounds(stickersButtonsLayout);
                                        v.setBackgroundResource(R.drawable.buttons_border);
                                        loadStickerGrid(obj.getString("folder"), false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Index 0 puts the new pack before the built-in category buttons.
                            stickersButtonsLayout.addView(stickerView, 0);
                            // The button is a square one seventh of the screen width, for example
                            // 154 px on a 1080 px screen. It is set after addView because only
                            // then does the view have layout params.
                            stickerView.getLayoutParams().height = screenWidth / 7;
                            stickerView.getLayoutParams().width = screenWidth / 7;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate runs in this order: views, settings, ads, layout sizes, click handlers, saved
        // sticker packs, then the asynchronous load of the start image. Handlers that use bitmaps
        // only work after that load has finished.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pip);

        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerType.APP_TRACKER);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Both heights are needed by dispatchTouchEvent to turn window coordinates into rootLayout
        // coordinates. For example, 50 dp at density 3 is 150 px.
        statusBarHeight = getStatusBarHeight();
        actionBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        // The application context outlives the activity and is used for toasts, file paths and
        // decoding.
        appContext = this.getApplicationContext();

        // initialise all views
        effectsForeButton = (ImageView) findViewById(R.id.effects_fore_btn);
        effectsBackButton = (ImageView) findViewById(R.id.effects_back_btn);
        smileyEmojiButton = (ImageView) findViewById(R.id.smiley_emoji_btn);
        symbolsEmojiButton = (ImageView) findViewById(R.id.symbols_emoji_btn);
        placesEmojiButton = (ImageView) findViewById(R.id.places_emoji_btn);
        objectsEmojiButton = (ImageView) findViewById(R.id.objects_emoji_btn);
        natureEmojiButton = (ImageView) findViewById(R.id.nature_emoji_btn);
        specialEmojiButton = (ImageView) findViewById(R.id.special_emoji_btn);
        tagsButton = (ImageView) findViewById(R.id.tags_btn);
        flowerCrownsButton = (ImageView) findViewById(R.id.flower_crowns_btn);
        effectsButton = (TextView) findViewById(R.id.effects_btn);
        flipHorizontalButton = (ImageView) findViewById(R.id.flip_h_btn);
        flipVerticalButton = (ImageView) findViewById(R.id.flip_v_btn);
        pipStoreButton = (ImageView) findViewById(R.id.pip_store_btn);
        textButton = (TextView) findViewById(R.id.text_btn);
        textColorButton = (ImageView) findViewById(R.id.text_color_btn);
        textTypeButton = (ImageView) findViewById(R.id.text_type_btn);
        textMinusButton = (ImageView) findViewById(R.id.text_minus_btn);
        textPlusButton = (ImageView) findViewById(R.id.text_plus_btn);
        textRemoveButton = (ImageView) findViewById(R.id.text_remove_btn);
        textFontButton = (ImageView) findViewById(R.id.text_font_btn);
        imageConfigButton = (TextView) findViewById(R.id.image_config_btn);
        imageCropButton = (ImageView) findViewById(R.id.image_crop_btn);
        stickersButton = (TextView) findViewById(R.id.stickers_btn);
        blurButton = (TextView) findViewById(R.id.blur_btn);
        pipButton = (TextView) findViewById(R.id.pip_btn);
        changeImageButton = (TextView) findViewById(R.id.change_image_btn);
        stickersButtonsLayout = (ViewGroup) findViewById(R.id.stickers_btns_layout);
        stickersStoreButton = (ImageView) findViewById(R.id.stickers_store_btn);
        backImageView = (ImageView) findViewById(R.id.back_v);
        blurSeekBar = (SeekBar) findViewById(R.id.blur_seek);
        effectsNavLayout = (ViewGroup) findViewById(R.id.effects_nav);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        imageConfigNavLayout = (ViewGroup) findViewById(R.id.image_config_nav);
        fontsNavLayout = (ViewGroup) findViewById(R.id.fonts_nav);
        textNavLayout = (ViewGroup) findViewById(R.id.text_nav);
        effectsLayout = (LinearLayout) findViewById(R.id.effects_layout);
        pipNavLayout = (ViewGroup) findViewById(R.id.pip_nav);
        pipListLayout = (ViewGroup) findViewById(R.id.pip_layout);
        fontsLayout = (LinearLayout) findViewById(R.id.fonts_layout);
        actionsLayout = (ViewGroup) findViewById(R.id.actions_layout);
        stickersNavLayout = (ViewGroup) findViewById(R.id.stickers_nav);
        blurBarLayout = (ViewGroup) findViewById(R.id.blur_bar);
        stickersGrid = (GridView) findViewById(R.id.stickers_grid);
        // retrieve shared preferences for photo settings
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The saved preference values are positions within resource arrays, not the values
        // themselves. Type defaults to position 0, and quality and size to position 3.
        photoType = getResources().getStringArray(R.array.photoTypeValues)[sharedPref.getInt("photo_type", 0)];
        // The array entry is parsed as an integer; a non-numeric entry would throw here and stop
        // onCreate.
        photoQuality = Integer.parseInt(getResources().getStringArray(R.array.photoQualityValues)[sharedPref.getInt("photo_quality", 3)]);
        saveOnShare = sharedPref.getBoolean("save_on_share", false);
        suggestedColor = sharedPref.getBoolean("suggested_color", false);
        photoSize = Integer.parseInt(getResources().getStringArray(R.array.photoSizeValues)[sharedPref.getInt("photo_size", 3)]);
        // Pro status comes from the same preferences. It controls every ad below, the
        // interstitials on save, share and exit, and the top margin of rootLayout.
        isProPurchased = sharedPref.getBoolean("isProPurchased", false);

        // Screen size in pixels. The width sets the editing square, thumbnail sizes and
        // scaleFactor; the height sets the sticker panel's height.
        Point size = ImageUtils.getScreenSize(getWindowManager().getDefaultDisplay());
        screenWidth = size.x;
        screenHeight = size.y;
        density = appContext.getResources().getDisplayMetrics().density;
        Log.i("pip_activity", "density: " + density);
        stickerBitmaps = new ArrayList<>();

        // Created before any filter is chosen, because loadFilters loads curves into this one
        // shared instance.
        gpuFilter = new jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter();
        gpuImageAlt = new jp.co.cyberagent.android.gpuimage.GPUImage(this);
        // container for the banner ads
        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        // Ads are only set up for non-pro users, so both interstitial fields stay null for pro
        // users.
        if (!isProPurchased) {
            // initialise facebook interstitial
            initFacebookInterstitial();
            //begin facebook banner request
            com.facebook.ads.AdView bannerAd = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            // Kept in a field so onDestroy can destroy it.
            facebookBannerAd = bannerAd;
            adLayout.addView(bannerAd);
            bannerAd.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                    // facebook banner failed, fall back to an admob banner
                    AdView adView = new AdView(PipActivity.this);
                    adView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                    adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    // An AdMob smart banner goes into the same container when the Facebook banner
                    // fails.
                    adLayout.addView(adView);

                    // Create an ad request.
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();

                    // Load the ad.
                    try {
                        adView.loadAd(adRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ad) {

                }
            });
            try {
                // A failure thrown by the load call is ignored, and the layout simply stays
                // without a banner.
                bannerAd.loadAd();
            } catch (Exception e) {

            }

            //begin admob interstitial request
            adMobInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            adMobInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");

            adRequest = new AdRequest.Builder()
                    .build();
            adMobInterstitialAd.loadAd(adRequest);

            // Reloads after every failure and after every close, so an ad is usually ready the
            // next time showAdMobInterstitial is called.
            adMobInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adRequest = new AdRequest.Builder().build();
                    adMobInterstitialAd.loadAd(adRequest);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                    adRequest = new AdRequest.Builder().build();
                    adMobInterstitialAd.loadAd(adRequest);
                }
            });
        }

        // the editing area is a square as wide as the screen
        squareSize = screenWidth;

        // The editing square is as wide as the screen and placed below the ad container.
        // scaleFactor, set just below, maps 800 px frame data onto it; on a 1080 px screen that is
        // 1.35.
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(squareSize, squareSize);
        rootLayoutParams.addRule(RelativeLayout.BELOW, adLayout.getId());
        if (isProPurchased) {
            // Pro users get a top margin of 50 raw pixels in place of the ad space. This margin
            // feeds into rootLayout.getY(), which dispatchTouchEvent subtracts.
            rootLayoutParams.setMargins(0, 50, 0, 0);
        }
        rootLayout.setLayoutParams(rootLayoutParams);
        // fixed height on sticker layout
        stickersNavLayout.getLayoutParams().height = screenHeight / 3;
        // frame coordinates are given for an 800 px square
        scaleFactor = squareSize / 800f;

        // begin onClick handlers for activity
        stickersStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store returns the chosen pack id in the "result" extra, handled under
                // request code 100 + 36.
                Intent intent = new Intent(PipActivity.this, StoreActivity.class);
                intent.putExtra("store_type", "stickers");
                startActivityForResult(intent, 100 + 36);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTextHighlights();
                resetButtonColors();
                // Each main tool button first clears the other highlights, marks itself with
                // sub_color, and shows its own panel alone.
                setViewBackgroundColor(blurButton, getResources().getColor(R.color.sub_color));
                hideAllNavs();
                showView(blurBarLayout);
            }
        });

        effectsForeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active layer button gets main_color and the other gets sub_color. Layer 1
                // sends the next filter to the foreground photo.
                int mainColor = getResources().getColor(R.color.main_color);
                setViewBackgroundColor(effectsForeButton, mainColor);
                int subColor = getResources().getColor(R.color.sub_color);
                setViewBackgroundColor(effectsBackButton, subColor);
                // Also resets gpuImage's input. Each filter tap sets its own input again anyway.
                activeEffectLayer = 1;
                gpuImage.setImage(originalBitmap);
            }
        });

        effectsBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int subColor = getResources().getColor(R.color.sub_color);
                setViewBackgroundColor(effectsForeButton, subColor);
                int mainColor = getResources().getColor(R.color.main_color);
                setViewBackgroundColor(effectsBackButton, mainColor);

                // Layer 2 sends filters to the blurred background.
                activeEffectLayer = 2;
                gpuImage.setImage(blurredPreviewBitmap);
            }
        });


        stickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the sticker panel starts on the "emoji/special" category, with its
                // button marked.
                hideAllNavs();
                // set the selected emoji button
                clearButtonBackgrounds(stickersButtonsLayout);
                // The category buttons below all repeat the same steps with a different asset
                // folder.
                specialEmojiButton.setBackgroundResource(R.drawable.buttons_border);
                loadStickerGrid("emoji/special", true);
                showView(stickersNavLayout);
            }
        });

        tagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllNavs();
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNavLayout);
                loadStickerGrid("tags", true);
            }
        });

        flowerCrownsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllNavs();
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNavLayout);
                loadStickerGrid("crowns", true);
            }
        });

        smileyEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllNavs();
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNavLayout);
                loadStickerGrid("emoji/smiley", true);
            }
        });

        natureEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllNavs();
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNavLayout);
                loadStickerGrid("emoji/nature", true);
            }
        });

        specialEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                hideAllNavs();
                showView(stickersNavLayout);
                loadStickerGrid("emoji/special", true);
            }
        });

        symbolsEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                hideAllNavs();
                showView(stickersNavLayout);
                loadStickerGrid("emoji/symbols", true);
            }
        });

        placesEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                hideAllNavs();
                showView(stickersNavLayout);
                loadStickerGrid("emoji/places", true);
            }
        });

        objectsEmojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAllNavs();
                clearButtonBackgrounds(stickersButtonsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNavLayout);
                loadStickerGrid("emoji/objects", true);
            }
        });

        imageCropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start the crop helper
                Intent intent = new Intent(PipActivity.this, CropActivity.class);
                // The crop screen gets the original source uri, so every crop starts from the full
                // photo rather than from an earlier crop.
                intent.putExtra("image_uri", imageUri);
                startActivityForResult(intent, 1);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        pipStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store returns the frame id, handled by the requestPipStore branch of
                // onActivityResult.
                Intent intent = new Intent(PipActivity.this, StoreActivity.class);
                intent.putExtra("store_type", "pips");
                startActivityForResult(intent, requestPipStore);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                com.afollestad.materialdialogs.MaterialDialog.Builder changeImageDialogBuilder =
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(PipActivity.this)
                                .title(R.string.change_image)
                                .items(R.array.changeImage)
                                .itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View v,
                                                  int which, CharSequence text) {
                                        // The first dialog item replaces the foreground photo and
                                        // the second replaces the blurred background.
                                        if (which == 0) {
                                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(intent, requestPickImage);
                                        } else if (which == 1) {
                                            // Uses the same gallery picker; the request code alone
                                            // decides which layer the picked image goes to.
                                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            startActivityForResult(intent, requestPickOverlay);
                                        }
                                    }
                                }).negativeText(R.string.cancel);
                changeImageDialogBuilder.show();
            }
        });


        effectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTextHighlights();
                resetButtonColors();
                setViewBackgroundColor(effectsButton, getResources().getColor(R.color.sub_color));
                hideAllNavs();
                try {
                    // Filter thumbnails are built only once. Later taps just show the panel again.
                    if (!filtersLoaded) {
                        loadFilters();
                        filtersLoaded = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                showView(effectsNavLayout);
            }
        });

        imageConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    clearTextHighlights();
                    resetButtonColors();
                    setViewBackgroundColor(imageConfigButton, getResources().getColor(R.color.sub_color));
                    hideAllNavs();
                    showView(imageConfigNavLayout);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });

        // load user stickers from store
        String jsonStr = sharedPref.getString("stickers_store_in", "[]");
        // Rebuilds a category button for every pack saved from earlier store visits. Malformed
        // JSON stops at the first bad entry, and the buttons added before it stay.
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject obj = jsonArray.getJSONObject(i);
                ImageView stickerView = new ImageView(PipActivity.this);
                stickerView.setPadding(10, 10, 10, 10);
                File storeFile = new File(appContext.getFilesDir().getAbsolutePath());
                Log.i("pip_activity", "store file: " + storeFile.getAbsolutePath());
                // The icon is read from <filesDir>/<folder>/<folder>.png, the same layout used by
                // the store result branch.
                stickerView.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + storeFile.getAbsolutePath() + "/" + obj.getString("folder") + "/" + obj.getString("folder") + ".png"));
                stickerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            clearButtonBackgrounds(stickersButtonsLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            loadStickerGrid(obj.getString("folder"), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                // Each pack is inserted at index 0, so the last entry in the JSON ends up
                // leftmost.
                stickersButtonsLayout.addView(stickerView, 0);
                stickerView.getLayoutParams().height = screenWidth / 7;
                stickerView.getLayoutParams().width = screenWidth / 7;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The row's height matches the one-seventh-width square buttons.
        stickersButtonsLayout.getLayoutParams().height = screenWidth / 7;

        // set seekbar listener for blur
        SeekBar seekBar = (SeekBar) findViewById(R.id.blur_seek);
        // The same seek bar as blurSeekBar, found again by id. Only releasing the bar does any
        // blur work.
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // begin the bluring operation
                try {
                    // Blurs the filtered half-size copy into the displayed background, so a
                    // background filter is kept. The preview is rebuilt from the unfiltered copy,
                    // which is used as input for later background filters.
                    blurredBitmap = BlurUtil.blur(appContext, blurredBitmapAlt, blurRadius);
                    blurredPreviewBitmap = BlurUtil.blur(appContext, halfSizeBitmap, blurRadius);
                    backImageView.setImageBitmap(blurredBitmap);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, R.string.cant_get_image, Toast.LENGTH_SHORT).show();
                }
                imageChanged = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Progress 0 and 1 both become radius 1, so the blur radius never reaches 0. For
            // example, dragging to 12 and releasing blurs with radius 12.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // minimum value is 1 for progress
                progress = progress <= 1 ? 1 : progress;
                blurRadius = progress; // applied when tracking stops
            }
        });

        // Vertical flip (mode 1) of filteredBitmap, originalBitmap, halfSizeBitmap, blurredBitmap
        // and blurredBitmapAlt together, so later filters and blurs start from flipped images. A
        // null bitmap ends the handler part-way through.
        flipVerticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each flip returns a new bitmap that replaces the field; the photo view and
                    // the background are then refreshed from the new bitmaps.
                    filteredBitmap = BitmapTransform.flip(filteredBitmap, 1);
                    photoView.setImageBitmap(filteredBitmap);
                    blurredBitmap = BitmapTransform.flip(blurredBitmap, 1);
                    halfSizeBitmap = BitmapTransform.flip(halfSizeBitmap, 1);
                    originalBitmap = BitmapTransform.flip(originalBitmap, 1);
                    blurredBitmapAlt = BitmapTransform.flip(blurredBitmapAlt, 1);
                    backImageView.setImageBitmap(blurredBitmap);
                    photoViewAttacher.update();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same as the vertical flip, with mode 2 for horizontal.
        flipHorizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    filteredBitmap = BitmapTransform.flip(filteredBitmap, 2);
                    photoView.setImageBitmap(filteredBitmap);
                    blurredBitmap = BitmapTransform.flip(blurredBitmap, 2);
                    blurredBitmapAlt = BitmapTransform.flip(blurredBitmapAlt, 2);
                    halfSizeBitmap = BitmapTransform.flip(halfSizeBitmap, 2);
                    originalBitmap = BitmapTransform.flip(originalBitmap, 2);
                    backImageView.setImageBitmap(blurredBitmap);
                    photoViewAttacher.update();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // maximum 10 text fields
                try {
                    // No dialog opens once ten texts have been added, including hidden ones.
                    if (textCount < maxTextCount) {
                        com.afollestad.materialdialogs.MaterialDialog.Builder dialogBuilder =
                                new com.afollestad.materialdialogs.MaterialDialog.Builder(PipActivity.this)
                                        .content(R.string.enter_your_text)
                                        .positiveText(R.string.ok)
                                        .negativeText(R.string.cancel)
                                        .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        dialogBuilder
                                .input(R.string.enter_text, R.string.empty, false, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                        String myString = input.toString();
                                        // Matching the empty pattern means the whole input is
                                        // empty. Whitespace-only input is still accepted.
                                        if (myString.matches("")) {
                                            Toast.makeText(PipActivity.this,
                                                    R.string.text_empty, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Highlights the text button and opens the text and
                                            // font panels for the new text.
                                            resetButtonColors();
                                            setViewBackgroundColor(textButton, getResources().getColor(R.color.sub_color));
                                            clearTextHighlights();
                                            hideAllNavs();
                                            showView(fontsNavLayout);
                                            showView(textNavLayout);
                                            // creates a new image text view
                                            final TextView tv = new TextView(PipActivity.this);
                                            // The TextView is never added to a layout. It only
                                            // holds text, colour, size and typeface, and
                                            // ImageUtils.textToBitmap renders it into the sticker.
                                            tv.setText(myString);
                                            tv.setSingleLine(true);
                                            tv.setIncludeFontPadding(false);
                                            // textSize starts at 1, so a new text is 33 sp. The
                                            // plus and minus buttons change it later in pixel
                                            // units.
                                            tv.setTextSize(textSize + 32);
                                            tv.setTextColor(Color.WHITE);
                                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            params.topMargin = -5;
                                            tv.setLayoutParams(params);

                                            // New texts always start in the Tahoma font from the
                                            // assets root, whichever font was chosen last.
                                            typeface = Typeface.createFromAsset(getAssets(), "Tahoma.ttf");
                                            tv.setTypeface(typeface);
                                            // The sticker is rendered before the border background
                                            // is set, so the border does not appear in the sticker
                                            // image.
                                            addTextSticker(ImageUtils.textToBitmap(tv));
                                            // The border marks the text view as selected;
                                            // clearTextHighlights removes it.
                                            tv.setBackgroundResource(R.drawable.text_border);
                                            currentTextView = tv;
                                            // The new sticker is the last one in textStickers, and
                                            // textViews gets its view two lines later, so both
                                            // lists share this index.
                                            selectedTextIndex = textStickers.size() - 1;
                                            textCount++;
                                            textViews.add(tv);
                                        }
                                    }
                                }).callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                        }).show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });


        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTextHighlights();
                resetButtonColors();
                setViewBackgroundColor(pipButton, getResources().getColor(R.color.sub_color));
                hideAllNavs();
                // load the frames only once
                if (!pipsLoaded) {
                    // onCreate's start-up task has normally already loaded the frames and set
                    // pipsLoaded, so this button usually only shows the panel again.
                    loadPips();
                    pipsLoaded = true;
                }
                showView(pipNavLayout);

            }
        });

        textFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonColors();
                setViewBackgroundColor(textButton, getResources().getColor(R.color.sub_color));
                setViewBackgroundColor(textFontButton, getResources().getColor(R.color.sub_color));
                // The font samples are built on the first tap only.
                if (!fontsLoaded) {
                    loadFontOptions();
                    fontsLoaded = true;
                }
                showView(fontsNavLayout);
            }
        });


        textColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    hideView(fontsNavLayout);
                    // Mode 3 sets the text colour and renders the sticker again; passing true lets
                    // the dialog pick alpha too.
                    openColorPicker(true, 3);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });


        textTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                try {
                    hideView(fontsNavLayout);
                    resetButtonColors();
                    setViewBackgroundColor(textButton, getResources().getColor(R.color.sub_color));

                    // Prefills the dialog with the selected text. Without a selected text,
                    // currentTextView is null and the handler only logs the exception.
                    String myString = currentTextView.getText().toString();
                    com.afollestad.materialdialogs.MaterialDialog.Builder textDialogBuilder =
                            new com.afollestad.materialdialogs.MaterialDialog.Builder(PipActivity.this)
                                    .content(R.string.enter_your_text)
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    textDialogBuilder
                            .input("", myString, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                    // Unlike adding a text, an empty result is accepted here, and
                                    // the sticker is rendered again from the changed text.
                                    currentTextView.setText(input.toString());
                                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                                }
                            }).callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                    }).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });

        textPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getTextSize returns pixels, so the new size is applied in COMPLEX_UNIT_PX:
                    // each tap adds 3 px, and the sticker bitmap is rendered again at that size.
                    savedTextSize = currentTextView.getTextSize();
                    Float newTextSize = savedTextSize + 3;
                    currentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Mirrors the plus button, subtracting 3 px each time. For example, 99 px
                    // becomes 96 px, and no lower limit is checked here.
                    savedTextSize = currentTextView.getTextSize();
                    Float newTextSize = savedTextSize - 3;
                    currentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                    textStickers.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentTextView));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hides the text view and its sticker. Both stay in their lists, so indexes
                    // and textCount are unchanged.
                    currentTextView.setVisibility(View.GONE);
                    textStickers.get(selectedTextIndex).setVisibility(View.GONE);
                    hideAllNavs();
                    resetButtonColors();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // initialise our gpu image
        gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(this);

        // get the image uri that will be used as the initial image of the editor
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    //primary image
                    Bundle extras = getIntent().getExtras();

                    // Runs off the UI thread. A missing extras bundle or an unreadable uri throws
                    // here and goes to the catch below.
                    imageUri = extras.getParcelable("image_uri");
                    // The photo is decoded to fit the squareSize square. The same half-size blur
                    // chain is built from it, so the start photo is also the start background.
                    originalBitmap = ImageUtils.decodeBitmap(appContext, imageUri, squareSize, squareSize, imageRotation);
                    filteredBitmap = originalBitmap;
                    // Halving both sides, for example 1080 to 540, makes the three blurs below
                    // cheaper.
                    halfSizeBitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth() / 2, originalBitmap.getHeight() / 2, true);
                    blurredPreviewBitmap = BlurUtil.blur(appContext, halfSizeBitmap, blurRadius);

                    blurredBitmap = BlurUtil.blur(appContext, halfSizeBitmap, blurRadius);
                    blurredBitmapAlt = BlurUtil.blur(appContext, halfSizeBitmap, blurRadius);
                } catch (final Exception e) {
                    e.printStackTrace();
                    // force finish
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PipActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        }
                    });
                    // finish() only ends the activity later; onPostExecute still runs after this.
                    finish();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Creates the first mask layout, photo view and overlay on the UI thread, because
                // views can't be built in doInBackground.
                thumbLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5,
                        screenWidth / 5);
                // This object is replaced on every frame change and reused when a new foreground
                // photo is picked.
                maskFrameLayout = new MaskableFrameLayout(PipActivity.this);

                // overlay photo view
                photoView = new PhotoView(PipActivity.this);
                pipImageView = new ImageView(PipActivity.this);
                // The overlay fills rootLayout so the frame image lines up with the 800 px
                // coordinate space.
                RelativeLayout.LayoutParams pipImageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                pipImageView.setLayoutParams(pipImageViewParams);


                photoViewAttacher = new uk.co.senab.photoview.PhotoViewAttacher(photoView);
                photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoView.setImageBitmap(originalBitmap);

                maskFrameLayout.sourceMask = null;
                maskFrameLayout.renderedMask = null;

                // The start-up frame is taken directly from assets rather than from
                // selectedPipJson, which loadPips fills later.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync("assets://pip/pip1.png");
                BitmapDrawable mask = new BitmapDrawable(getResources(), ImageLoader.getInstance().loadImageSync("assets://pip/pip1_mask.png"));
                // The cached masks were cleared just above so this first mask is built fresh.
                maskFrameLayout.setMask(mask, 5);
                pipImageView.setImageBitmap(bitmap);
                gpuImage.setImage(originalBitmap);
                maskFrameLayout.addView(photoView);
                rootLayout.addView(maskFrameLayout);
                photoView.setScaleX(1f);
                photoView.setScaleY(1f);
                photoView.setRotation(0);

                // Fixed start-up frame size and position in 800 px space: 565 by 520 at (108,
                // 140). With scaleFactor 1.35 that is 762 by 702 px at (145.8, 189).
                int pipHeight = (int) (520 * scaleFactor);
                int pipWidth = (int) (565 * scaleFactor);

                maskFrameLayout.getLayoutParams().height = pipHeight;
                maskFrameLayout.getLayoutParams().width = pipWidth;

                // Set after the mask layout was added to rootLayout, as in the other rebuild
                // paths.
                maskFrameLayout.setX(108 * scaleFactor);
                maskFrameLayout.setY(140 * scaleFactor);
                maskFrameLayout.invalidate();
                photoView.invalidate();
                // The overlay goes in last so the frame covers the edges of the masked photo.
                rootLayout.addView(pipImageView);

                try {
                    backImageView.setImageBitmap(blurredPreviewBitmap);
                    imageChanged = true;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // The frame list is loaded right away, pipsLoaded is set so the frame button won't
                // load it again, and the frame panel opens with its button marked.
                loadPips();
                pipsLoaded = true;
                showView(pipNavLayout);
                setViewBackgroundColor(pipButton, getResources().getColor(R.color.sub_color));
                hideProgress();
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dash, menu);
        // Returning true shows the menu, which holds the save, share and reset items used in
        // onOptionsItemSelected.
        return true;
    }

    /**
     * On destroy free all instance resources
     */
    @Override
    public void onDestroy() {
        // Both ad fields are null for pro users, hence the checks.
        if (facebookBannerAd != null) {
            facebookBannerAd.destroy();
        }

        if (facebookInterstitialAd != null) {
            facebookInterstitialAd.destroy();
        }

        // Dismisses a progress dialog still showing so it does not outlive the activity's window.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // Only the first back-key event is handled here; key repeats go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // If any tool panel is open, back closes all panels and clears selection; otherwise it
            // asks before closing the activity.
            if (effectsNavLayout.getVisibility() == View.VISIBLE || textNavLayout.getVisibility() == View.VISIBLE
                    || fontsNavLayout.getVisibility() == View.VISIBLE || imageConfigNavLayout.getVisibility() == View.VISIBLE
                    || pipNavLayout.getVisibility() == View.VISIBLE || stickersNavLayout.getVisibility() == View.VISIBLE || blurBarLayout.getVisibility() == View.VISIBLE) {
                hideAllNavs();
                disableStickerFocus();
                resetButtonColors();
                clearTextHighlights();
                // false is returned after closing panels and true after opening the exit dialog,
                // which handleBackPress matches.
                consumed = false;
            } else {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                        .content(R.string.confirm_close_body)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog,
                                          com.afollestad.materialdialogs.DialogAction which) {
                                if (!isProPurchased) {
                                    showInterstitialAd();
                                }
                                finish();
                            }
                        })
                        .show();
                // Stickers lose focus while the exit dialog is showing.
                disableStickerFocus();
                consumed = true;
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        // The toolbar's up arrow behaves like the back key. The switch below still runs for it,
        // and its default branch passes the item to the superclass.
        if (item.getItemId() == android.R.id.home) {
            handleBackPress();
        }

        // Each action reads the current state of rootLayout when tapped.
        switch (item.getItemId()) {
            case R.id.share_on_instagram_btn:
                shareToInstagram();
                break;
            case R.id.save_image_btn:
                saveImage(0);
                break;
            case R.id.share_other_btn:
                shareToOthers();
                break;
            case R.id.reset_image_btn:
                // resetImage declares IOException, so a failed decode shows a toast instead of
                // crashing.
                try {
                    resetImage();
                } catch (IOException e) {
                    Toast.makeText(appContext, R.string.cant_get_image, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    /*
    On Request Permissions Result
    */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the 8003 request from checkStoragePermission is handled; a grant does nothing
        // extra, because the save or share has already run.
        switch (requestCode) {
            case 8003: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                } else {
                    // permission denied
                    Toast.makeText(this, "You need to give storage permissions to save your photos", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting activity to Google Analytics
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop activity from Google Analytics
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /*
     * Hide the spinner on the view
     */
    public void hideProgress() {
        // Safe to call when no dialog is showing. Clearing the field makes a second call do
        // nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Same logic as the back-key branch of onKeyDown, for the toolbar up arrow. Returns false when
     * it closed panels and true when it opened the exit dialog.
     */
    public Boolean handleBackPress() {
        if (effectsNavLayout.getVisibility() == View.VISIBLE || textNavLayout.getVisibility() == View.VISIBLE
                || fontsNavLayout.getVisibility() == View.VISIBLE || imageConfigNavLayout.getVisibility() == View.VISIBLE
                || pipNavLayout.getVisibility() == View.VISIBLE || stickersNavLayout.getVisibility() == View.VISIBLE || blurBarLayout.getVisibility() == View.VISIBLE) {
            hideAllNavs();
            resetButtonColors();
            clearTextHighlights();
            disableStickerFocus();
            return false;
        } else {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .content(R.string.confirm_close_body)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog,
                                      com.afollestad.materialdialogs.DialogAction which) {
                            if (!isProPurchased) {
                                showInterstitialAd();
                            }
                            finish();
                        }
                    })
                    .show();
            clearTextHighlights();
            disableStickerFocus();
            return true;
        }
    }

    /**
     * Removes the selection border from every text view. Sticker bitmaps were rendered without the
     * border, so this affects only the source views.
     */
    public void clearTextHighlights() {
        try {
            for (TextView txtView : textViews) {
                txtView.setBackgroundResource(0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts the default state drawables back on the main tool buttons and on the listed emoji
     * category buttons, undoing highlights set with setViewBackgroundColor.
     */
    public void resetButtonColors() {
        // reset colors!
        effectsButton.setBackgroundResource(R.drawable.button_change_color);
        flipHorizontalButton.setBackgroundResource(R.drawable.sub_button_change_color);
        flipVerticalButton.setBackgroundResource(R.drawable.sub_button_change_color);
        imageCropButton.setBackgroundResource(R.drawable.sub_button_change_color);
        textColorButton.setBackgroundResource(R.drawable.button_change_color);
        textTypeButton.setBackgroundResource(R.drawable.button_change_color);
        textMinusButton.setBackgroundResource(R.drawable.button_change_color);
        textPlusButton.setBackgroundResource(R.drawable.button_change_color);
        textRemoveButton.setBackgroundResource(R.drawable.button_change_color);
        imageConfigButton.setBackgroundResource(R.drawable.button_change_color);
        textButton.setBackgroundResource(R.drawable.button_change_color);
        stickersButton.setBackgroundResource(R.drawable.button_change_color);
        pipButton.setBackgroundResource(R.drawable.button_change_color);
        smileyEmojiButton.setBackgroundResource(R.drawable.sub_button_change_color);
        symbolsEmojiButton.setBackgroundResource(R.drawable.sub_button_change_color);
        placesEmojiButton.setBackgroundResource(R.drawable.sub_button_change_color);
        natureEmojiButton.setBackgroundResource(R.drawable.sub_button_change_color);
        objectsEmojiButton.setBackgroundResource(R.drawable.sub_button_change_color);
        blurButton.setBackgroundResource(R.drawable.button_change_color);
    }

    /**
     * Save the image first then share it to instagram.
     */
    public void shareToInstagram() {
        // Follows the same capture steps as saveImage, but saves through saveBitmapForShare and
        // then opens a share chooser with the "#squarenocrop" text and a true flag.
        checkStoragePermission();
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                showProgress();
                clearTextHighlights();
                disableStickerFocus();
            }

            @Override
            protected Bitmap doInBackground(RelativeLayout... views) {
                Bitmap map = null;
                try {
                    // The same capture at photoSize square as saveImage, done in the background.
                    map = ImageUtils.viewToBitmap(views[0]);
                    map = Bitmap.createScaledBitmap(map, photoSize, photoSize, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return map;
            }

            @Override
            protected void onPostExecute(Bitmap map) {
                try {
                    if (!isProPurchased) {
                        showInterstitialAd();
                    }
                    // saveOnShare is passed through, so the preference decides how
                    // saveBitmapForShare keeps the file; a null path counts as failure.
                    String toSave = ImageUtils.saveBitmapForShare(getApplicationContext(), map, photoQuality, saveOnShare, photoType);
                    if (toSave == null) {
                        Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        // The chooser lets the user pick the target app; the intent carries the
                        // saved file path and the caption text.
                        Intent intent = ImageUtils.createShareIntent("image/*", toSave, "#squarenocrop", true);
                        startActivity(Intent.createChooser(intent, "Share to"));
                    }
                } catch (NullPointerException e) {
                    // unable to save
                    Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }
        }.execute(rootLayout);
    }


    /**
     * Method to share to anywhere that supports image type [apps + email]
     */
    public void shareToOthers() {
        // Identical to shareToInstagram except that the share intent gets empty text and a false
        // flag.
        checkStoragePermission();
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                showProgress();
                clearTextHighlights();
                disableStickerFocus();
            }

            @Override
            protected Bitmap doInBackground(RelativeLayout... views) {
                Bitmap map = null;
                try {
                    map = ImageUtils.viewToBitmap(views[0]);
                    map = Bitmap.createScaledBitmap(map, photoSize, photoSize, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return map;
            }

            @Override
            protected void onPostExecute(Bitmap map) {
                try {
                    if (!isProPurchased) {
                        showInterstitialAd();
                    }
                    String toSave = ImageUtils.saveBitmapForShare(getApplicationContext(), map, photoQuality, saveOnShare, photoType);
                    if (toSave == null) {
                        Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        // Empty text and false are passed, unlike the Instagram share.
                        Intent intent = ImageUtils.createShareIntent("image/*", toSave, "", false);
                        startActivity(Intent.createChooser(intent, "Share to"));
                    }
                } catch (NullPointerException e) {
                    // unable to save
                    Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }
        }.execute(rootLayout);
    }


    /**
     * Reloads the image from its uri and resets the filtered bitmap to it
     *
     * @throws IOException if the image can't be read
     */
    public void resetImage() throws IOException {
        // Decodes the foreground again from imageUri, so crops and filters are dropped. The
        // background, the frame and the stickers are left as they are.
        originalBitmap = ImageUtils.decodeBitmap(appContext, imageUri, squareSize, squareSize, imageRotation);
        photoView.setImageBitmap(originalBitmap);
        // The unfiltered photo becomes the filter base again, and gpuImage gets it as its input.
        filteredBitmap = originalBitmap;
        gpuImage.setImage(filteredBitmap);
        photoViewAttacher.update();
        // Cleared together with the foreground reset, matching the crop path.
        imageChanged = false;
    }
}
