/*
 * Runs a one-photo editor. The photo is decoded, fitted so its long side matches the screen width,
 * centred in a square container and layered over a backdrop that starts out as a blurred copy.
 * Buttons wired in onCreate open bottom panels through the static showView, hideView and
 * hideAllNavs helpers. Several panels are filled by AsyncTasks the first time they open, each
 * guarded by a *Loaded flag. Edits pass through shared fields: currentBitmap is the working image,
 * scaledBitmap feeds the blur, originalBitmap drives layout and resets, and text styles live in
 * TextViews rendered into stickers at the same list index. Saving and sharing draw the whole
 * container into one bitmap and hand it to ImageUtils.
 */
package net.zalsano.squarenocrop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.zalsano.squarenocrop.drawing.Brush;
import net.zalsano.squarenocrop.drawing.BrushLoader;
import net.zalsano.squarenocrop.drawing.PaintView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor screen for one image. The image sits in a square rootLayout below the ad area, with
 * overlayView as the backdrop layer for blur, colors and patterns. Panels hold effects, stickers,
 * text, borders, masks, leaks and painting. Implements com.facebook.ads.InterstitialAdListener, so it receives
 * facebookInterstitial's callbacks.
 */
public class DashActivity extends android.support.v7.app.AppCompatActivity implements com.facebook.ads.InterstitialAdListener {
    AppHelper appHelper = new AppHelper();
    float zoomLevel = 1.0f;
    /**
     * Number of text stickers created. The text button refuses new text once this reaches
     * maxTextCount. clearTextHighlights loops from 0 up to it, and the text sticker delete
     * callback lowers it by one.
     */
    int textCount = 0;
    int maxTextCount = 10;
    /**
     * One TextView per text sticker, in the same order as stickerViews. They are never added to a
     * layout in this class. Each holds the text's style (typeface, size, colors, fill), and
     * ImageUtils.textToBitmap renders it into the sticker at the same index whenever that style
     * changes.
     */
    ArrayList<TextView> textViews = new ArrayList<TextView>();
    /**
     * Shared scratch slot for the last typeface created. The font samples, each font tap and each
     * new text all overwrite it, so read it only right after the line that sets it.
     */
    Typeface typeface;
    /**
     * New text is sized baseTextSize + 32 in sp, so 33 sp with this starting value of 1.
     */
    float baseTextSize = 1;
    /**
     * Holds the active text's size in pixels, as read by the plus and minus buttons just before
     * they change it by 3.
     */
    Float textSizeValue;
    /**
     * Passed as the orientation argument to every ImageUtils.decodeBitmap call: the first load,
     * the crop result and reset.
     */
    int orientation;
    /**
     * Matrix given to imageView. The first load, the crop result and reset each call postScale and
     * postTranslate on it. Those calls compose with whatever the matrix already holds; they do not
     * start from identity.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * The next fields copy saved preferences and are read once in onCreate. photoType and
     * photoQuality go to ImageUtils when writing files. photoSize is the edge length a square-mode
     * render is resized to, and saveOnShare picks the share path's save behaviour.
     */
    String photoType;
    int photoQuality;
    boolean saveOnShare;
    boolean shareWithTags;
    boolean suggestedColor;
    int photoSize;

    /**
     * GPUImage that holds the image given to setImage: originalBitmap after the first load, the
     * crop result or reset. Filter and leak taps set a filter group on it, render, and read the
     * filtered bitmap back into currentBitmap. Slider adjustments and flips made on currentBitmap
     * are not part of its input.
     */
    jp.co.cyberagent.android.gpuimage.GPUImage gpuRenderer;
    /**
     * Degrees applied to imageView. The rotate button adds 90 per tap, the rotate slider sets it
     * to its progress, and every layout reset in setImageSize, fullscreen toggling and the crop
     * path sets it back to 0.
     */
    private int rotation = 0;
    /**
     * Latest values from the adjustment sliders. onProgressChanged writes them while dragging, and
     * onStopTrackingTouch reads them when the thumb is released.
     */
    private int roundedValue = 0;
    private int brightnessValue = 0;
    private int gammaValue = 0;
    private int sharpValue = 0;
    private int contrastValue = 0;
    private int vignetteValue = 0;
    private int saturationValue = 0;
    private float brushScale = 1;
    /**
     * Display width in pixels. It is the side of the square container and the long side of the
     * fitted image, and it sizes thumbnails: a fifth of it for panel items, a seventh for brush
     * and sticker-pack items.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Last color applied through the swatches or the color dialog. The backdrop fade starts from
     * it, and showColorPicker opens on opaque white while it is still 0.
     */
    private int currentColor;
    /**
     * Blur radius passed to BlurUtil. It starts at 10, and the blur slider stores its progress
     * here with 1 as the floor.
     */
    private int blurRadius = 10;
    private float sampleScale = 1;
    private int pendingAction = 0;
    /**
     * Display density cast to int, so the fraction is dropped: density 2.75 gives 2, density 1.5
     * gives 1. Item paddings use 5 times this value and swatch margins 2 times.
     */
    int density;
    /**
     * Application context, used for file-system paths, toasts, decoding and starting the settings
     * screen.
     */
    Context appContext;
    /**
     * Uri of the photo from the launching intent's image_uri extra. Reset decodes it again, and
     * the crop button passes it to the crop screen.
     */
    private Uri imageUri;
    /**
     * Chooses what the swatch row and the picker button recolor: 1 the backdrop, 5 a 10 px border
     * stroke, 6 the paint brush. showColorPicker also accepts 2 (text fill), 3 (text color) and 4
     * (BorderDrawable frame), but those are passed straight in by the text and border buttons, not
     * stored here.
     */
    int colorTarget = 5;
    /**
     * Fullscreen toggle state for imageScreenBtn. In state 1 the next tap scales the image so its
     * short side fills the square, then switches to 2. In state 2 the next tap restores scale 1
     * and centring, then switches back to 1.
     */
    int fullscreenMode = 1;
    /**
     * Stroke color used by the border weight slider. -16777216 is the same int as 0xff000000,
     * opaque black, which is also the value the color-border item and the remove button restore.
     */
    int borderColor = -16777216;
    /**
     * Stroke width in pixels for border drawables. The weight slider never stores less than 2, and
     * the remove button sets it back to 2.
     */
    int borderWidth = 10;
    int[] effectValues = new int[7];
    /**
     * File names under assets/filters, filled by loadFilters. Entry i is shown with the thumbnail
     * DrawableIds.filterThumbs[i], so the two must have the same order and length.
     */
    String[] filterNames = new String[0];
    /**
     * File names under assets/fonts, filled by loadFonts. If listing fails it stays empty and no
     * font samples appear.
     */
    String[] fontNames = new String[0];
    String[] spareNames = new String[0];
    /**
     * Once-only flags. Each panel button calls its load method only while its flag is false and
     * then sets it, so items are added to the panel's layout a single time even if the panel is
     * opened again.
     */
    Boolean filtersLoaded = false;
    Boolean leaksLoaded = false;
    Boolean masksLoaded = false;
    Boolean bordersLoaded = false;
    Boolean fontsLoaded = false;
    Boolean brushesLoaded = false;
    String[] leakNames = new String[0];
    /**
     * Picture stickers added from the sticker grid. A touch focuses them but opens no text panel,
     * and their delete callback removes them from this list.
     */
    List<StickerView> imageStickers = new ArrayList<StickerView>();
    /**
     * Text stickers, kept parallel to textViews: index i here shows the TextView at index i there,
     * and activeStickerIndex points into both lists.
     */
    List<StickerView> stickerViews = new ArrayList<StickerView>();
    /**
     * True while overlayView shows a bitmap derived from the photo, the blur. Flips then refresh
     * the overlay and the rotate button turns it too. Color fades, picked backgrounds and
     * removeBackground set it false.
     */
    boolean overlayShown = false;
    /**
     * Only the runtime class of this object is used: the first load's onPostExecute creates
     * currentFilter as a new instance of that class through reflection.
     */
    jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter filterTemplate = new jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter();
    /**
     * Two-input blend filter whose second input is the chosen leak bitmap. It runs first in every
     * filter group, before filterOverlay.
     */
    jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter currentFilter;
    /**
     * Tone curve filter that receives the curve file of the last filter thumbnail tapped. It runs
     * after the blend filter in every group, so a leak keeps the last chosen curve and a filter
     * keeps the last chosen leak.
     */
    jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter filterOverlay;
    /**
     * Either "square" or "original". setImageSize switches it. Save and both share paths resize
     * the render to photoSize only in square mode.
     */
    String sizeMode = "square";
    /**
     * Brush size as a 0 to 1 fraction, progress / 100 from the dialog's size slider. It is applied
     * when the dialog's OK is pressed and whenever a brush or the eraser is picked.
     */
    float brushSize = 0.5f;
    /**
     * Brush opacity, (progress + 10) / 100 from the dialog's opacity slider; progress 40 gives
     * 0.50. It is applied on the dialog's OK and on each brush or eraser pick.
     */
    float brushOpacity = 0.5f;
    String defaultColorHex = "#000000";
    float defaultStrokeWidth = 5.0f;
    /**
     * Last color handed to setBrushColor. Brushes in own-colors mode get 0 through setBrushColor,
     * which stores that 0 here as well, so a later plain brush reuses 0.
     */
    private int brushColor = -12285748;
    /**
     * Index of the chosen brush in BrushLoader.loadBrushes. The brush and color buttons reapply
     * the brush at this index, which also switches the eraser back to that brush.
     */
    private int brushIndexDefault = 0;
    /**
     * Toolbar height in pixels (50 dp) and status bar height. dispatchTouchEvent subtracts both to
     * move touch points from window coordinates into the image area.
     */
    int toolbarHeight;
    int statusBarHeight;
    jp.co.cyberagent.android.gpuimage.GPUImage gpuPreview;
    ArrayList<Bitmap> bitmapCache;
    ArrayList<ImageView> thumbViews = new ArrayList<ImageView>();
    /**
     * First icon id of each brush, in the same order as brushes, so item i in the brush strip
     * selects brushes[i].
     */
    ArrayList<Integer> brushIconIds = new ArrayList<Integer>();
    /**
     * Read from preferences. When true, no ad objects are created, no interstitial is shown on
     * save, share or exit, and the square container gets a 50 px top margin.
     */
    boolean proPurchased;
    /**
     * One LayoutParams instance shared by every item in the borders, masks, leaks and backgrounds
     * strips: a square a fifth of the screen wide. It is assigned in the first load's
     * onPostExecute and is null before that.
     */
    LinearLayout.LayoutParams itemLayoutParams;
    int brushPreviewId;
    BrushSampleView brushSample;
    Brush currentBrush;
    /**
     * Brushes loaded once in onCreate. The brush strip reads brushes[i].index from it. selectBrush
     * and the brush buttons load a fresh array each time instead of reading this one.
     */
    Brush[] brushes;
    /**
     * Index into stickerViews and textViews of the text being edited. It is set when text is
     * created and when a text sticker is touched, and every text button re-renders
     * stickerViews.get(activeStickerIndex).
     */
    int activeStickerIndex;

    public RelativeLayout rootLayout;
    /**
     * Panels are static so the static showView, hideView and hideAllNavs can reach them without an
     * instance. They are assigned in onCreate from this activity's layout.
     */
    public static ViewGroup brushesNav;
    public static ViewGroup brushesLayout;
    public static ViewGroup paintNav;
    public static ViewGroup backgroundsPackNav;
    public static ViewGroup backgroundsPackScroll;
    public static ViewGroup backgroundsPackLayout;
    public static ViewGroup backgroundsInNav;
    public static ViewGroup backgroundsInScroll;
    public static ViewGroup backgroundsInLayout;
    public static ViewGroup stickersBtnsLayout;
    public static ViewGroup actionsLayout;
    public static ViewGroup leaksNav;
    public static ViewGroup masksNav;
    public static ViewGroup stickersNav;
    public static ViewGroup colorsNav;
    public static ViewGroup imageConfigNav;
    public static ViewGroup bordersNav;
    public static ViewGroup balanceNav;
    public static ViewGroup slidersLayout;
    public static ViewGroup backgroundsNav;
    public static ViewGroup textNav;
    public static ViewGroup fontsNav;
    LinearLayout effectsLayout;
    LinearLayout bordersLayout;
    LinearLayout masksLayout;
    LinearLayout fontsLayout;
    LinearLayout leaksLayout;
    static HorizontalScrollView effectsNav;
    static GridView stickersGrid;
    static GridView brushGrid;

    /**
     * TextView of the text being edited, set by the text dialog and by touching a text sticker. It
     * is null until the first of these, and the text buttons wrap their work in
     * NullPointerException catches that log and change nothing in that case.
     */
    public static TextView activeText;
    public static StickerView activeSticker;
    static SeekBar roundedSlider;
    static SeekBar rotateSlider;
    static SeekBar brightnessSlider;
    static SeekBar gammaSlider;
    static SeekBar blurSlider;
    static SeekBar sharpSlider;
    static SeekBar contrastSlider;
    static SeekBar vignetteSlider;
    static SeekBar scaleSlider;
    static SeekBar saturationSlider;
    static SeekBar borderWeightSlider;
    static PaintView paintView;
    HorizontalScrollView actionsNav;
    /**
     * Client for the app-indexing API, built at the end of onCreate, connected in onStart and
     * disconnected in onStop.
     */
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    RelativeLayout adLayout;

    DisplayImageOptions imageOptions;

    /**
     * Frame around the image that takes masks. The mask items reset its sourceMask and
     * renderedMask fields and then set or apply a mask.
     */
    MaskableFrameLayout imageLayout;

    private ImageView rotateBtn, flipHBtn, flipVBtn, saturationBtn, bgBtn, roundedBtn, brightnessBtn, gammaBtn, sharpBtn, contrastBtn, vignetteBtn, rotate45Btn, scaleBtn, imageScreenBtn;
    private ImageView dimmedBtn, textColorBtn, textFillBtn, textTypeBtn, textMinusBtn, textPlusBtn, textRemoveBtn, textFontBtn, specialEmojiBtn, symbolsEmojiBtn, placesEmojiBtn, objectsEmojiBtn, natureEmojiBtn, smileyEmojiBtn, borderRemoveBtn, borderColorBtn;
    private ImageView imageCropBtn, tagsBtn, flowerCrownsBtn, stickersStoreBtn, backgroundsBackBtn, backgroundsPatternsBtn, backgroundsObjectsBtn, backgroundsLinesBtn, backgroundsLoveBtn, backgroundsDotsBtn, backgroundsRemoveBtn;
    private ImageView backgroundsColorBtn, backgroundsStoreBtn;
    private ImageView paintTrashBtn, paintBrushBtn, paintSlidersBtn, paintColorBtn, paintEraserBtn;
    private TextView effectsBtn, backgroundBtn, blurBtn, textBtn, imageConfigBtn, bordersBtn, stickersBtn, masksBtn, leaksBtn, imageSizeBtn, paintBtn;

    /**
     * currentBitmap is the working image shown in imageView and read by flips and slider
     * adjustments. originalBitmap is the decoded, screen-fitted photo used for layout math and by
     * the leaks' none item. scaledBitmap is a half-size copy fed to the blur. previewBitmap is the
     * last blur shown on the overlay, and flips keep it in step.
     */
    private Bitmap currentBitmap;
    private Bitmap originalBitmap;
    private Bitmap scaledBitmap;
    private Bitmap previewBitmap;
    ImageView imageView;
    ImageView overlayView;
    /**
     * The dialog from the latest showProgress call. Each call replaces the reference, and
     * hideProgress dismisses only the dialog held at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Interstitial and banner objects exist only for non-pro users. facebookInterstitial and
     * bannerAd are destroyed in onDestroy when set.
     */
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    private com.facebook.ads.AdView bannerAd;
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    com.google.android.gms.ads.AdRequest adRequest;

    /**
     * Looks up the platform dimension resource status_bar_height by name and returns its size in
     * pixels. getIdentifier returns 0 when no such resource exists, and then the method returns 0.
     */
    private int statusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Lists assets/fonts on a worker thread, then on the UI thread adds one "Az" sample per font
     * to fontsLayout, drawn in that font. Tapping a sample loads the font off the UI thread,
     * applies it to activeText and replaces the active sticker's picture with a fresh render. The
     * fonts button runs this once, guarded by fontsLoaded.
     */
    private void loadFonts() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // If listing throws, fontNames keeps its previous value, the empty array at
                    // first, so the loop below adds nothing.
                    fontNames = getAssets().list("fonts");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void Void) {
                for (final String fontName : fontNames) {
                    TextView tx = new TextView(DashActivity.this);
                    try {
                        // Opens the asset and closes it straight away. An IOException here is only
                        // logged, and the sample is still created and added.
                        getAssets().open("fonts/" + fontName).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tx.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        // Typeface creation runs off the UI thread and writes the
                                        // shared typeface field, which onPostExecute then reads.
                                        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    // The TextView takes the new font first, then is rendered to a
                                    // bitmap that replaces the active sticker's picture. Other
                                    // text stickers keep their own fonts.
                                    activeText.setTypeface(typeface);
                                    Bitmap mBitmap = ImageUtils.textToBitmap(activeText);
                                    stickerViews.get(activeStickerIndex).setWaterMark(mBitmap);
                                }
                            }.execute();
                        }
                    });
                    try {
                        tx.setText("Az");
                        tx.setPadding(10, 0, 10, 0);
                        tx.setTextSize(24);
                        tx.setTextColor(0xff000000);
                        tx.setBackgroundColor(0x00000000);
                        // Each sample writes the shared typeface field, so after the loop it holds
                        // the font of the last sample listed.
                        typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
                        tx.setTypeface(typeface);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    // Samples are added in the order getAssets().list returned the names.
                    fontsLayout.addView(tx);
                }
                hideProgress();
            }
        }.execute();
    }

    /**
     * Fills the borders strip with a "none" item, a color-border item, and one item per entry of
     * DrawableIds.borderIds. The background step does nothing. All views are built in
     * onPostExecute, between the progress dialog's show and hide.
     */
    private void loadBorders() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // "None" hides the swatches, clears imageView's background where every border here
                // is drawn, and marks itself selected.
                ImageView noneButton = new ImageView(DashActivity.this);
                noneButton.setBackgroundColor(Color.TRANSPARENT);
                noneButton.setLayoutParams(itemLayoutParams);
                noneButton.setPadding(density * 5, density * 5, density * 5, density * 5);
                noneButton.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.noborder_icon));
                noneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(View view) {
                        hideView(colorsNav);
                        // Resource id 0 removes the background drawable, which drops any border or
                        // stroke set earlier.
                        imageView.setBackgroundResource(0);
                        clearNavSelection(bordersLayout);
                        view.setBackgroundResource(R.drawable.buttons_border);
                    }
                });
                bordersLayout.addView(noneButton);

                // The color-border item opens the swatches with target 5 and draws a 10 px black
                // stroke at once, so a swatch tap then swaps only the stroke color.
                ImageView colorsButton = new ImageView(DashActivity.this);
                colorsButton.setBackgroundColor(Color.TRANSPARENT);
                colorsButton.setLayoutParams(itemLayoutParams);
                colorsButton.setPadding(density * 5, density * 5, density * 5, density * 5);
                colorsButton.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.border_colors));
                colorsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearNavSelection(bordersLayout);
                        view.setBackgroundResource(R.drawable.buttons_border);
                        // Routes swatch taps to this stroke (target 5). The border_0 resource set
                        // next is replaced at once by a transparent drawable with a 10 px black
                        // stroke, and black is the color the weight slider keeps.
                        colorTarget = 5;
                        borderColor = 0xff000000;
                        showView(colorsNav);
                        imageView.setBackgroundResource(R.drawable.border_0);
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setColor(0x00000000);
                        gradientDrawable.setStroke(10, 0xff000000);
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.setBackgroundDrawable(gradientDrawable);
                        } else {
                            imageView.setBackground(gradientDrawable);
                        }
                    }
                });
                bordersLayout.addView(colorsButton);
                // Each entry is a drawable resource id. Its thumbnail is loaded synchronously
                // through the image loader's drawable scheme, and a tap sets that resource as
                // imageView's background.
                for (final int borderId : DrawableIds.borderIds) {
                    final ImageView im = new ImageView(DashActivity.this);
                    im.setBackgroundColor(Color.TRANSPARENT);
                    im.setLayoutParams(itemLayoutParams);
                    im.setPadding(density * 5, density * 5, density * 5, density * 5);
                    im.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + borderId));
                    im.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(View view) {
                            // A border resource replaces any stroke, and the swatches close
                            // because a resource border has no color to change.
                            imageView.setBackgroundResource(borderId);
                            hideView(colorsNav);
                            clearNavSelection(bordersLayout);
                            view.setBackgroundResource(R.drawable.buttons_border);
                        }
                    });
                    bordersLayout.addView(im);
                }
                hideProgress();
            }
        }.execute();
    }

    /**
     * Fills the masks strip with a "none" item and one item per entry of DrawableIds.maskIds. As
     * in loadBorders, all work is in onPostExecute.
     */
    private void loadMasks() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // "None" clears both mask fields of imageLayout and sets a null mask.
                ImageView noneButton = new ImageView(DashActivity.this);
                noneButton.setBackgroundColor(Color.TRANSPARENT);
                noneButton.setLayoutParams(itemLayoutParams);
                noneButton.setPadding(density * 5, density * 5, density * 5, density * 5);
                noneButton.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.noborder_icon));
                noneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearNavSelection(masksLayout);
                        view.setBackgroundResource(R.drawable.buttons_border);
                        imageLayout.sourceMask = null;
                        imageLayout.renderedMask = null;
                        imageLayout.setMask(null);
                    }
                });

                masksLayout.addView(noneButton);
                // Each item's tap first rescales the image so its short side spans the square,
                // then applies its mask resource to imageLayout.
                for (final int maskId : DrawableIds.maskIds) {
                    final ImageView im = new ImageView(DashActivity.this);
                    im.setBackgroundColor(Color.TRANSPARENT);
                    im.setLayoutParams(itemLayoutParams);
                    im.setPadding(density * 5, density * 5, density * 5, density * 5);
                    im.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + maskId));
                    im.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For a wide image the short side is its height, so scale is
                            // screenWidth / height. Example: on a 1080 px screen a 1080x720 image
                            // gets scale 1.5, x 0 and y 540 - 360 = 180. A tall 720x1080 image
                            // gets scale 1.5, y 0 and x 180.
                            if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                                imageView.setX(0);
                                imageView.setY(screenWidth / 2 - originalBitmap.getHeight() / 2);
                                float scale = ((float) screenWidth / originalBitmap.getHeight());
                                imageView.setScaleX(scale);
                                imageView.setScaleY(scale);
                            } else {
                                imageView.setY(0);
                                imageView.setX(screenWidth / 2 - originalBitmap.getWidth() / 2);
                                float scale = ((float) screenWidth / originalBitmap.getWidth());
                                imageView.setScaleX(scale);
                                imageView.setScaleY(scale);
                            }
                            clearNavSelection(masksLayout);
                            view.setBackgroundResource(R.drawable.buttons_border);
                            // Both mask fields are cleared before applyMask, so the new mask is
                            // applied on its own and not on top of the last one.
                            imageLayout.sourceMask = null;
                            imageLayout.renderedMask = null;
                            imageLayout.applyMask(maskId, 5);
                        }
                    });
                    masksLayout.addView(im);
                }
                hideProgress();
            }
        }.execute();
    }

    /**
     * Lists assets/leaks, then fills the leaks strip with a "none" item and one thumbnail per
     * leak. A tap blends the leak over gpuRenderer's image on a worker thread and shows the
     * result.
     */
    private void loadLeaks() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // If listing throws, leakNames keeps the empty array and only the "none" item
                    // appears.
                    leakNames = getAssets().list("leaks");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                ImageView noneButton = new ImageView(DashActivity.this);
                noneButton.setBackgroundColor(Color.TRANSPARENT);
                noneButton.setLayoutParams(itemLayoutParams);
                noneButton.setPadding(density * 5, density * 5, density * 5, density * 5);
                noneButton.setImageBitmap(ImageLoader.getInstance().loadImageSync("drawable://" + R.drawable.noborder_icon));
                noneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clearNavSelection(leaksLayout);
                        view.setBackgroundResource(R.drawable.buttons_border);
                        // "None" puts the fitted photo back as the working image and passes null
                        // as the blend filter's bitmap. filterOverlay keeps its curve, and any
                        // slider adjustment or flip made since is dropped from the view.
                        currentBitmap = originalBitmap;
                        currentFilter.setBitmap(null);
                        imageView.setImageBitmap(currentBitmap);
                    }
                });
                leaksLayout.addView(noneButton);
                // One thumbnail per leak file, in the order the asset listing returned them.
                for (final String leakName : leakNames) {
                    ImageView im = new ImageView(DashActivity.this);
                    im.setLayoutParams(itemLayoutParams);
                    im.setPadding(density * 5, density * 5, density * 5, density * 5);
                    im.setBackgroundColor(Color.TRANSPARENT);
                    // Thumbnails decode synchronously on the UI thread while this loop runs.
                    im.setImageBitmap(ImageLoader.getInstance().loadImageSync("assets://leaks/" + leakName));
                    im.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            clearNavSelection(leaksLayout);
                            view.setBackgroundResource(R.drawable.buttons_border);
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    showProgress();
                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try {
                                        // The leak decodes on the worker thread and becomes the
                                        // blend filter's second input. The group then runs the
                                        // blend and the current tone curve over the image
                                        // gpuRenderer holds.
                                        Bitmap leakBitmap = ImageLoader.getInstance().loadImageSync("assets://leaks/" + leakName);
                                        currentFilter.setBitmap(leakBitmap);
                                        List<jp.co.cyberagent.android.gpuimage.GPUImageFilter> filters = new LinkedList<jp.co.cyberagent.android.gpuimage.GPUImageFilter>();
                                        filters.add(currentFilter);
                                        filters.add(filterOverlay);
                                        // A new filter group is built on each tap, always with
                                        // currentFilter first and filterOverlay second.
                                        gpuRenderer.setFilter(new jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup(filters));
                                        gpuRenderer.requestRender();
                                        // The filtered result replaces currentBitmap, so later
                                        // flips and adjustments start from it.
                                        currentBitmap = gpuRenderer.getBitmapWithFilterApplied();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    imageView.setImageBitmap(currentBitmap);
                                    hideProgress();
                                }
                            }.execute();
                        }
                    });
                    leaksLayout.addView(im);
                }
                // Dismisses the progress dialog shown when the strip started loading.
                hideProgress();
            }
        }.execute();
    }

    /**
     * Adds one icon per brush to brushesLayout, each a seventh of the screen width. The background
     * step is empty, so the work is on the UI thread. The brush button runs this once, guarded by
     * brushesLoaded.
     */
    private void loadBrushes() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs over brushIconIds, which has one entry per element of brushes, so
                // brushIndex is valid in both.
                for (int i = 0; i < brushIconIds.size(); i++) {

                    final int brushIconId = brushIconIds.get(i);
                    final int brushIndex = i;
                    ImageView im = new ImageView(DashActivity.this);
                    // Brush icons get their own LayoutParams sized a seventh of the screen width,
                    // unlike the strips that share itemLayoutParams.
                    im.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 7, screenWidth / 7));
                    im.setPadding(density * 5, density * 5, density * 5, density * 5);
                    im.setBackgroundColor(Color.TRANSPARENT);
                    im.setImageResource(brushIconId);
                    im.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clearNavSelection(brushesLayout);
                            view.setBackgroundResource(R.drawable.buttons_border);
                            // Passes the brush's own index field to selectBrush, which loads a
                            // fresh brush array and checks that index against it. The stored
                            // opacity and size are then applied to the newly set brush.
                            selectBrush(brushes[brushIndex].index);
                            setBrushOpacity(brushOpacity);
                            setBrushSize(brushSize);
                        }
                    });
                    brushesLayout.addView(im);
                }
                hideProgress();
            }
        }.execute();
    }

    /**
     * Clears the overlay picture and paints the backdrop opaque white. setBackgroundColor replaces
     * any tiled pattern drawable set as the overlay's background, so patterns go too.
     */
    private void removeBackground() {
        overlayShown = false;
        overlayView.setImageBitmap(null);
        clearNavSelection(backgroundsPackLayout);
        backgroundsRemoveBtn.setBackgroundResource(R.drawable.buttons_border);
        overlayView.setBackgroundColor(0xffffffff);
    }

    /**
     * Points the swatch row at the backdrop (target 1), marks the color item selected and shows
     * the swatches. The catch covers views that are not ready.
     */
    private void showBackgroundColorPicker() {
        try {
            clearNavSelection(backgroundsPackLayout);
            backgroundsColorBtn.setBackgroundResource(R.drawable.buttons_border);
            colorTarget = 1;
            showView(colorsNav);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests storage write permission only on API 23 and later when it is not yet granted. It
     * returns at once without waiting for the user's answer, so the save or share that called it
     * continues in the same pass.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // After a refusal (the check returns true), a dialog offers to open the app's system
            // settings page. Otherwise the permission is requested with code 8003, which
            // onRequestPermissionsResult handles.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                        .content(R.string.you_have_to_allow_permissions_to_save)
                        .positiveText(R.string.yes)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog f, com.afollestad.materialdialogs.DialogAction b) {
                                // The dialog's button opens this app's page in the system
                                // settings, where the user can grant the permission by hand.
                                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    Intent i = new Intent();
                                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    i.setData(uri);
                                    // The activity is started from the application context, which
                                    // needs FLAG_ACTIVITY_NEW_TASK, set above.
                                    appContext.startActivity(i);
                                }
                            }
                        })
                        .show();
            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        8003);
            }
        }
    }

    /**
     * Handles only request code 8003, which requestStoragePermission uses. Other codes fall
     * through to the default and are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] permissions, int[] grantResults) {
        switch (pRequestCode) {
            case 8003: {
                // An empty result array, as after a cancelled request, or a first result other
                // than 0 (PERMISSION_GRANTED) shows the toast. Nothing is retried.
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    Toast.makeText(this, "You need to give storage permissions to save your photos",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes the 0 to 1 fraction unchanged to the paint view.
     */
    private void setBrushSize(float size) {
        paintView.setDrawingScaledSize(size);
    }

    /**
     * An empty mode toggles between square and original, and a non-empty mode sets square when it
     * equals "square" and original otherwise. Square mode makes the container a screen-width
     * square under the ad area and centres the image on its short axis. Original mode shrinks the
     * container to the image and disables the fullscreen, rotate and scale buttons. Every branch
     * resets scale to 1, rotation to 0 and the rotation field.
     */
    private void setImageSize(String mode) {
        if (mode.isEmpty()) {
            if (sizeMode.equals("square")) {
                // The button's text names the mode the next tap switches to: in original mode it
                // offers square_size, in square mode original_size.
                imageSizeBtn.setText(R.string.square_size);
                sizeMode = "original";
                imageScreenBtn.setEnabled(false);
                rotate45Btn.setEnabled(false);
                scaleBtn.setEnabled(false);

                rootLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // The toggle path sizes the container from imageView's current width and height.
                // The explicit "original" path below measures the drawn image through the image
                // matrix instead.
                RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(imageView.getWidth(), imageView.getHeight());
                // Wide or square views centre vertically in the parent. Tall ones centre
                // horizontally and stay below the ad area.
                if (imageView.getWidth() >= imageView.getHeight()) {
                    lP.addRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lP.addRule(RelativeLayout.BELOW, adLayout.getId());
                }
                rootLayout.setLayoutParams(lP);
                imageView.setScaleX(1);
                imageView.setScaleY(1);
                imageView.setRotation(0);
                imageView.setY(0);
                imageView.setX(0);
                rotation = 0;
            } else {
                imageSizeBtn.setText(R.string.original_size);
                sizeMode = "square";
                imageScreenBtn.setEnabled(true);
                rotate45Btn.setEnabled(true);
                scaleBtn.setEnabled(true);
                RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
                lP.addRule(RelativeLayout.BELOW, adLayout.getId());
                rootLayout.setLayoutParams(lP);
                imageView.setScaleX(1);
                imageView.setScaleY(1);
                imageView.setRotation(0);
                // Centres the fitted image in the square. Example on a 1080 px screen: a 720x1080
                // image gets x = 540 - 360 = 180 and y 0, and a 1080x720 image gets y 180 and x 0.
                if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
                    imageView.setX(screenWidth / 2 - originalBitmap.getWidth() / 2);
                    imageView.setY(0);
                } else {
                    imageView.setY(screenWidth / 2 - originalBitmap.getHeight() / 2);
                    imageView.setX(0);
                }
                rotation = 0;
            }
        } else {
            // Same square layout as the toggle's square branch. The crop result calls this path to
            // re-centre the new image.
            if (mode.equals("square")) {
                imageSizeBtn.setText(R.string.original_size);
                sizeMode = "square";
                imageScreenBtn.setEnabled(true);
                rotate45Btn.setEnabled(true);
                scaleBtn.setEnabled(true);
                RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
                lP.addRule(RelativeLayout.BELOW, adLayout.getId());
                rootLayout.setLayoutParams(lP);
                imageView.setScaleX(1);
                imageView.setScaleY(1);
                imageView.setRotation(0);
                if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
                    imageView.setX(screenWidth / 2 - originalBitmap.getWidth() / 2);
                    imageView.setY(0);
                } else {
                    imageView.setY(screenWidth / 2 - originalBitmap.getHeight() / 2);
                    imageView.setX(0);
                }
                rotation = 0;
            } else {
                Log.i("dash_activity", "we are here");
                imageSizeBtn.setText(R.string.square_size);
                sizeMode = "original";
                imageScreenBtn.setEnabled(false);
                rotate45Btn.setEnabled(false);
                scaleBtn.setEnabled(false);
                rootLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);


                Log.i("dash_activity", "image width: " + imageView.getWidth());
                Log.i("dash_activity", "image height: " + imageView.getHeight());
                Drawable imageDrawable = imageView.getDrawable();
                Rect bounds = imageDrawable.getBounds();
                bounds.width();
                bounds.height();
                // The matrix is copied so reading its values cannot change the view's own matrix.
                Matrix imageMatrix = new Matrix();
                imageMatrix.set(imageView.getImageMatrix());

                float[] f = new float[9];
                imageMatrix.getValues(f);

                // Calculate the scaled dimensions
                float scaledImageWidth = f[Matrix.MSCALE_X] * imageDrawable.getIntrinsicWidth();
                float scaledImageHeight = imageDrawable.getIntrinsicHeight() * f[Matrix.MSCALE_Y];

                // Example: an image matrix scale of 0.5 on a 2160x1440 drawable gives 1080x720 on
                // screen. That is wide, so the container becomes screenWidth by 720 and centres
                // vertically. A tall result such as 720x1080 becomes 720 by screenWidth, centred
                // horizontally below the ad area.
                if (scaledImageWidth >= scaledImageHeight) {
                    RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(screenWidth, (int) scaledImageHeight);
                    lP.addRule(RelativeLayout.CENTER_VERTICAL);
                    rootLayout.setLayoutParams(lP);
                } else {
                    RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams((int) scaledImageWidth, screenWidth);
                    lP.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lP.addRule(RelativeLayout.BELOW, adLayout.getId());
                    rootLayout.setLayoutParams(lP);
                }

                imageView.setScaleX(1);
                imageView.setScaleY(1);
                imageView.setRotation(0);
                imageView.setY(0);
                imageView.setX(0);

                rotation = 0;
            }
        }
    }

    /**
     * Lists sticker files from assets/stickers/<folder> or from <filesDir>/<folder>, then replaces
     * the grid's adapter and click handler with ones bound to that folder. Tapping a cell decodes
     * the file synchronously, adds it as a picture sticker and closes every panel.
     */
    private void loadStickers(final String folder, final boolean fromAssets) {
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected String[] doInBackground(Void... voids) {
                String[] res = null;
                try {
                    Log.i("dash_activity", "stickers: " + folder);
                    if (fromAssets) {
                        res = getAssets().list("stickers/" + folder);
                    } else {
                        File stickers = new File(appContext.getFilesDir().getAbsolutePath() + "/" + folder);
                        Log.i("dash_activity", "stickers folder: " + stickers);
                        // File.list returns null when the folder is missing or cannot be read, and
                        // showStickers then gets an empty list.
                        res = stickers.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A null listing becomes an empty array, so the adapter and the logging loop never
                // receive null. A caught IOException also leaves res null and ends here.
                return res == null ? new String[0] : res;
            }

            private void showStickers(final String[] res) {
                for (String name : res) {
                    Log.i("dash_activity", "res: " + name);
                }
                Log.i("dash_activity", "res count: " + res.length);
                // Each call builds a new adapter, so the grid shows only the folder loaded last.
                StickerAdapter stickerAdapter = new StickerAdapter(DashActivity.this, res, folder, fromAssets);
                stickersGrid.setAdapter(stickerAdapter);
                stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (fromAssets) {
                            // res is the array this task listed, so grid position i maps to the
                            // same file the adapter shows at i.
                            addImageSticker(ImageLoader.getInstance().loadImageSync("assets://stickers/" + folder + "/" + res[i]));
                        } else {
                            addImageSticker(ImageLoader.getInstance().loadImageSync("file:///" + appContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + res[i]));
                        }
                        // After adding, text frames and panels are cleared so the new sticker is
                        // not hidden behind the sticker grid.
                        clearTextHighlights();
                        hideAllNavs();
                        resetNavHighlights();
                    }
                });
                hideProgress();
            }

            @Override
            protected void onPostExecute(String[] res) {
                showStickers(res);
            }
        }.execute();
    }

    /**
     * Passes the 0 to 1 opacity unchanged to the paint view.
     */
    private void setBrushOpacity(float opacity) {
        paintView.setDrawingAlpha(opacity);
    }

    /**
     * Loads the brush list again and applies the brush at index only when index is within that
     * list and the paint view exists. Otherwise nothing changes, not even brushIndexDefault.
     */
    private void selectBrush(int index) {
        Brush[] brushes = BrushLoader.loadBrushes(getApplicationContext());
        if (index >= 0 && index < brushes.length && paintView != null) {
            paintView.setBrush(brushes[index]);
            // Own-colors brushes get color 0, which also overwrites brushColor. Other brushes
            // reuse the stored brushColor.
            if (brushes[index].mode == Brush.MODE_OWN_COLORS) {
                setBrushColor(0);
            } else {
                setBrushColor(brushColor);
            }
            brushIndexDefault = index;
        }
    }

    /**
     * Applies the color to the paint view and stores it so later brush switches can reuse it.
     */
    private void setBrushColor(int color) {
        paintView.setDrawingColor(color);
        brushColor = color;
    }

    /**
     * Adds a StickerView that fills rootLayout, shows the bitmap and is tracked in imageStickers.
     * Stickers already on screen lose focus first. Its delete callback removes it from the list,
     * and a second delete of the same sticker finds nothing to remove.
     */
    private void addImageSticker(Bitmap bitmap) {
        clearStickerFocus();
        final StickerView sticker = new StickerView(DashActivity.this);
        // Every sticker fills the container, so each one's getContentRect, not its view bounds,
        // decides whether a touch hits it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());

        rootLayout.addView(sticker, layoutParams);

        sticker.setWaterMark(bitmap);
        // Tracking here lets dispatchTouchEvent test the sticker's hit areas.
        imageStickers.add(sticker);
        sticker.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView v) {
                if (imageStickers.contains(v)) {
                    imageStickers.remove(v);
                }
            }
        });
    }

    /**
     * Lists background files the same way as loadStickers, but under backgrounds/<folder>. The
     * item strip is emptied and rebuilt on each call. A tap decodes the picture off the UI thread
     * and shows it as a full picture or a tiled pattern.
     */
    private void loadBackgrounds(final String folder, final boolean fromAssets) {
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected String[] doInBackground(Void... voids) {
                String[] res = null;
                try {
                    Log.i("dash_activity", "backgrounds: " + folder);
                    if (fromAssets) {
                        res = getAssets().list("backgrounds/" + folder);
                    } else {
                        File stickers = new File(appContext.getFilesDir().getAbsolutePath() + "/" + folder);
                        Log.i("dash_activity", "backgrounds folder: " + stickers);
                        res = stickers.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return res == null ? new String[0] : res;
            }

            private void showBackgrounds(String[] res) {
                // Removing old items first keeps tiles from two packs from mixing when packs are
                // switched.
                backgroundsInLayout.removeAllViews();
                for (String name : res) {
                    Log.i("dash_activity", "res: " + name);
                }
                Log.i("dash_activity", "res count: " + res.length);
                for (final String name : res) {
                    // The file named <folder>.jpg is skipped. It is the pack cover used for the
                    // store thumbnails in onActivityResult and onCreate.
                    if (!name.equals(folder + ".jpg")) {
                        ImageView im = new ImageView(DashActivity.this);
                        im.setLayoutParams(itemLayoutParams);
                        im.setPadding(density * 5, density * 5, density * 5, density * 5);
                        im.setBackgroundColor(Color.TRANSPARENT);
                        if (fromAssets) {
                            // Thumbnails decode synchronously on the UI thread while this loop
                            // runs.
                            im.setImageBitmap(ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + folder + "/" + name));
                        } else {
                            im.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + appContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + name));
                        }
                        im.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // overlayShown goes false because a picked background no longer
                                // comes from the photo, so flips and rotation leave it alone.
                                overlayShown = false;
                                clearNavSelection(backgroundsInLayout);
                                view.setBackgroundResource(R.drawable.buttons_border);
                                new AsyncTask<Void, Void, Bitmap>() {

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        showProgress();
                                    }

                                    @Override
                                    protected Bitmap doInBackground(Void... voids) {
                                        Bitmap result = null;
                                        try {
                                            if (fromAssets) {
                                                result = ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + folder + "/" + name);
                                            } else {
                                                result = ImageLoader.getInstance().loadImageSync("file:///" + appContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + name);
                                            }
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                        return result;
                                    }

                                    @Override
                                    protected void onPostExecute(Bitmap noneButton) {
                                        // A picture that can't be decoded leaves the overlay as it is.
                                        if (noneButton == null) {
                                            hideProgress();
                                            return;
                                        }
                                        // Pictures wider than 128 px become the overlay image.
                                        // Narrower ones are treated as patterns: on API 16 and
                                        // later they repeat in both directions as the overlay's
                                        // background, and the overlay image is cleared so the
                                        // tiles show. Example: a 64 px wide dot tile repeats, a
                                        // 1080 px photo is shown once.
                                        if (noneButton.getWidth() > 128) {
                                            overlayView.setImageBitmap(noneButton);
                                        } else {
                                            // Before API 16 a narrow pattern is shown once as the
                                            // image, without tiling.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                BitmapDrawable background = new BitmapDrawable(getResources(), noneButton);
                                                background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                                overlayView.setImageBitmap(null);
                                                overlayView.setBackground(background);
                                            } else {
                                                overlayView.setImageBitmap(noneButton);
                                            }
                                        }

                                        hideProgress();
                                    }
                                }.execute();
                            }
                        });
                        backgroundsInLayout.addView(im);
                    }
                }
                hideProgress();
            }

            @Override
            protected void onPostExecute(String[] res) {
                showBackgrounds(res);
            }
        }.execute();
    }

    /**
     * Adds a text sticker showing the rendered text and tracks it in stickerViews. The caller
     * appends the matching TextView to textViews right after, which keeps the two lists
     * index-aligned.
     */
    private void addStickerView(Bitmap bitmap) {
        clearStickerFocus();
        final StickerView sticker = new StickerView(DashActivity.this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());

        rootLayout.addView(sticker, layoutParams);

        sticker.setWaterMark(bitmap);
        // The sticker's index in this list is the index its TextView will take in textViews.
        stickerViews.add(sticker);
        sticker.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView sticker) {
                if (stickerViews.contains(sticker)) {
                    // The TextView at the sticker's index is removed before the sticker itself,
                    // because the index must be read while the sticker is still in stickerViews.
                    // Both lists shift down together afterwards.
                    textViews.remove(stickerViews.indexOf(sticker));
                    textCount--;
                    stickerViews.remove(sticker);
                }
                // The text panels close whether or not the sticker was found in the list.
                hideView(textNav);
                hideView(fontsNav);
            }
        });
    }

    /**
     * Fades the view to alpha 0 over 100 ms and marks it INVISIBLE only when the fade ends. Until
     * then getVisibility still reports VISIBLE. INVISIBLE keeps the view's layout space; goneView
     * is the variant that collapses it.
     */
    public static void hideView(final View view) {
        // ViewPropertyAnimator fades are used from API 16. Older versions switch visibility at
        // once with no fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate()
                    .alpha(0.0f)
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
     * Hides every panel and slider, turns painting off, and moves the swatch row back above the
     * backgrounds panel. This undoes the paint color button's placement of it above paintNav.
     * Every panel button calls this first so only its own panel is left showing.
     */
    public static void hideAllNavs() {
        hideView(gammaSlider);
        hideView(sharpSlider);
        hideView(roundedSlider);
        hideView(rotateSlider);
        hideView(contrastSlider);
        hideView(blurSlider);
        hideView(scaleSlider);
        hideView(brightnessSlider);
        hideView(saturationSlider);
        hideView(vignetteSlider);
        hideView(textNav);
        hideView(fontsNav);
        hideView(effectsNav);
        hideView(slidersLayout);
        hideView(balanceNav);
        hideView(backgroundsNav);
        hideView(imageConfigNav);
        hideView(bordersNav);
        hideView(colorsNav);
        hideView(stickersNav);
        hideView(masksNav);
        hideView(leaksNav);
        hideView(backgroundsInNav);
        hideView(backgroundsPackNav);
        hideView(paintNav);
        hideView(brushesNav);
        // Painting is switched off whenever panels are hidden, and only the paint button switches
        // it on again.
        paintView.setActive(false);
        // The swatch row is placed above backgroundsNav, the default spot used by the background
        // and border color targets.
        RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lP.addRule(RelativeLayout.ABOVE, backgroundsNav.getId());
        colorsNav.setLayoutParams(lP);

    }

    /**
     * Fades the view to alpha 1 over 100 ms and sets VISIBLE when the fade ends, 100 ms after the
     * call. Before API 16 only the visibility changes.
     */
    public static void showView(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate()
                    .alpha(1.0f)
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
     * This activity receives the interstitial's callbacks through com.facebook.ads.InterstitialAdListener.
     */
    private void loadFacebookInterstitial() {
        // This runs only for non-pro users, from onCreate. onInterstitialDismissed calls loadAd
        // again on this same object.
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        facebookInterstitial.setAdListener(this);
        facebookInterstitial.loadAd();
    }

    /**
     * Makes every picture and text sticker non-focusable. Touch handling and new stickers call it
     * before focusing one sticker, and save and share call it before the container is drawn.
     */
    private void clearStickerFocus() {
        for (StickerView sticker : imageStickers) {
            sticker.setFocusable(false);
        }
        for (StickerView sticker : stickerViews) {
            sticker.setFocusable(false);
        }
    }

    /**
     * Returns the byte size of the bitmap's pixels. getByteCount exists from API 12. Before that,
     * bytes per row times height gives the same figure. Example: a 1080x720 ARGB_8888 bitmap has
     * 4320 bytes per row, and 4320 x 720 = 3,110,400.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {

    }

    @Override
    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {

    }

    public void setBackgroundColorRes(View v, int colorRes) {
        v.setBackgroundColor(getResources().getColor(colorRes));
    }

    public void setBackgroundColorHex(View v, String color) {
        v.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Clears the background of every direct child. Callers then set the buttons_border frame on
     * the tapped child, so only one item looks selected.
     */
    public void clearNavSelection(ViewGroup v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            v.getChildAt(i).setBackgroundResource(0);
        }
    }

    /**
     * Opens the color dialog on currentColor, or on opaque white while currentColor is 0, with an
     * alpha slider only when alpha is true. OK sends the color by target: 1 fades the backdrop, 2
     * fills the text, 3 colors the text, 6 sets the brush, 4 frames the image with a
     * BorderDrawable at borderWidth, and 5 draws a transparent box with a 10 px stroke. Then
     * currentColor takes the picked color.
     */
    void showColorPicker(final boolean alpha, final int target) {
        int startColor = (currentColor == 0) ? 0xffffffff : currentColor;
        yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(this, startColor, alpha, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                clearSelection();
            }

            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                clearSelection();
                // Masks off the alpha byte and prints six hex digits, so 0x80FF0000 logs as
                // #FF0000.
                Log.i("color is: ", String.format("#%06X", (0xFFFFFF & color)));
                if (target == 1) {
                    // The overlay fades from currentColor to the new color over 600 ms. Each frame
                    // clears the overlay picture and stores the frame's color in currentColor, so
                    // the last frame leaves it at the picked color.
                    ValueAnimator colorAnimation = new ValueAnimator();
                    colorAnimation.setIntValues(currentColor, color);
                    colorAnimation.setEvaluator(new ArgbEvaluator());
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            overlayShown = false;
                            overlayView.setImageBitmap(null);
                            overlayView.setBackgroundColor((Integer) animator.getAnimatedValue());
                            currentColor = (Integer) animator.getAnimatedValue();
                        }

                    });
                    colorAnimation.setDuration(600);
                    colorAnimation.start();
                } else if (target == 2) {
                    try {
                        // The TextView's background is changed first, then the text is re-rendered
                        // into the active sticker. A null activeText lands in the catch before
                        // anything changes.
                        activeText.setBackgroundColor(color);
                        stickerViews.get(activeStickerIndex).setWaterMark(ImageUtils.textToBitmap(activeText));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (target == 3) {
                    try {
                        // Text color follows the same order: change the TextView, then replace the
                        // active sticker's picture with a fresh render.
                        activeText.setTextColor(color);
                        Bitmap mBitmap = ImageUtils.textToBitmap(activeText);
                        stickerViews.get(activeStickerIndex).setWaterMark(mBitmap);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                } else if (target == 6) {
                    // Target 6 sets the brush color and stores it in brushColor.
                    setBrushColor(color);
                } else if (target == 4) {
                    try {
                        // A BorderDrawable of the chosen color at the current borderWidth replaces
                        // imageView's background. borderColor is stored so the weight slider can
                        // redraw with it.
                        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.setBackgroundDrawable(new BorderDrawable(color, borderWidth));
                        } else {
                            imageView.setBackground(new BorderDrawable(color, borderWidth));
                        }
                        borderColor = color;
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                } else if (target == 5) {
                    // Target 5 draws a transparent box with a fixed 10 px stroke in the chosen
                    // color, and stores the color in borderColor.
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(0x00000000);
                    gradientDrawable.setStroke(10, color);
                    borderColor = color;
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackgroundDrawable(gradientDrawable);
                    } else {
                        imageView.setBackground(gradientDrawable);
                    }
                }
                // Runs for every target, so the next dialog and the next backdrop fade start from
                // this color.
                currentColor = color;
            }
        });
        dialog.show();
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

    /**
     * Runs before any child sees the touch, and acts on ACTION_DOWN only. It maps the point into
     * container coordinates, hides the text panels unless the touch is near them, and focuses the
     * sticker under the finger, opening the text panel for text stickers. The event then continues
     * to the children through the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hit rectangles of the text and font panels, in their parent's coordinates.
        Rect rectText = new Rect();
        Rect rectFonts = new Rect();
        textNav.getHitRect(rectText);
        fontsNav.getHitRect(rectFonts);

        int action = event.getAction();
        // Move and up events skip the checks and go straight to super.
        if (action == MotionEvent.ACTION_DOWN) {

            // touch point relative to the image root, below the status bar and toolbar
            int x = (int) event.getX() - (int) rootLayout.getX();
            // Example: a 72 px status bar, a 50 dp toolbar at density 3 (150 px) and the container
            // at y 150 turn a raw y of 600 into 600 - 72 - 150 - 150 = 228.
            int y = (int) event.getY() - statusBarHeight - toolbarHeight - (int) rootLayout.getY();

            // The point is tested 100 px lower than the touch against both panel rectangles.
            // Outside both, sticker focus is dropped and the text panels close.
            if (!rectText.contains(x, y + 100) && !rectFonts.contains(x, y + 100)) {
                clearStickerFocus();
                hideView(textNav);
                hideView(fontsNav);
            }

            // Sticker hits are ignored while the sticker grid is open. The loop does not stop at a
            // hit, so among overlapping text stickers the last one in list order becomes active.
            for (int i = 0; i < stickerViews.size(); i++) {
                StickerView sticker = stickerViews.get(i);
                boolean onControlPoint = sticker.isOnControlPoint(x, y);
                boolean onDeletePoint = sticker.isOnDeletePoint(x, y);
                // A hit is the sticker's content area or one of its delete or control points.
                if ((sticker.getContentRect().contains(x, y) || onDeletePoint || onControlPoint) && stickersNav.getVisibility() != View.VISIBLE) {
                    clearStickerFocus();
                    clearTextHighlights();
                    hideAllNavs();
                    showView(textNav);
                    activeSticker = sticker;
                    // Reads textViews at the sticker's index, which relies on the two lists
                    // staying parallel.
                    activeText = textViews.get(i);
                    activeStickerIndex = i;
                    sticker.setFocusable(true);
                }
            }

            // Picture stickers get focus and close the text panel, but activeText and
            // activeStickerIndex stay as they were.
            for (StickerView sticker : imageStickers) {
                boolean onControlPoint = sticker.isOnControlPoint(x, y);
                boolean onDeletePoint = sticker.isOnDeletePoint(x, y);
                if ((sticker.getContentRect().contains(x, y) || onDeletePoint || onControlPoint) && stickersNav.getVisibility() != View.VISIBLE) {
                    clearStickerFocus();
                    clearTextHighlights();
                    hideView(textNav);
                    sticker.setFocusable(true);
                }
            }

        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
        // Repeats the loadAd() call that ends loadFacebookInterstitial, on the existing instance.
        facebookInterstitial.loadAd();
    }

    /**
     * Fades like hideView, but sets GONE at the end, so the view gives up its layout space.
     */
    public void goneView(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.animate()
                    .alpha(0.0f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.GONE);
                        }
                    });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the AdMob interstitial only when one has finished loading. Otherwise nothing happens.
     */
    public void showAdmobInterstitial() {
        if (admobInterstitial.isLoaded()) {
            admobInterstitial.show();
        }
    }

    /**
     * When facebookInterstitial.isAdLoaded() returns false, the AdMob interstitial is tried as well; show()
     * runs in both cases. A null facebookInterstitial lands in the catch, which also falls back to
     * AdMob.
     */
    public void showInterstitial() {
        // isAdLoaded decides only whether AdMob is also tried. facebookInterstitial.show() is
        // still called after that.
        try {
            if (!facebookInterstitial.isAdLoaded()) {
                showAdmobInterstitial();
            }
            facebookInterstitial.show();
        } catch (NullPointerException e) {
            showAdmobInterstitial();
            e.printStackTrace();
        }
    }

    /**
     * Puts back the default background drawable on the main toolbar buttons and the text and paint
     * sub-buttons. Callers then mark their own button with a pressed color, so only one button
     * stays highlighted.
     */
    public void resetNavHighlights() {
        effectsBtn.setBackgroundResource(R.drawable.button_change_color);
        roundedBtn.setBackgroundResource(R.drawable.button_change_color);
        backgroundBtn.setBackgroundResource(R.drawable.button_change_color);
        blurBtn.setBackgroundResource(R.drawable.button_change_color);
        brightnessBtn.setBackgroundResource(R.drawable.button_change_color);
        gammaBtn.setBackgroundResource(R.drawable.button_change_color);
        contrastBtn.setBackgroundResource(R.drawable.button_change_color);
        sharpBtn.setBackgroundResource(R.drawable.button_change_color);
        vignetteBtn.setBackgroundResource(R.drawable.button_change_color);
        // Sub-buttons use the sub_button drawable, main buttons the button drawable.
        scaleBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        saturationBtn.setBackgroundResource(R.drawable.button_change_color);

        textColorBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textFillBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textTypeBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textMinusBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textPlusBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textRemoveBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textFontBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        paintBrushBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        paintColorBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        paintEraserBtn.setBackgroundResource(R.drawable.sub_button_change_color);

        sharpBtn.setBackgroundResource(R.drawable.button_change_color);
        imageConfigBtn.setBackgroundResource(R.drawable.button_change_color);
        textBtn.setBackgroundResource(R.drawable.button_change_color);
        bordersBtn.setBackgroundResource(R.drawable.button_change_color);
        stickersBtn.setBackgroundResource(R.drawable.button_change_color);
        paintBtn.setBackgroundResource(R.drawable.button_change_color);
        masksBtn.setBackgroundResource(R.drawable.button_change_color);
        leaksBtn.setBackgroundResource(R.drawable.button_change_color);
    }

    /**
     * Removes the text_border frame from the first textCount TextViews. A null entry is caught and
     * logged, and the loop stops there.
     */
    public void clearTextHighlights() {
        try {
            Log.i("current texts count", String.valueOf(textCount));
            // textCount is kept equal to textViews.size(), so the index stays in range.
            for (int i = 0; i < textCount; i++) {
                textViews.get(i).setBackgroundResource(0);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Creates and shows a new dialog on each call and replaces the stored reference. Two
     * overlapping tasks therefore leave the earlier dialog without a reference.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this, R.style.progress_dialog);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    /**
     * Request 1 returns from the crop screen: the cropped file is decoded, fitted to the screen
     * width, centred, and becomes the new working and GPU image, then the file is deleted.
     * Requests 136 and 137 return from the stickers and backgrounds stores: the returned id is
     * looked up in the saved JSON list and a thumbnail for that pack is added to the matching
     * strip.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop results are read only with RESULT_OK. A cancelled crop leaves everything as it was.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri resultUri = null;
                try {
                    // A null data intent throws here and lands in the NullPointerException catch,
                    // which shows cant_get_image.
                    resultUri = (Uri) data.getParcelableExtra("result");
                    originalBitmap = ImageUtils.decodeBitmap(appContext, resultUri, screenWidth, screenWidth, orientation);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
                    layoutParams.addRule(RelativeLayout.BELOW, adLayout.getId());
                    rootLayout.setLayoutParams(layoutParams);
                    imageView.setScaleX(1);
                    imageView.setScaleY(1);
                    imageView.setRotation(0);
                    // The pivot is set from the decoded size and set again after scaling, so later
                    // rotation and scaling turn about the middle of the scaled bitmap.
                    imageView.setPivotX(originalBitmap.getWidth() / 2);
                    imageView.setPivotY(originalBitmap.getHeight() / 2);
                    int newWidth;
                    int newHeight;
                    Float scaleX;
                    Float scaleY;
                    int originalWidth;
                    int originalHeight;
                    originalWidth = originalBitmap.getWidth();
                    originalHeight = originalBitmap.getHeight();
                    // Wide images get width screenWidth and a height scaled by the same ratio and
                    // rounded down. Others get height screenWidth. Example: screen 1080 and a
                    // 2160x1440 image give ratio 0.5, a new size of 1080x720 and a translateY of
                    // 540 - 360 = 180.
                    if (originalWidth > originalHeight) {
                        newWidth = screenWidth;
                        double ratio = (double) screenWidth / originalWidth;
                        newHeight = (int) Math.floor(originalHeight * ratio);
                        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
                        scaleX = (float) screenWidth / originalWidth;
                        scaleY = (float) newHeight / originalHeight;
                        Matrix m = new Matrix();
                        Float translateY = screenWidth / (float) 2 - (newHeight / (float) 2);
                        // Both axes use the same ratio, so the matrix scales without distortion.
                        imageMatrix.postScale(scaleX, scaleX);
                        imageMatrix.postTranslate(0, translateY);
                    } else {
                        // Tall or square images: ratio is screenWidth / height. Example: 1440x2160
                        // on a 1080 screen becomes 720x1080 with a translateX of 180.
                        newHeight = screenWidth;
                        double ratio = (double) screenWidth / originalHeight;
                        newWidth = (int) Math.floor(originalWidth * ratio);
                        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
                        scaleY = (float) screenWidth / originalHeight;
                        scaleX = (float) newWidth / originalWidth;
                        Matrix m = new Matrix();
                        Float translateX = screenWidth / (float) 2 - (newWidth / (float) 2);
                        imageMatrix.postScale(scaleY, scaleY);
                        imageMatrix.postTranslate(translateX, 0);
                    }
                    imageView.setImageMatrix(imageMatrix);
                    // Pivot at the centre of the scaled bitmap, for example (540, 360) for
                    // 1080x720.
                    imageView.setPivotX(originalBitmap.getWidth() / 2);
                    imageView.setPivotY(originalBitmap.getHeight() / 2);
                    if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                        imageView.setX(0);
                        imageView.setY(screenWidth / 2 - originalBitmap.getHeight() / 2);
                    } else {
                        imageView.setY(0);
                        imageView.setX(screenWidth / 2 - originalBitmap.getWidth() / 2);
                    }
                    imageView.setImageBitmap(originalBitmap);
                    imageView.invalidate();
                    // setImageSize("square") resets the container, scale and rotation and
                    // re-centres the image again, so it settles in square mode.
                    setImageSize("square");
                    currentBitmap = originalBitmap;
                    // Half-size copy for blurring: 1080x720 becomes 540x360. previewBitmap points
                    // at the same copy until the next blur.
                    scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth() / 2, originalBitmap.getHeight() / 2, true);
                    previewBitmap = scaledBitmap;
                    // Filters and leaks now start from the cropped image.
                    gpuRenderer.setImage(originalBitmap);
                    // Deletes the file at the result Uri's path once the bitmap is in memory.
                    File temp = new File(resultUri.getPath());
                    temp.delete();
                } catch (NullPointerException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DashActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        }
                    });
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 136) {
            // Stores return their pack id in the "result" extra. A missing extra or a canceled
            // store adds nothing.
            if (resultCode == RESULT_OK && data != null) {
                // The loop adds a thumbnail for the first JSON entry whose id equals the result
                // and then stops.
                String result = data.getStringExtra("result");
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                String storeInJsonString = sharedPrefs.getString("stickers_store_in", "[]");
                Log.i("dash_activity", "store_in_json: " + storeInJsonString);
                try {
                    JSONArray jsonArray = new JSONArray(storeInJsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Object.equals is used, so the stored id must be a String equal to the
                        // returned one to match.
                        if (jsonObject.get("id").equals(result)) {
                            ImageView thumb = new ImageView(DashActivity.this);
                            thumb.setPadding(10, 10, 10, 10);
                            File stickers = new File(appContext.getFilesDir().getAbsolutePath());
                            Log.i("dash_activity", "store file: " + stickers.getAbsolutePath());
                            // Sticker pack covers are read from <filesDir>/<folder>/<folder>.png.
                            // Background covers use .jpg.
                            thumb.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + stickers.getAbsolutePath() + "/" + jsonObject.getString("folder") + "/" + jsonObject.getString("folder") + ".png"));
                            thumb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        clearNavSelection(stickersBtnsLayout);
                                        view.setBackgroundResource(R.drawable.buttons_border);
                                        loadStickers(jsonObject.getString("folder"), false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Added at position 0, so the newest pack comes first. It is sized a
                            // seventh of the screen width after insertion, once it has layout
                            // params.
                            stickersBtnsLayout.addView(thumb, 0);
                            thumb.getLayoutParams().height = screenWidth / 7;
                            thumb.getLayoutParams().width = screenWidth / 7;
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 137) {
            // Same lookup as 136, but in the backgrounds_store_in list.
            if (resultCode == RESULT_OK && data != null) {
                String result = data.getStringExtra("result");
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                String storeInJsonString = sharedPrefs.getString("backgrounds_store_in", "[]");
                Log.i("dash_activity", "store_in_json: " + storeInJsonString);
                try {
                    JSONArray jsonArray = new JSONArray(storeInJsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.get("id").equals(result)) {
                            ImageView thumb = new ImageView(DashActivity.this);
                            thumb.setPadding(10, 10, 10, 10);
                            File stickers = new File(appContext.getFilesDir().getAbsolutePath());
                            Log.i("dash_activity", "store file: " + stickers.getAbsolutePath());
                            // Tapping the cover loads that pack's items from internal storage and
                            // swaps the pack strip for the items strip.
                            thumb.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + stickers.getAbsolutePath() + "/" + jsonObject.getString("folder") + "/" + jsonObject.getString("folder") + ".jpg"));
                            thumb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        clearSelection();
                                        clearNavSelection(backgroundsPackLayout);
                                        view.setBackgroundResource(R.drawable.buttons_border);
                                        loadBackgrounds(jsonObject.getString("folder"), false);
                                        hideView(backgroundsPackNav);
                                        showView(backgroundsInNav);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Inserted at position 2 of the pack strip and sized a fifth of the
                            // screen width.
                            backgroundsPackLayout.addView(thumb, 2);
                            thumb.getLayoutParams().height = screenWidth / 5;
                            thumb.getLayoutParams().width = screenWidth / 5;
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets up the screen in order: views and preferences, ads for non-pro users, the square
     * container, the brush dialog, all button and slider listeners, the store pack strips, and
     * last a task that decodes the photo. That task's onPostExecute places the image, builds the
     * swatch row, creates currentFilter and shows the blurred backdrop. Until it ends,
     * originalBitmap and the bitmaps made from it are null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash);
        MyApplication application = (MyApplication) getApplication();
        // Creates the app tracker through MyApplication. The returned tracker is not kept here.
        application.getTracker(MyApplication.TrackerType.APP_TRACKER);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        statusBarHeight = statusBarHeight();
        // 50 dp in pixels, for example 150 at density 3. dispatchTouchEvent subtracts it from
        // touch points.
        toolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        appContext = getApplicationContext();
        effectsBtn = (TextView) this.findViewById(R.id.effects_btn);
        rotateBtn = (ImageView) this.findViewById(R.id.rotate_btn);
        flipHBtn = (ImageView) this.findViewById(R.id.flip_h_btn);
        flipVBtn = (ImageView) this.findViewById(R.id.flip_v_btn);
        roundedBtn = (ImageView) this.findViewById(R.id.rounded_btn);
        brightnessBtn = (ImageView) this.findViewById(R.id.brightness_btn);
        gammaBtn = (ImageView) this.findViewById(R.id.gamma_btn);
        sharpBtn = (ImageView) this.findViewById(R.id.sharp_btn);
        contrastBtn = (ImageView) this.findViewById(R.id.contrast_btn);
        vignetteBtn = (ImageView) this.findViewById(R.id.vignette_btn);
        rotate45Btn = (ImageView) this.findViewById(R.id.rotate45_btn);
        scaleBtn = (ImageView) this.findViewById(R.id.scale_btn);
        saturationBtn = (ImageView) this.findViewById(R.id.saturation_btn);
        bgBtn = (ImageView) this.findViewById(R.id.bg_btn);
        backgroundBtn = (TextView) this.findViewById(R.id.background_btn);
        textBtn = (TextView) this.findViewById(R.id.text_btn);
        textColorBtn = (ImageView) this.findViewById(R.id.text_color_btn);
        textFillBtn = (ImageView) this.findViewById(R.id.text_fill_btn);
        textTypeBtn = (ImageView) this.findViewById(R.id.text_type_btn);
        textMinusBtn = (ImageView) this.findViewById(R.id.text_minus_btn);
        textPlusBtn = (ImageView) this.findViewById(R.id.text_plus_btn);
        textRemoveBtn = (ImageView) this.findViewById(R.id.text_remove_btn);
        textFontBtn = (ImageView) this.findViewById(R.id.text_font_btn);
        blurBtn = (TextView) this.findViewById(R.id.blur_btn);
        imageConfigBtn = (TextView) this.findViewById(R.id.image_config_btn);
        imageScreenBtn = (ImageView) this.findViewById(R.id.image_screen_btn);
        bordersBtn = (TextView) this.findViewById(R.id.borders_btn);
        borderColorBtn = (ImageView) this.findViewById(R.id.border_color_btn);
        borderRemoveBtn = (ImageView) this.findViewById(R.id.border_remove_btn);
        imageCropBtn = (ImageView) this.findViewById(R.id.image_crop_btn);
        stickersBtn = (TextView) this.findViewById(R.id.stickers_btn);
        smileyEmojiBtn = (ImageView) this.findViewById(R.id.smiley_emoji_btn);
        symbolsEmojiBtn = (ImageView) this.findViewById(R.id.symbols_emoji_btn);
        placesEmojiBtn = (ImageView) this.findViewById(R.id.places_emoji_btn);
        objectsEmojiBtn = (ImageView) this.findViewById(R.id.objects_emoji_btn);
        natureEmojiBtn = (ImageView) this.findViewById(R.id.nature_emoji_btn);
        specialEmojiBtn = (ImageView) this.findViewById(R.id.special_emoji_btn);
        tagsBtn = (ImageView) this.findViewById(R.id.tags_btn);
        flowerCrownsBtn = (ImageView) this.findViewById(R.id.flower_crowns_btn);
        masksBtn = (TextView) this.findViewById(R.id.masks_btn);
        leaksBtn = (TextView) this.findViewById(R.id.leaks_btn);
        imageSizeBtn = (TextView) this.findViewById(R.id.image_size_btn);
        paintBtn = (TextView) this.findViewById(R.id.paint_btn);
        stickersStoreBtn = (ImageView) this.findViewById(R.id.stickers_store_btn);
        backgroundsBackBtn = (ImageView) this.findViewById(R.id.backgrounds_back_btn);
        backgroundsLinesBtn = (ImageView) this.findViewById(R.id.backgrounds_lines_btn);
        backgroundsDotsBtn = (ImageView) this.findViewById(R.id.backgrounds_dots_btn);
        backgroundsLoveBtn = (ImageView) this.findViewById(R.id.backgrounds_love_btn);
        backgroundsObjectsBtn = (ImageView) this.findViewById(R.id.backgrounds_objects_btn);
        backgroundsPatternsBtn = (ImageView) this.findViewById(R.id.backgrounds_patterns_btn);
        backgroundsRemoveBtn = (ImageView) this.findViewById(R.id.backgrounds_remove_btn);
        backgroundsColorBtn = (ImageView) this.findViewById(R.id.backgrounds_color_btn);
        backgroundsStoreBtn = (ImageView) this.findViewById(R.id.backgrounds_store_btn);
        paintTrashBtn = (ImageView) this.findViewById(R.id.paint_trash_btn);
        paintBrushBtn = (ImageView) this.findViewById(R.id.paint_brush_btn);
        paintSlidersBtn = (ImageView) this.findViewById(R.id.paint_sliders_btn);
        paintColorBtn = (ImageView) this.findViewById(R.id.paint_color_btn);
        paintEraserBtn = (ImageView) this.findViewById(R.id.paint_eraser_btn);
        paintView = (PaintView) this.findViewById(R.id.paint_view);
        // The default brush is applied before any panel opens: its own default color, size 0.5 and
        // opacity 0.5, on a transparent background.
        currentBrush = BrushLoader.loadBrushes(getApplicationContext())[brushIndexDefault];
        brushPreviewId = currentBrush.iconIds[0];
        // The drawing cache stays on for the paint view.
        paintView.setDrawingCacheEnabled(true);
        paintView.setBrush(currentBrush);
        setBrushColor(currentBrush.defaultColor);
        setBrushSize(brushSize);
        setBrushOpacity(0.5f);
        // A transparent background lets the photo show through the painting.
        paintView.setDrawingBgColor(0x00000000);

        effectsNav = (HorizontalScrollView) this.findViewById(R.id.effects_nav);
        actionsNav = (HorizontalScrollView) this.findViewById(R.id.actions_nav);
        roundedSlider = (SeekBar) this.findViewById(R.id.rounded_slider);
        rotateSlider = (SeekBar) this.findViewById(R.id.rotate_slider);
        brightnessSlider = (SeekBar) this.findViewById(R.id.brightness_slider);
        gammaSlider = (SeekBar) this.findViewById(R.id.gamma_slider);
        blurSlider = (SeekBar) this.findViewById(R.id.blur_slider);
        sharpSlider = (SeekBar) this.findViewById(R.id.sharp_slider);
        contrastSlider = (SeekBar) this.findViewById(R.id.contrast_slider);
        vignetteSlider = (SeekBar) this.findViewById(R.id.vignette_slider);
        scaleSlider = (SeekBar) this.findViewById(R.id.scale_slider);
        saturationSlider = (SeekBar) this.findViewById(R.id.saturation_slider);
        borderWeightSlider = (SeekBar) this.findViewById(R.id.border_weight_slider);
        imageView = (ImageView) this.findViewById(R.id.imgView);
        overlayView = (ImageView) this.findViewById(R.id.back_v);
        rootLayout = (RelativeLayout) this.findViewById(R.id.root);
        slidersLayout = (ViewGroup) this.findViewById(R.id.sliders_layout);
        balanceNav = (ViewGroup) this.findViewById(R.id.balance_nav);
        imageConfigNav = (ViewGroup) this.findViewById(R.id.image_config_nav);
        backgroundsNav = (ViewGroup) this.findViewById(R.id.backgrounds_nav);
        bordersNav = (ViewGroup) this.findViewById(R.id.borders_nav);
        fontsNav = (ViewGroup) this.findViewById(R.id.fonts_nav);
        textNav = (ViewGroup) this.findViewById(R.id.text_nav);
        colorsNav = (ViewGroup) this.findViewById(R.id.colors_nav);
        stickersNav = (ViewGroup) this.findViewById(R.id.stickers_nav);
        masksNav = (ViewGroup) this.findViewById(R.id.masks_nav);
        stickersBtnsLayout = (ViewGroup) this.findViewById(R.id.stickers_btns_layout);
        backgroundsPackLayout = (ViewGroup) this.findViewById(R.id.backgrounds_pack_layout);
        backgroundsPackScroll = (ViewGroup) this.findViewById(R.id.backgrounds_pack_scroll);
        backgroundsInLayout = (ViewGroup) this.findViewById(R.id.backgrounds_in_layout);
        backgroundsInScroll = (ViewGroup) this.findViewById(R.id.backgrounds_in_scroll);
        backgroundsInNav = (ViewGroup) this.findViewById(R.id.backgrounds_in_nav);
        backgroundsPackNav = (ViewGroup) this.findViewById(R.id.backgrounds_pack_nav);
        paintNav = (ViewGroup) this.findViewById(R.id.paintNav);
        brushesNav = (ViewGroup) this.findViewById(R.id.brushes_nav);
        brushesLayout = (ViewGroup) this.findViewById(R.id.brushes_layout);
        leaksLayout = (LinearLayout) this.findViewById(R.id.leaks_layout);
        leaksNav = (ViewGroup) this.findViewById(R.id.leaks_nav);
        stickersGrid = (GridView) this.findViewById(R.id.stickers_grid);
        density = (int) appContext.getResources().getDisplayMetrics().density;
        bitmapCache = new ArrayList<Bitmap>();
        filterOverlay = new jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter();
        gpuPreview = new jp.co.cyberagent.android.gpuimage.GPUImage(this);
        effectsLayout = (LinearLayout) this.findViewById(R.id.effects_layout);
        bordersLayout = (LinearLayout) this.findViewById(R.id.borders_layout);
        masksLayout = (LinearLayout) this.findViewById(R.id.masks_layout);
        fontsLayout = (LinearLayout) this.findViewById(R.id.fonts_layout);
        final LinearLayout colorsLayout = (LinearLayout) this.findViewById(R.id.colors_layout);
        actionsLayout = (ViewGroup) this.findViewById(R.id.actions_layout);

        // Each list preference stores an index into a resource array. photo_quality 3, the
        // default, picks the fourth entry of photoQualityValues and parses it as an int.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // photo_type defaults to index 0 and photo_size to index 3.
        photoType = getResources().getStringArray(R.array.photoTypeValues)[sharedPrefs.getInt("photo_type", 0)];
        photoQuality = Integer.parseInt(getResources().getStringArray(R.array.photoQualityValues)[sharedPrefs.getInt("photo_quality", 3)]);
        saveOnShare = sharedPrefs.getBoolean("save_on_share", false);
        suggestedColor = sharedPrefs.getBoolean("suggested_color", false);
        photoSize = Integer.parseInt(getResources().getStringArray(R.array.photoSizeValues)[sharedPrefs.getInt("photo_size", 3)]);
        proPurchased = sharedPrefs.getBoolean("isProPurchased", false);
        adLayout = (RelativeLayout) this.findViewById(R.id.ad_layout);
        // Ads are built only without a recorded pro purchase: a Facebook interstitial, a Facebook
        // banner in the ad area with an AdMob banner added if that banner fails, and an AdMob
        // interstitial that retries after each failed load.
        if (!proPurchased) {
            loadFacebookInterstitial();
            // The banner is 50 dp high and is added to adLayout before it loads.
            com.facebook.ads.AdView bannerView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            bannerAd = bannerView;
            adLayout.addView(bannerView);
            bannerView.setAdListener(new com.facebook.ads.AdListener() {

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {

                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    // fall back to an AdMob banner when the Facebook banner fails
                    final AdView adView = new AdView(DashActivity.this);
                    adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
                    adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adLayout.addView(adView);
                    final com.google.android.gms.ads.AdRequest bannerRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    try {
                        adView.loadAd(bannerRequest);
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
            // loadAd exceptions are caught so a banner problem cannot stop onCreate.
            try {
                bannerView.loadAd();
            } catch (Exception e) {
                // a failed banner load is ignored
            }
            // AdMob interstitial, shown by showAdmobInterstitial as a fallback to the Facebook
            // one.
            admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
            admobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
            adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            admobInterstitial.loadAd(adRequest);
            // The listener is set after the first loadAd, so it handles results from that load on.
            admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Each failure builds a fresh request and loads again at once.
                    adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    admobInterstitial.loadAd(adRequest);
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {

                }
            });
        }
        Log.i("dash_activity", "share with tags: " + shareWithTags);
        imageLayout = (MaskableFrameLayout) this.findViewById(R.id.image_layout);
        // Screen size from ImageUtils. Only the width drives layout here.
        Point screenSize = ImageUtils.getScreenSize(getWindowManager().getDefaultDisplay());

        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        Log.i("screen width:", String.valueOf(screenWidth));
        Log.i("screen height:", String.valueOf(screenHeight));
        // Loader options kept in imageOptions. The loadImageSync calls in this class do not pass
        // them.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        // The container is a screenWidth square placed below the ad area.
        RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
        lP.addRule(RelativeLayout.BELOW, adLayout.getId());
        // Pro users also get a 50 px top margin on the container.
        if (proPurchased) {
            lP.setMargins(0, 50, 0, 0);
        }
        rootLayout.setLayoutParams(lP);

        // Brush settings dialog, built once and reused by the sliders button. Its sliders only
        // update brushSize and brushOpacity, and OK applies both to the paint view. Cancel leaves
        // the fields changed but not applied.
        final com.afollestad.materialdialogs.MaterialDialog dialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .customView(R.layout.brush_dialog, true)
                .positiveText(R.string.ok)
                .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                .negativeText(android.R.string.cancel)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        setBrushSize(brushSize);
                        setBrushOpacity(brushOpacity);
                    }
                }).build();

        // The dialog's custom view is looked up right after build, so its sliders exist before the
        // dialog is first shown.
        SeekBar sizeSlider = (SeekBar) dialog.getCustomView().findViewById(R.id.size_seek);
        sizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 50 gives size 0.5. Changes made from code count too.
                brushSize = progress / 100f;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Opacity never goes below 0.10: progress 0 gives 0.10 and progress 90 gives 1.00.
        SeekBar opacitySlider = (SeekBar) dialog.getCustomView().findViewById(R.id.opacity_seek);
        opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user update brushOpacity.
                if (fromUser) {
                    brushOpacity = (progress + 10) / 100f;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        // The sample shows the first icon of the default brush.
        brushSample = (BrushSampleView) dialog.getCustomView().findViewById(R.id.brush_sample);
        brushGrid = (GridView) dialog.getCustomView().findViewById(R.id.brush_grid);
        brushSample.setSample(brushPreviewId);

        // Loaded once here, and brushIconIds takes the first icon of each brush in the same order.
        brushes = BrushLoader.loadBrushes(getApplicationContext());
        for (Brush brush : brushes) {
            brushIconIds.add(brush.iconIds[0]);
        }
        // Color item in the backgrounds panel: sets target 1 and opens the swatches.
        backgroundsColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackgroundColorPicker();
            }
        });
        backgroundsRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeBackground();
            }
        });
        // Back arrow in the backgrounds items strip returns to the pack strip.
        backgroundsBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetNavHighlights();
                hideAllNavs();
                clearTextHighlights();
                showView(backgroundsNav);
                showView(backgroundsPackNav);
            }
        });
        // Clears the painting, leaving the photo and stickers.
        paintTrashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paintView.clear();
            }
        });
        // Brush colors use target 6. The swatch row moves above the paint panel so the two do not
        // overlap, and hideAllNavs moves it back.
        paintColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorTarget = 6;
                RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lP.addRule(RelativeLayout.ABOVE, paintNav.getId());
                colorsNav.setLayoutParams(lP);
                // Reapplies the chosen brush in case the eraser is active, so picked colors paint.
                paintView.setBrush(BrushLoader.loadBrushes(getApplicationContext())[brushIndexDefault]);
                resetNavHighlights();
                setBackgroundColorRes(paintBtn, R.color.pressed_color);
                setBackgroundColorRes(paintColorBtn, R.color.pressed_color);
                hideView(brushesNav);
                showView(colorsNav);
            }
        });
        // The eraser is the first of the eraser brushes, with the current opacity and size.
        // brushIndexDefault is left unchanged, so the brush and color buttons return to the chosen
        // brush.
        paintEraserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The eraser list is loaded fresh on each tap.
                Brush[] brushes = BrushLoader.loadEraserBrushes(appContext);
                paintView.setBrush(brushes[0]);
                setBrushOpacity(brushOpacity);
                setBrushSize(brushSize);
                resetNavHighlights();
                setBackgroundColorRes(paintBtn, R.color.pressed_color);
                setBackgroundColorRes(paintEraserBtn, R.color.pressed_color);
                hideView(colorsNav);
                hideView(brushesNav);
            }
        });
        // Opens the shared brush dialog built above.
        paintSlidersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        // The brush strip is built on the first tap. Each tap also reapplies the chosen brush and
        // toggles the strip.
        paintBrushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // loadBrushes needs brushIconIds and brushes, both filled earlier in onCreate.
                if (!brushesLoaded) {
                    loadBrushes();
                    brushesLoaded = true;
                }
                // Reapplying the brush here replaces the eraser with the chosen brush.
                paintView.setBrush(BrushLoader.loadBrushes(getApplicationContext())[brushIndexDefault]);
                resetNavHighlights();
                // A second tap while the strip is visible closes it and the swatches. Otherwise it
                // opens and both buttons are highlighted.
                if (brushesNav.getVisibility() == View.VISIBLE) {
                    hideView(brushesNav);
                    hideView(colorsNav);
                } else {
                    showView(brushesNav);
                    setBackgroundColorRes(paintBtn, R.color.pressed_color);
                    setBackgroundColorRes(paintBrushBtn, R.color.pressed_color);
                }
            }
        });
        // The leaks strip opens at once, and loadLeaks fills it the first time.
        leaksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetNavHighlights();
                setBackgroundColorRes(leaksBtn, R.color.pressed_color);
                hideAllNavs();
                clearTextHighlights();
                showView(leaksNav);
                // The strip is filled only once, guarded by leaksLoaded.
                if (!leaksLoaded) {
                    loadLeaks();
                    leaksLoaded = true;
                }
            }
        });
        // An empty mode toggles between square and original.
        imageSizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetNavHighlights();
                hideAllNavs();
                clearTextHighlights();
                setImageSize("");
            }
        });
        // Opens the paint panel and turns painting on, which hideAllNavs turns off again.
        paintBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetNavHighlights();
                hideAllNavs();
                clearTextHighlights();
                showView(paintNav);
                setBackgroundColorRes(paintBtn, R.color.pressed_color);
                // Painting stays active until another panel button or the back key calls
                // hideAllNavs.
                paintView.setActive(true);
            }
        });
        // Store screens report back in onActivityResult under request code 136 for stickers and
        // 137 for backgrounds.
        stickersStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashActivity.this, StoreActivity.class);
                intent.putExtra("store_type", "stickers");
                startActivityForResult(intent, 136);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        backgroundsStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DashActivity.this, StoreActivity.class);
                intent.putExtra("store_type", "backgrounds");
                startActivityForResult(intent, 137);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        // Asks for text in a dialog and turns it into a text sticker, while fewer than
        // maxTextCount texts exist.
        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // At 10 texts, the default maxTextCount, the tap does nothing.
                    if (textCount < maxTextCount) {
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(DashActivity.this)
                                .content(R.string.enter_your_text)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                                .inputType(InputType.TYPE_CLASS_TEXT |
                                        InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                                        InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                                .input(R.string.enter_text, R.string.empty, false, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                        String inputText = input.toString();
                                        // matches("") is true only for the empty string, which
                                        // shows a toast. A single space still makes a sticker.
                                        if (inputText.matches("")) {
                                            Toast.makeText(DashActivity.this, R.string.text_empty, Toast.LENGTH_SHORT).show();
                                        } else {
                                            resetNavHighlights();
                                            setBackgroundColorRes(textBtn, R.color.sub_color);
                                            clearTextHighlights();
                                            hideAllNavs();
                                            showView(fontsNav);
                                            showView(textNav);
                                            // The TextView is the style holder for the sticker. It
                                            // starts white, on a single line, without extra font
                                            // padding.
                                            TextView txtView = new TextView(DashActivity.this);
                                            txtView.setText(inputText);
                                            txtView.setSingleLine(true);
                                            txtView.setIncludeFontPadding(false);
                                            // baseTextSize + 32 in sp, 33 sp with the starting
                                            // value.
                                            txtView.setTextSize(baseTextSize + 32);
                                            txtView.setTextColor(0xffffffff);
                                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams.topMargin = -5;
                                            txtView.setLayoutParams(layoutParams);
                                            // New text starts in the Tahoma.ttf asset, set into
                                            // the shared typeface field.
                                            typeface = Typeface.createFromAsset(getAssets(), "Tahoma.ttf");
                                            txtView.setTypeface(typeface);
                                            // The sticker is rendered before the text_border frame
                                            // is set, so the frame is not part of the sticker's
                                            // picture.
                                            addStickerView(ImageUtils.textToBitmap(txtView));
                                            // The frame marks the active text. clearTextHighlights
                                            // removes it.
                                            txtView.setBackgroundResource(R.drawable.text_border);
                                            activeText = txtView;
                                            // The new sticker is last in stickerViews, and
                                            // textViews.add below puts its TextView at the same
                                            // index.
                                            activeStickerIndex = stickerViews.size() - 1;
                                            textCount++;
                                            textViews.add(txtView);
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
        // Toggles between filling the square with the image and fitting it.
        imageScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    hideAllNavs();
                    resetNavHighlights();
                    setBackgroundColorRes(imageConfigBtn, R.color.pressed_color);
                    showView(imageConfigNav);
                    // Rotation goes back to 0 in both states.
                    imageView.setRotation(0);
                    imageView.setPivotX(originalBitmap.getWidth() / 2);
                    imageView.setPivotY(originalBitmap.getHeight() / 2);
                    // State 1 fills the square with the short side. Example: a 1080x720 image on a
                    // 1080 screen gets scale 1080/720 = 1.5 about its centre pivot, so its left
                    // and right edges fall outside the square.
                    if (fullscreenMode == 1) {
                        if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                            imageView.setX(0);
                            imageView.setY(screenWidth / 2 - originalBitmap.getHeight() / 2);
                            // Scale is the screen width over the short side, which for a wide
                            // image is its height.
                            float d = ((float) screenWidth / originalBitmap.getHeight());
                            imageView.setScaleX(d);
                            imageView.setScaleY(d);
                            Log.i("dash_activity", "screen_width: " + screenWidth);
                            Log.i("dash_activity", "height: " + originalBitmap.getHeight());
                            Log.i("dash_activity", "width: " + originalBitmap.getWidth());
                            Log.i("dash_activity", "d: " + d);
                        } else {
                            imageView.setY(0);
                            imageView.setX(screenWidth / 2 - originalBitmap.getWidth() / 2);
                            float d = ((float) screenWidth / originalBitmap.getWidth());
                            imageView.setScaleX(d);
                            imageView.setScaleY(d);
                            Log.i("dash_activity", "screen_width: " + screenWidth);
                            Log.i("dash_activity", "height: " + originalBitmap.getHeight());
                            Log.i("dash_activity", "width: " + originalBitmap.getWidth());
                            Log.i("dash_activity", "d: " + d);
                        }
                        // The icon changes to show the tap that comes next.
                        imageScreenBtn.setImageResource(R.drawable.ic_inscreen);
                        rotation = 0;
                        fullscreenMode = 2;
                    } else {
                        // State 2 restores scale 1 and centres the image using the container's
                        // measured size.
                        imageView.setScaleX(1);
                        imageView.setScaleY(1);
                        imageView.setRotation(0);
                        if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
                            // Centred on the container's measured width or height rather than
                            // screenWidth, which differs only in original mode.
                            imageView.setX(rootLayout.getWidth() / 2 - originalBitmap.getWidth() / 2);
                            imageView.setY(0);
                        } else {
                            imageView.setY(rootLayout.getHeight() / 2 - originalBitmap.getHeight() / 2);
                            imageView.setX(0);
                        }
                        rotation = 0;
                        imageScreenBtn.setImageResource(R.drawable.ic_fullscreen);
                        fullscreenMode = 1;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        });
        // Opens the font strip, built on the first tap.
        textFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                resetNavHighlights();
                setBackgroundColorRes(textBtn, R.color.pressed_color);
                setBackgroundColorRes(textFontBtn, R.color.sub2_color);
                // Guarded by fontsLoaded so the samples are added once.
                if (!fontsLoaded) {
                    loadFonts();
                    fontsLoaded = true;
                }
                showView(fontsNav);
            }
        });
        // Opens the masks strip, built on the first tap.
        masksBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                resetNavHighlights();
                setBackgroundColorRes(masksBtn, R.color.pressed_color);
                hideAllNavs();
                // The panel is shown before loadMasks adds its items.
                showView(masksNav);
                if (!masksLoaded) {
                    loadMasks();
                    masksLoaded = true;
                }
            }
        });
        // Each pack button loads its asset folder into the items strip and swaps the pack strip
        // for it.
        backgroundsDotsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(backgroundsPackLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                // Folder names are sub-folders of assets/backgrounds.
                loadBackgrounds("dots", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsLinesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(backgroundsPackLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("lines", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsPatternsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(backgroundsPackLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("patterns", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsObjectsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(backgroundsPackLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("objects", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        backgroundsLoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(backgroundsPackLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("love", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });
        // Opening stickers starts on the special emoji set and marks its button.
        stickersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                hideAllNavs();
                clearNavSelection(stickersBtnsLayout);
                // The special emoji button is marked by hand because this tap came from the main
                // stickers button.
                specialEmojiBtn.setBackgroundResource(R.drawable.buttons_border);
                loadStickers("emoji/special", true);
                showView(stickersNav);
                resetNavHighlights();
                setBackgroundColorRes(stickersBtn, R.color.pressed_color);
            }
        });
        // Each set button lists its asset folder under assets/stickers and shows the grid.
        tagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                hideAllNavs();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav);
                loadStickers("tags", true);
            }
        });
        flowerCrownsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                hideAllNavs();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav);
                loadStickers("crowns", true);
            }
        });
        smileyEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                hideAllNavs();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav);
                loadStickers("emoji/smiley", true);
            }
        });
        natureEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                hideAllNavs();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav);
                loadStickers("emoji/nature", true);
            }
        });
        // The special emoji button repeats the default set the stickers button opens.
        specialEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                hideAllNavs();
                showView(stickersNav);
                loadStickers("emoji/special", true);
            }
        });
        symbolsEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                hideAllNavs();
                showView(stickersNav);
                loadStickers("emoji/symbols", true);
            }
        });
        placesEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                hideAllNavs();
                showView(stickersNav);
                loadStickers("emoji/places", true);
            }
        });
        objectsEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                hideAllNavs();
                clearNavSelection(stickersBtnsLayout);
                view.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav);
                loadStickers("emoji/objects", true);
            }
        });
        // Sends the current photo Uri to the crop screen. The result comes back under request code
        // 1.
        imageCropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                Intent intent = new Intent(DashActivity.this, CropActivity.class);
                // imageUri is null until the first load has read it from the intent.
                intent.putExtra("image_uri", imageUri);
                startActivityForResult(intent, 1);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        // Text color uses target 3 with the alpha slider on, and the font strip is closed first.
        textColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    hideView(fontsNav);
                    showColorPicker(true, 3);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        borderColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                // Target 4 frames the photo with a BorderDrawable of the picked color at
                // borderWidth.
                showColorPicker(false, 4);
            }
        });
        // Removes any border, stroke or frame from imageView and resets borderColor and
        // borderWidth.
        borderRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackgroundDrawable(null);
                    } else {
                        imageView.setBackground(null);
                    }
                    // Black at width 2 matches the weight slider's minimum, so the next slider
                    // move starts from a thin black stroke.
                    borderColor = 0xff000000;
                    borderWidth = 2;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Restores previously bought sticker packs from the stickers_store_in JSON list. Each
        // cover opens its folder from internal storage.
        String storeInJsonString = sharedPrefs.getString("stickers_store_in", "[]");
        try {
            JSONArray jsonArray = new JSONArray(storeInJsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                ImageView thumb = new ImageView(DashActivity.this);
                thumb.setPadding(10, 10, 10, 10);
                File stickers = new File(appContext.getFilesDir().getAbsolutePath());
                Log.i("dash_activity", "store file: " + stickers.getAbsolutePath());
                // Covers are read synchronously while onCreate runs.
                thumb.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + stickers.getAbsolutePath() + "/" + jsonObject.getString("folder") + "/" + jsonObject.getString("folder") + ".png"));
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            clearNavSelection(stickersBtnsLayout);
                            view.setBackgroundResource(R.drawable.buttons_border);
                            loadStickers(jsonObject.getString("folder"), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Each cover is inserted at position 0, so after the loop they appear in reverse
                // list order, before the built-in set buttons.
                stickersBtnsLayout.addView(thumb, 0);
                thumb.getLayoutParams().height = screenWidth / 7;
                thumb.getLayoutParams().width = screenWidth / 7;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The sticker set strip is a seventh of the screen width high, like its items.
        stickersBtnsLayout.getLayoutParams().height = screenWidth / 7;
        // Restores bought background packs the same way, from backgrounds_store_in.
        storeInJsonString = sharedPrefs.getString("backgrounds_store_in", "[]");
        try {
            JSONArray jsonArray = new JSONArray(storeInJsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                ImageView thumb = new ImageView(DashActivity.this);
                thumb.setPadding(10, 10, 10, 10);
                File stickers = new File(appContext.getFilesDir().getAbsolutePath());
                Log.i("dash_activity", "store file: " + stickers.getAbsolutePath());
                thumb.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + stickers.getAbsolutePath() + "/" + jsonObject.getString("folder") + "/" + jsonObject.getString("folder") + ".jpg"));
                thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            clearSelection();
                            clearNavSelection(backgroundsPackLayout);
                            view.setBackgroundResource(R.drawable.buttons_border);
                            loadBackgrounds(jsonObject.getString("folder"), false);
                            hideView(backgroundsPackNav);
                            showView(backgroundsInNav);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Each cover is inserted at position 2, so later list entries land before earlier
                // ones.
                backgroundsPackLayout.addView(thumb, 2);
                thumb.getLayoutParams().height = screenWidth / 5;
                thumb.getLayoutParams().width = screenWidth / 5;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickersBtnsLayout.getLayoutParams().height = screenWidth / 7;

        // Text fill uses target 2 with the alpha slider on.
        textFillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    hideView(fontsNav);
                    // Target 2 colors the active TextView's background and renders its sticker again.
                    showColorPicker(true, 2);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Edits the active text in a dialog prefilled with its current words.
        textTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    hideView(fontsNav);
                    resetNavHighlights();
                    setBackgroundColorRes(textBtn, R.color.pressed_color);
                    // Reading activeText here throws when no text exists, so the dialog is not
                    // shown.
                    final String txt = activeText.getText().toString();
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(DashActivity.this)
                            .content(R.string.enter_your_text)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                            .inputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                            .input("", txt, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                    // Retyping updates the TextView and renders the active sticker
                                    // again with its current color, typeface, size and fill.
                                    activeText.setText(input.toString());
                                    stickerViews.get(activeStickerIndex).setWaterMark(ImageUtils.textToBitmap(activeText));
                                }
                            }).callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                    }).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Enlarges the active text by 3 px and re-renders its sticker.
        textPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getTextSize returns pixels, so the new size is set in pixels too. Each tap
                    // adds 3, for example 99 to 102.
                    textSizeValue = activeText.getTextSize();
                    Float newSize = textSizeValue + 3;
                    activeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    stickerViews.get(activeStickerIndex).setWaterMark(ImageUtils.textToBitmap(activeText));
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });
        textMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Each tap takes 3 px away, for example 99 to 96, and re-renders the sticker.
                    textSizeValue = activeText.getTextSize();
                    Float newSize = textSizeValue - 3;
                    activeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                    stickerViews.get(activeStickerIndex).setWaterMark(ImageUtils.textToBitmap(activeText));
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });
        // Hides the active text and its sticker.
        textRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    // Both views become GONE, but neither list drops them, so textCount, the
                    // indexes and the maxTextCount limit count the hidden text as well.
                    activeText.setVisibility(View.GONE);
                    stickerViews.get(activeStickerIndex).setVisibility(View.GONE);
                    hideAllNavs();
                    resetNavHighlights();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });
        // Opens the backgrounds panel on its pack strip.
        backgroundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearTextHighlights();
                resetNavHighlights();
                setBackgroundColorRes(backgroundBtn, R.color.pressed_color);
                hideAllNavs();
                showView(backgroundsNav);
                showView(backgroundsPackNav);
            }
        });
        // Opens the borders strip, built on the first tap.
        bordersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearTextHighlights();
                resetNavHighlights();
                setBackgroundColorRes(bordersBtn, R.color.pressed_color);
                hideAllNavs();
                // Guarded by bordersLoaded so the items are added once.
                if (!bordersLoaded) {
                    loadBorders();
                    bordersLoaded = true;
                }
                showView(bordersNav);
            }
        });
        // Blurs the half-size copy off the UI thread at blurRadius and shows it as the backdrop
        // with the blur slider.
        blurBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    // The task is created here, so each tap blurs again from scaledBitmap.
                    new AsyncTask<Void, Void, Bitmap>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showProgress();
                        }

                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap blur = null;
                            try {
                                // A NullPointerException, for example while scaledBitmap is still
                                // null, posts a toast to the UI thread because doInBackground runs
                                // on a worker thread.
                                blur = BlurUtil.blur(appContext, scaledBitmap, blurRadius);
                            } catch (NullPointerException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(DashActivity.this, R.string.image_not_support, Toast.LENGTH_LONG).show();
                                    }
                                });
                                e.printStackTrace();
                            }
                            return blur;
                        }

                        @Override
                        protected void onPostExecute(Bitmap blur) {
                            // A null blur leaves the panels and the overlay as they were.
                            if (blur != null) {
                                clearTextHighlights();
                                resetNavHighlights();
                                setBackgroundColorRes(blurBtn, R.color.pressed_color);
                                hideAllNavs();
                                // balanceNav is collapsed with GONE so the blur slider takes its
                                // place.
                                goneView(balanceNav);
                                showView(slidersLayout);
                                showView(blurSlider);
                                overlayView.setImageBitmap(blur);
                                overlayShown = true;
                            }
                            hideProgress();
                        }
                    }.execute();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens the image panel with the fullscreen, rotate, scale, flip and crop tools.
        imageConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    clearTextHighlights();
                    resetNavHighlights();
                    setBackgroundColorRes(imageConfigBtn, R.color.pressed_color);
                    hideAllNavs();
                    showView(imageConfigNav);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Each adjustment button shows the sliders panel, the balance bar and its own slider,
        // tinted to mark it.
        saturationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    // The color is a hex string parsed by Color.parseColor.
                    setBackgroundColorHex(saturationBtn, "#60e069");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(balanceNav);
                    showView(saturationSlider);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        brightnessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    setBackgroundColorHex(brightnessBtn, "#60e069");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(balanceNav);
                    showView(brightnessSlider);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        vignetteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    setBackgroundColorHex(vignetteBtn, "#60e069");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(vignetteSlider);
                    showView(balanceNav);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        gammaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    setBackgroundColorHex(gammaBtn, "#60e069");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(balanceNav);
                    showView(gammaSlider);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        sharpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    setBackgroundColorHex(sharpBtn, "#60e069");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(sharpSlider);
                    showView(balanceNav);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        contrastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    setBackgroundColorHex(contrastBtn, "#60e069");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(balanceNav);
                    showView(contrastSlider);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Opens the filter strip, built on the first tap.
        effectsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                clearTextHighlights();
                resetNavHighlights();
                setBackgroundColorRes(effectsBtn, R.color.pressed_color);
                hideAllNavs();
                try {
                    // loadFilters runs once, guarded by filtersLoaded.
                    if (!filtersLoaded) {
                        loadFilters();
                        filtersLoaded = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                showView(effectsNav);
            }
        });
        // Rounded corners use the shared sliders panel.
        roundedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    setBackgroundColorHex(roundedBtn, "#FAC421");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(roundedSlider);
                    showView(balanceNav);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // The rotate slider turns the image while dragging, through AdjustmentListener's default
        // case.
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    setBackgroundColorHex(rotateBtn, "#FAC421");
                    hideAllNavs();
                    showView(slidersLayout);
                    showView(rotateSlider);
                    showView(balanceNav);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Scale keeps the image panel open above the scale slider.
        scaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    resetNavHighlights();
                    // The scale button takes the sub-button color and the panel button the pressed
                    // color.
                    setBackgroundColorRes(scaleBtn, R.color.sub2_color);
                    setBackgroundColorRes(imageConfigBtn, R.color.pressed_color);
                    hideAllNavs();
                    showView(imageConfigNav);
                    showView(slidersLayout);
                    showView(scaleSlider);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });


        // Flips the working image and both blur copies, so a later blur or re-shown overlay
        // matches the photo.
        flipHBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    // Argument 2 here and 1 in the vertical button choose the two axes in
                    // BitmapTransform.flip.
                    currentBitmap = BitmapTransform.flip(currentBitmap, 2);
                    imageView.setImageBitmap(currentBitmap);
                    previewBitmap = BitmapTransform.flip(previewBitmap, 2);
                    scaledBitmap = BitmapTransform.flip(scaledBitmap, 2);
                    // The overlay is refreshed only while it shows the blur. A color or picked
                    // background is left alone.
                    if (overlayShown) {
                        overlayView.setImageBitmap(previewBitmap);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Vertical flip, with the same updates as the horizontal one.
        flipVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                try {
                    currentBitmap = BitmapTransform.flip(currentBitmap, 1);
                    imageView.setImageBitmap(currentBitmap);
                    previewBitmap = BitmapTransform.flip(previewBitmap, 1);
                    scaledBitmap = BitmapTransform.flip(scaledBitmap, 1);
                    if (overlayShown) {
                        overlayView.setImageBitmap(previewBitmap);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // Turns the image 90 degrees per tap about the centre of the fitted bitmap.
        rotate45Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    imageView.setPivotX(originalBitmap.getWidth() / 2);
                    imageView.setPivotY(originalBitmap.getHeight() / 2);
                    // No wrap is applied: 270 becomes 360, then 450, which View rotation draws the
                    // same as 90.
                    rotation = rotation + 90;
                    imageView.setRotation(rotation);
                    if (overlayShown) {
                        // The blur backdrop turns with the photo. Colors and picked pictures stay
                        // put.
                        overlayView.setRotation(rotation);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        // SLIDERS
        AdjustmentListener adjustmentListener = new AdjustmentListener();
        // One AdjustmentListener serves all eight sliders and tells them apart by view id.
        for (SeekBar slider : new SeekBar[]{saturationSlider, brightnessSlider, vignetteSlider, gammaSlider, sharpSlider, contrastSlider, rotateSlider, roundedSlider}) {
            slider.setOnSeekBarChangeListener(adjustmentListener);
        }
        SeekBar borderWeightSlider = (SeekBar) this.findViewById(R.id.border_weight_slider);
        // Redraws the border stroke on every move, using the stored borderColor.
        borderWeightSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Width never drops below 2 px: progress 0 and 1 both give 2, and progress 12
                // gives 12.
                progress = (progress < 2) ? 2 : progress;
                borderWidth = progress;
                try {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(0x00000000);
                    // The stroke is transparent inside, so only the edge is drawn.
                    gradientDrawable.setStroke(borderWidth, borderColor);
                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.setBackgroundDrawable(gradientDrawable);
                    } else {
                        imageView.setBackground(gradientDrawable);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Scales the image on every move. A new drag first re-centres it.
        SeekBar scaleSlider = (SeekBar) this.findViewById(R.id.scale_slider);
        scaleSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below 100 counts as 100, and scale is progress x 0.005, so 100 gives
                // 0.5, 200 gives 1.0 and 400 gives 2.0.
                progress = progress < 100 ? 100 : progress;
                imageView.setScaleX((float) ((progress) * 0.005));
                imageView.setScaleY((float) ((progress) * 0.005));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Each drag start puts the pivot at the bitmap's centre and re-centres the image
                // on its short axis, so scaling grows from the middle.
                imageView.setPivotX(originalBitmap.getWidth() / 2);
                imageView.setPivotY(originalBitmap.getHeight() / 2);
                if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                    imageView.setX(0);
                    imageView.setY(screenWidth / 2 - originalBitmap.getHeight() / 2);
                } else {
                    imageView.setY(0);
                    imageView.setX(screenWidth / 2 - originalBitmap.getWidth() / 2);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Stores the radius while dragging and blurs when the thumb is released.
        SeekBar blurSlider = (SeekBar) this.findViewById(R.id.blur_slider);
        blurSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Radius at least 1: progress 0 and 1 both give 1.
                progress = (progress <= 1) ? 1 : progress;
                blurRadius = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // The blur runs on the UI thread here, from scaledBitmap, and replaces previewBitmap.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // A NullPointerException shows cant_get_image. The overlay keeps its old
                    // picture.
                    previewBitmap = BlurUtil.blur(appContext, scaledBitmap, blurRadius);
                    overlayView.setImageBitmap(previewBitmap);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, R.string.cant_get_image, Toast.LENGTH_SHORT).show();
                }
                // Set even when the blur failed, so flips and rotation will touch the overlay.
                overlayShown = true;
            }
        });

        // Created before the load task so its onPostExecute can hand it the image.
        gpuRenderer = new jp.co.cyberagent.android.gpuimage.GPUImage(this);
        // Decodes the photo off the UI thread, then builds the image-dependent views on it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Reads image_uri from the launching intent's extras. A missing extra throws
                    // and ends in the catch below.
                    Intent intent = getIntent();
                    Bundle extras = intent.getExtras();
                    imageUri = (Uri) extras.getParcelable("image_uri");
                    originalBitmap = ImageUtils.decodeBitmap(appContext, imageUri, screenWidth, screenWidth, orientation);
                    // Logs the size in KB, rounded down: 3,110,400 bytes logs as 3037.
                    Log.i("size_of_img", String.valueOf(getBitmapSize(originalBitmap) / 1024));
                    Log.i("first_img_width", String.valueOf(originalBitmap.getWidth()));
                    Log.i("first_img_height", String.valueOf(originalBitmap.getHeight()));

                    int newWidth;
                    int newHeight;
                    Float scaleX;
                    Float scaleY;
                    int originalWidth = originalBitmap.getWidth();
                    int originalHeight = originalBitmap.getHeight();
                    // Same fitting as the crop path: the long side becomes screenWidth and the
                    // short side keeps the ratio, rounded down.
                    if (originalWidth > originalHeight) {
                        newWidth = screenWidth;
                        double ratio = (double) screenWidth / originalWidth;
                        newHeight = (int) Math.floor(originalHeight * ratio);
                        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
                        scaleX = (float) screenWidth / originalWidth;
                        scaleY = (float) newHeight / originalHeight;
                        Matrix m = new Matrix();
                        Float translateY = screenWidth / (float) 2 - (newHeight / (float) 2);
                        imageMatrix.postScale(scaleX, scaleX);
                        imageMatrix.postTranslate(0, translateY);
                    } else {
                        newHeight = screenWidth;
                        double ratio = (double) screenWidth / originalHeight;
                        newWidth = (int) Math.floor(originalWidth * ratio);
                        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
                        scaleY = (float) screenWidth / originalHeight;
                        scaleX = (float) newWidth / originalWidth;
                        Matrix m = new Matrix();
                        Float translateX = screenWidth / (float) 2 - (newWidth / (float) 2);
                        imageMatrix.postScale(scaleY, scaleY);
                        imageMatrix.postTranslate(translateX, 0);
                    }
                    currentBitmap = originalBitmap;
                    // Half-size copy used for the blur. previewBitmap points at it until the first
                    // blur replaces it.
                    scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, originalBitmap.getWidth() / 2, originalBitmap.getHeight() / 2, true);
                    previewBitmap = scaledBitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DashActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        }
                    });
                    // finish is called from the worker thread.
                    DashActivity.this.finish();
                }
                return null;
            }

            // Runs on the UI thread after decoding. Each step has its own catch, so one failure
            // does not skip the rest.
            @Override
            protected void onPostExecute(Void i) {
                // The shared strip item size is created here, so strips built before this have
                // null params.
                itemLayoutParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
                RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(rootLayout.getWidth(), rootLayout.getHeight());

                try {
                    // Centres the image in the measured container: a tall image horizontally, a
                    // wide or square one vertically.
                    if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
                        imageView.setX(rootLayout.getWidth() / 2 - originalBitmap.getWidth() / 2);
                        imageView.setY(0);
                    } else {
                        imageView.setY(rootLayout.getHeight() / 2 - originalBitmap.getHeight() / 2);
                        imageView.setX(0);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                try {
                    // Creates a new instance of filterTemplate's runtime class through reflection,
                    // which needs a public no-argument constructor. If that fails, currentFilter
                    // stays null.
                    currentFilter = (jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter) filterTemplate.getClass().newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // The matrix built while decoding is applied before the bitmap.
                imageView.setImageMatrix(imageMatrix);
                // Touches on the image view go to a MultiTouchListener.
                imageView.setOnTouchListener(new MultiTouchListener());
                // gpuRenderer gets the fitted photo that filters and leaks start from.
                gpuRenderer.setImage(originalBitmap);
                imageView.setImageBitmap(originalBitmap);

                try {
                    // Swatch colors are hex strings from the colors array, parsed with
                    // Color.parseColor.
                    final String[] colors = getResources().getStringArray(R.array.colors);
                    // The picker button opens the full dialog for whatever colorTarget holds when
                    // tapped. It is wired only if the layout has it.
                    ImageView colorDialogBtn = (ImageView) findViewById(R.id.color_dialog_btn);
                    if (colorDialogBtn != null) {
                        colorDialogBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showColorPicker(false, colorTarget);
                            }
                        });
                    }

                    // Swatches are a tenth of the screen wide and a ninth high, with a margin of 2
                    // x density. All swatches share one params object.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 10, screenWidth / 9);
                    params.setMargins(density * 2, density * 2, density * 2, density * 2);
                    for (final String colorHex : colors) {
                        ImageView iv = new ImageView(DashActivity.this);
                        iv.setLayoutParams(params);
                        iv.setBackgroundColor(Color.parseColor(colorHex));
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Swatches handle targets 5, 1 and 6, the only values colorTarget
                                // is given. Text and frame colors go through showColorPicker
                                // directly.
                                if (colorTarget == 5) {
                                    GradientDrawable gradientDrawable = new GradientDrawable();
                                    gradientDrawable.setColor(0x00000000);
                                    gradientDrawable.setStroke(10, Color.parseColor(colorHex));
                                    borderColor = Color.parseColor(colorHex);
                                    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        imageView.setBackgroundDrawable(gradientDrawable);
                                    } else {
                                        imageView.setBackground(gradientDrawable);
                                    }
                                } else if (colorTarget == 1) {
                                    // Same 600 ms fade as showColorPicker's target 1, starting
                                    // from currentColor.
                                    ValueAnimator colorAnimation = new ValueAnimator();
                                    colorAnimation.setIntValues(currentColor, Color.parseColor(colorHex));
                                    colorAnimation.setEvaluator(new ArgbEvaluator());
                                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animator) {
                                            overlayShown = false;
                                            overlayView.setImageBitmap(null);
                                            overlayView.setBackgroundColor((Integer) animator.getAnimatedValue());
                                            currentColor = (Integer) animator.getAnimatedValue();
                                        }

                                    });
                                    colorAnimation.setDuration(600);
                                    colorAnimation.start();
                                } else if (colorTarget == 6) {
                                    // Brush color, stored in brushColor too.
                                    setBrushColor(Color.parseColor(colorHex));
                                }
                            }
                        });
                        colorsLayout.addView(iv);
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

                // The first backdrop is the blurred half-size photo, and overlayShown marks it as
                // photo-derived.
                try {
                    Bitmap blur = BlurUtil.blur(appContext, scaledBitmap, blurRadius);
                    overlayView.setImageBitmap(blur);
                    overlayShown = true;
                } catch (NullPointerException e) {
                    // If blurring throws a NullPointerException, the backdrop is plain white
                    // instead.
                    overlayView.setBackgroundColor(0xffffffff);
                    e.printStackTrace();
                }
                // The image panel opens first, with its button marked.
                showView(imageConfigNav);
                setBackgroundColorRes(imageConfigBtn, R.color.pressed_color);
                hideProgress();
                // Painting stays off until the paint button is used.
                paintView.setActive(false);
            }
        }.execute();
        // Built here and connected in onStart.
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.appindexing.AppIndex.API).build();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dash, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Destroys the Facebook ad objects when they exist and dismisses a showing progress dialog
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        // Both are null for pro users, hence the checks.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        // Drops any progress dialog still open from a running task.
        hideProgress();
        super.onDestroy();
    }

    /**
     * Back without key repeat closes any open panel first. With none open it asks to confirm
     * leaving, showing an interstitial first for non-pro users. Other keys go to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean exiting = false;
        // getRepeatCount() == 0 ignores the repeats sent while back is held.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (effectsNav.getVisibility() == View.VISIBLE ||
                    slidersLayout.getVisibility() == View.VISIBLE ||
                    balanceNav.getVisibility() == View.VISIBLE ||
                    backgroundsNav.getVisibility() == View.VISIBLE ||
                    textNav.getVisibility() == View.VISIBLE ||
                    fontsNav.getVisibility() == View.VISIBLE ||
                    imageConfigNav.getVisibility() == View.VISIBLE ||
                    bordersNav.getVisibility() == View.VISIBLE ||
                    colorsNav.getVisibility() == View.VISIBLE ||
                    stickersNav.getVisibility() == View.VISIBLE ||
                    masksNav.getVisibility() == View.VISIBLE ||
                    leaksNav.getVisibility() == View.VISIBLE ||
                    paintNav.getVisibility() == View.VISIBLE ||
                    brushesNav.getVisibility() == View.VISIBLE) {
                // Closing panels also collapses balanceNav and clears highlights and sticker
                // focus.
                hideAllNavs();
                // balanceNav is collapsed with GONE rather than left INVISIBLE.
                goneView(balanceNav);
                resetNavHighlights();
                clearTextHighlights();
                clearStickerFocus();
            } else {
                // The activity closes only on the dialog's yes.
                new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                        .content(R.string.confirm_close_body)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                // The interstitial is requested before finish, and only for
                                // non-pro users.
                                if (!proPurchased) {
                                    showInterstitial();
                                }
                                finish();
                            }
                        })
                        .show();
                // true here consumes the press, so the dialog decides whether to leave.
                exiting = true;
                clearTextHighlights();
                clearStickerFocus();
            }
        } else {
            // Keys other than a first back press keep the default behaviour.
            exiting = super.onKeyDown(keyCode, event);
        }
        return exiting;
    }

    /**
     * Routes toolbar items. Home asks to close; the other items save, share or reset.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Home is handled here and then also reaches the switch's default, which passes it to
        // super.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        }

        // Menu item ids come from menu_dash.
        switch (item.getItemId()) {
            case R.id.share_on_instagram_btn: {
                shareToInstagram();
                break;
            }
            case R.id.save_image_btn: {
                saveImage();
                break;
            }
            case R.id.share_other_btn: {
                shareOther();
                break;
            }
            // resetImage throws IOException when the photo cannot be decoded again, which shows a
            // toast.
            case R.id.reset_image_btn: {
                try {
                    resetImage();
                } catch (IOException e) {
                    Toast.makeText(appContext, R.string.cant_get_image, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            }
            // Any other id, home included, goes to the default handling.
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Connects the app-indexing client and reports the screen start to analytics and app indexing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // apiClient is built at the end of onCreate, which runs before onStart.
        apiClient.connect();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
        Uri uri = Uri.parse("http://host/path");
        Uri app_uri = Uri.parse("android-app://net.zalsano.squarenocrop/http/host/path");
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
            "http://schema.org/ViewAction", "Dash Page", uri, app_uri);
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(apiClient, viewAction);

    }

    /**
     * Ends the app-indexing view and the analytics activity report, then disconnects, in reverse
     * of onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Uri uri = Uri.parse("http://host/path");
        Uri app_uri = Uri.parse("android-app://net.zalsano.squarenocrop/http/host/path");
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
            "http://schema.org/ViewAction", "Dash Page", uri, app_uri);
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(apiClient, viewAction);
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
        // Disconnects after the end call that uses the client.
        apiClient.disconnect();
    }

    /**
     * Does nothing when no dialog is held, and clears the reference after dismissing so a second
     * call is harmless.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Lists assets/filters and adds one thumbnail per file, using DrawableIds.filterThumbs at the
     * same index. A tap loads that curve file into filterOverlay and renders the blend filter and
     * then the curve over gpuRenderer's image, replacing currentBitmap.
     */
    public void loadFilters() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // If listing throws, filterNames stays as it was, empty at first.
                    filterNames = getAssets().list("filters");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void i) {
                // Thumbnail i is DrawableIds.filterThumbs[i], so that array needs at least as many
                // entries as there are filter files.
                for (int i1 = 0; i1 < filterNames.length; i1++) {
                    final int filterIndex = i1;
                    ImageView im = new ImageView(DashActivity.this);
                    // Each item gets its own params, a fifth of the screen width with margins of 5
                    // x density.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
                    layoutParams.setMargins(density * 5, density * 5, density * 5, density * 5);
                    im.setLayoutParams(layoutParams);
                    im.setBackgroundColor(Color.TRANSPARENT);
                    im.setScaleType(ImageView.ScaleType.CENTER);
                    // Thumbnails are centred without scaling.
                    im.setImageResource(DrawableIds.filterThumbs[i1]);
                    im.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    showProgress();
                                }

                                @Override
                                protected Bitmap doInBackground(Void... voids) {
                                    AssetManager am = getAssets();
                                    InputStream ims;
                                    try {
                                        // If the curve file cannot be opened the error is logged
                                        // and the group renders with the previous curve.
                                        ims = am.open("filters/" + filterNames[filterIndex]);
                                        filterOverlay.setFromCurveFileInputStream(ims);
                                        ims.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // The leak blend stays first, so a filter keeps the current
                                    // leak.
                                    List<jp.co.cyberagent.android.gpuimage.GPUImageFilter> filters = new LinkedList<jp.co.cyberagent.android.gpuimage.GPUImageFilter>();
                                    filters.add(currentFilter);
                                    filters.add(filterOverlay);
                                    gpuRenderer.setFilter(new jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup(filters));
                                    gpuRenderer.requestRender();
                                    // The result replaces currentBitmap and is also returned for
                                    // display.
                                    currentBitmap = gpuRenderer.getBitmapWithFilterApplied();

                                    return currentBitmap;
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    imageView.setImageBitmap(bitmap);
                                    hideProgress();
                                }
                            }.execute();
                        }
                    });
                    effectsLayout.addView(im);
                }
                hideProgress();
            }
        }.execute();
    }

    /**
     * Draws the container into a bitmap, resizes it to photoSize in square mode, saves it for
     * sharing and opens a share chooser. The background step only passes rootLayout through, so
     * the work runs on the UI thread in onPostExecute.
     */
    public void shareToInstagram() {
        requestStoragePermission();
        // The task's only argument is rootLayout, passed to execute below.
        new AsyncTask<RelativeLayout, RelativeLayout, RelativeLayout>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
                clearTextHighlights();
                clearStickerFocus();
            }

            @Override
            protected RelativeLayout doInBackground(RelativeLayout... relativeLayouts) {
                // Returns the layout unchanged to onPostExecute.
                return relativeLayouts[0];
            }

            @Override
            protected void onPostExecute(RelativeLayout relativeLayout) {
                // The interstitial is requested before the render, for non-pro users.
                try {
                    if (!proPurchased) {
                        showInterstitial();
                    }
                    // Renders the container with the backdrop, image, border and stickers as drawn
                    // on screen.
                    Bitmap bitmap = ImageUtils.viewToBitmap(relativeLayout);
                    // In square mode the render becomes photoSize by photoSize, for example
                    // 1080x1080 resized to that edge. Original mode keeps the view's size.
                    if (sizeMode.equals("square")) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, photoSize, photoSize, true);
                    }

                    // A null path means the file was not written and shows failed_to_save.
                    String photoPath = ImageUtils.saveBitmapForShare(getApplicationContext(), bitmap, photoQuality, saveOnShare, photoType);
                    if (photoPath == null) {
                        Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        if (saveOnShare) {
                            Toast.makeText(appContext, photoPath, Toast.LENGTH_SHORT).show();
                        }
                        // The share carries the #squarenocrop tag and true. shareOther passes an
                        // empty tag and false.
                        Intent shareIntent = ImageUtils.createShareIntent("image/*", photoPath, "#squarenocrop", true);
                        startActivity(Intent.createChooser(shareIntent, "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Runs after both the success and failure paths.
                hideProgress();
            }
        }.execute(rootLayout);
    }

    /**
     * Same render, resize and save as shareToInstagram, with an untagged share intent. The saved
     * path is always shown as a toast.
     */
    public void shareOther() {
        requestStoragePermission();
        new AsyncTask<RelativeLayout, RelativeLayout, RelativeLayout>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
                clearTextHighlights();
                clearStickerFocus();
            }

            @Override
            protected RelativeLayout doInBackground(RelativeLayout... relativeLayouts) {
                return relativeLayouts[0];
            }

            @Override
            protected void onPostExecute(RelativeLayout relativeLayout) {
                try {
                    if (!proPurchased) {
                        showInterstitial();
                    }
                    Bitmap bitmap = ImageUtils.viewToBitmap(relativeLayout);
                    if (sizeMode.equals("square")) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, photoSize, photoSize, true);
                    }
                    String photoPath = ImageUtils.saveBitmapForShare(getApplicationContext(), bitmap, photoQuality, saveOnShare, photoType);
                    if (photoPath == null) {
                        Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {

                        // The saved path is shown whatever saveOnShare is.
                        Toast.makeText(appContext, photoPath, Toast.LENGTH_SHORT).show();
                        // Empty tag and false, unlike shareToInstagram.
                        Intent shareIntent = ImageUtils.createShareIntent("image/*", photoPath, "", false);
                        startActivity(Intent.createChooser(shareIntent, "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }
        }.execute(rootLayout);
    }

    /**
     * Decodes imageUri again, refits it like the first load and points every bitmap field at that
     * one image. It also clears the border, the backdrop and overlayShown. Stickers, text and
     * painting stay as they are.
     */
    public void resetImage() throws IOException {
        // Throws IOException from decodeBitmap. onOptionsItemSelected catches it.
        originalBitmap = ImageUtils.decodeBitmap(appContext, imageUri, screenWidth, screenWidth, orientation);
        imageView.setScaleX(1);
        imageView.setScaleY(1);
        imageView.setRotation(0);
        imageView.setPivotX(originalBitmap.getWidth() / 2);
        imageView.setPivotY(originalBitmap.getHeight() / 2);
        int newWidth;
        int newHeight;
        Float scaleX;
        Float scaleY;
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        // Same fitting as the first load: long side to screenWidth, ratio kept, rounded down.
        if (originalWidth > originalHeight) {
            newWidth = screenWidth;
            double ratio = (double) screenWidth / originalWidth;
            newHeight = (int) Math.floor(originalHeight * ratio);
            originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            scaleX = (float) screenWidth / originalWidth;
            scaleY = (float) newHeight / originalHeight;
            Matrix m = new Matrix();
            Float translateY = screenWidth / (float) 2 - (newHeight / (float) 2);
            imageMatrix.postScale(scaleX, scaleX);
            imageMatrix.postTranslate(0, translateY);
        } else {
            newHeight = screenWidth;
            double ratio = (double) screenWidth / originalHeight;
            newWidth = (int) Math.floor(originalWidth * ratio);
            originalBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            scaleY = (float) screenWidth / originalHeight;
            scaleX = (float) newWidth / originalWidth;
            Matrix m = new Matrix();
            Float translateX = screenWidth / (float) 2 - (newWidth / (float) 2);
            imageMatrix.postScale(scaleY, scaleY);
            imageMatrix.postTranslate(translateX, 0);
        }
        // Centres on the container's measured size.
        if (originalBitmap.getWidth() < originalBitmap.getHeight()) {
            imageView.setX(rootLayout.getWidth() / 2 - originalBitmap.getWidth() / 2);
            imageView.setY(0);
        } else {
            imageView.setY(rootLayout.getHeight() / 2 - originalBitmap.getHeight() / 2);
            imageView.setX(0);
        }
        // Composes onto imageMatrix, which still holds earlier scales and translations.
        imageView.setImageMatrix(imageMatrix);
        imageView.setImageBitmap(originalBitmap);
        currentBitmap = originalBitmap;
        // scaledBitmap is the full fitted image here, not the half-size copy the first load makes,
        // so later blurs run on the larger bitmap.
        scaledBitmap = originalBitmap;
        previewBitmap = originalBitmap;
        currentBitmap = originalBitmap;
        // Filters and leaks now start from the reset image.
        gpuRenderer.setImage(currentBitmap);
        // Drops any border or stroke.
        imageView.setBackgroundResource(0);
        overlayView.setImageBitmap(null);
        overlayView.setBackgroundColor(Color.TRANSPARENT);
        overlayShown = false;
    }

    /**
     * Renders the container, resizes it in square mode and writes it with ImageUtils.saveBitmap,
     * showing the saved path or failed_to_save. Like the share methods, the work runs in
     * onPostExecute on the UI thread.
     */
    public void saveImage() {
        requestStoragePermission();
        new AsyncTask<RelativeLayout, RelativeLayout, RelativeLayout>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
                clearTextHighlights();
                clearStickerFocus();
            }

            @Override
            protected RelativeLayout doInBackground(RelativeLayout... relativeLayouts) {
                return relativeLayouts[0];
            }

            @Override
            protected void onPostExecute(RelativeLayout relativeLayout) {
                try {
                    if (!proPurchased) {
                        showInterstitial();
                    }
                    // Text frames and sticker focus were cleared in onPreExecute, before this
                    // render.
                    Bitmap bitmap = ImageUtils.viewToBitmap(relativeLayout);
                    if (sizeMode.equals("square")) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, photoSize, photoSize, true);
                    }
                    // Uses the saved quality and type preferences. A null path means the file was
                    // not written.
                    String photoPath = ImageUtils.saveBitmap(getApplicationContext(), bitmap, photoQuality, photoType);
                    if (photoPath == null) {
                        Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appContext, photoPath, Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(appContext, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                hideProgress();
            }
        }.execute(rootLayout);
    }

    /**
     * Same rule as the back key: close any open panel first, otherwise ask before leaving. Returns
     * true only when the confirm dialog was shown.
     */
    public Boolean confirmClose() {
        boolean result = false;
        if (effectsNav.getVisibility() == View.VISIBLE ||
                slidersLayout.getVisibility() == View.VISIBLE ||
                balanceNav.getVisibility() == View.VISIBLE ||
                backgroundsNav.getVisibility() == View.VISIBLE ||
                textNav.getVisibility() == View.VISIBLE ||
                fontsNav.getVisibility() == View.VISIBLE ||
                imageConfigNav.getVisibility() == View.VISIBLE ||
                bordersNav.getVisibility() == View.VISIBLE ||
                colorsNav.getVisibility() == View.VISIBLE ||
                stickersNav.getVisibility() == View.VISIBLE ||
                masksNav.getVisibility() == View.VISIBLE ||
                leaksNav.getVisibility() == View.VISIBLE ||
                paintNav.getVisibility() == View.VISIBLE ||
                brushesNav.getVisibility() == View.VISIBLE) {
            hideAllNavs();
            goneView(balanceNav);
            resetNavHighlights();
            clearTextHighlights();
            clearStickerFocus();
        } else {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .content(R.string.confirm_close_body)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            if (!proPurchased) {
                                showInterstitial();
                            }
                            finish();
                        }
                    })
                    .show();
            // true means the dialog is up. Leaving still waits for its yes.
            result = true;
            clearTextHighlights();
            clearStickerFocus();
        }
        return result;
    }

    public void clearSelection() {
    }

    /**
     * The adjustment sliders. Progress sets the slider's value field: saturation 0 to 100 (50
     * leaves the colors), brightness and contrast -50 to 50, gamma as the filter screen reads it,
     * sharpen, vignette and rounded 0 to 100, rotate 0 to 360 degrees. Rotate turns the photo at
     * once. The others show currentBitmap adjusted by their value when released, each in place of
     * the last, as the filter screen's sliders do.
     */
    private class AdjustmentListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * Stores the slider value while dragging. Only rotate acts at once.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Sliders are told apart by view id, and any id not listed is treated as rotate.
            switch (seekBar.getId()) {
                case R.id.saturation_slider:
                    saturationValue = progress;
                    break;
                case R.id.brightness_slider:
                    // Brightness and contrast subtract 50: progress 30 gives -20, 80 gives 30.
                    brightnessValue = progress - 50;
                    break;
                case R.id.gamma_slider:
                    gammaValue = progress;
                    break;
                case R.id.sharp_slider:
                    sharpValue = progress;
                    break;
                case R.id.contrast_slider:
                    contrastValue = progress - 50;
                    break;
                case R.id.vignette_slider:
                    vignetteValue = progress;
                    break;
                case R.id.rounded_slider:
                    roundedValue = progress;
                    break;
                // Rotation applies on every move, about the pivot set by the last layout step.
                default:
                    rotation = progress;
                    imageView.setRotation(rotation);
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Adjusts currentBitmap with the stored value and only displays the result.
            // currentBitmap is not replaced, so a flip, filter or another slider starts again from
            // the image before this adjustment.
            Bitmap adjusted;
            switch (seekBar.getId()) {
                case R.id.saturation_slider:
                    // Each case passes currentBitmap and the value saved while dragging.
                    adjusted = ColorAdjust.saturate(currentBitmap, saturationValue);
                    break;
                case R.id.brightness_slider:
                    adjusted = BitmapTransform.brightness(currentBitmap, brightnessValue);
                    break;
                case R.id.gamma_slider:
                    // Gamma progress below 20 counts as 20 before ImageUtils.gammaFromProgress.
                    // The result is divided by 10 and used for red, green and blue alike.
                    float gamma = ImageUtils.gammaFromProgress(Math.max(gammaValue, 20)) / 10f;
                    adjusted = BitmapTransform.gamma(currentBitmap, gamma, gamma, gamma);
                    break;
                case R.id.sharp_slider:
                    adjusted = BitmapTransform.sharpen(currentBitmap, sharpValue);
                    break;
                case R.id.contrast_slider:
                    adjusted = ColorAdjust.contrast(currentBitmap, contrastValue);
                    break;
                case R.id.vignette_slider:
                    adjusted = BitmapTransform.vignette(currentBitmap, vignetteValue);
                    break;
                case R.id.rounded_slider:
                    adjusted = BitmapTransform.round(currentBitmap, roundedValue);
                    break;
                // Rotate and unknown sliders return here, since rotation was already applied while
                // dragging.
                default:
                    return;
            }
            // The adjusted bitmap replaces only what imageView shows.
            imageView.setImageBitmap(adjusted);
        }
    }
}
