/*
 * Builds a collage editor: photos whose URIs arrive in the launching intent are decoded, turned by
 * their stored orientation and placed in cells whose sizes and margins come from
 * ImageUtils.getCellParams. The collage can then get a background, text stickers and image
 * stickers, and is exported as a bitmap. Three groups of index-aligned lists hold the state:
 * imageUris, originalBitmaps and processedBitmaps per photo; cellContainers, cellLayouts and
 * cellPhotos per cell; and stickerViews with textViews per text sticker. Per-photo edits replace
 * the bitmaps at selectedCellIndex and call redrawCollage, which rebuilds every cell's PhotoView
 * from processedBitmaps. dispatchTouchEvent maps each touch into collage coordinates to pick a
 * sticker, select a cell or swap two cells, while save and share render rootLayout on a worker
 * thread.
 */
package net.zalsano.squarenocrop;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
 * Implements the Facebook interstitial listener, where only onInterstitialDismissed does anything
 * (it reloads the ad). It also implements the color-picker listener, but that listener's onOk and
 * onCancel are empty, because openColorPicker passes its own anonymous listener to each dialog.
 */
public class CollageActivity extends android.support.v7.app.AppCompatActivity implements com.facebook.ads.InterstitialAdListener, yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener {
    /**
     * Passed as the sample size to ImageUtils.decodeBitmap when a cropped result from CropActivity
     * is decoded.
     */
    static int sampleSize;
    /**
     * Set to true when the transfer panel opens. The flip buttons, background-color button,
     * pattern button and back key set it to false again.
     */
    public static Boolean transferMode = false;
    /**
     * These views are static so that the static helpers hideNavs, showView and hideView can reach
     * them. They are assigned in onCreate, so calling those helpers earlier would throw
     * NullPointerException.
     */
    public static ViewGroup slidersLayout, collageLayout, backgroundsNav, colorsNav, colorsLayout, textNav, fontsNav, stickersBtnsLayout, transNav, transLayout, ratioBar;
    public static ViewGroup filtersContainer, layoutBar, layoutsSlidersBar, filtersBar, stickersNav, patternsNav, backgroundsInNav, backgroundsPackNav, backgroundsPackLayout, backgroundsPackScroll, backgroundsInScroll, backgroundsInLayout;
    /**
     * Padding that the back key restores on every cell layout.
     */
    public static int defaultPadding = 5;
    /**
     * The TextView behind the text sticker being edited. TextViews are never added to a layout;
     * they are only rendered into the sticker at selectedTextIndex after each change.
     */
    public static TextView currentText;
    public static StickerView currentSticker;
    /**
     * Index used only by the two flip buttons of the transfer panel, which edit originalBitmaps at
     * this index and show it in ImageUtils.previewImage.
     */
    static int selectedIndex;
    /**
     * Drives two-step cell selection in dispatchTouchEvent. While true, a tap on a cell only
     * closes panels and clears the flag. The next tap selects the cell and sets the flag again.
     */
    static boolean allowLayoutTap = true;
    static GridView stickersGrid;
    private static ImageView addImageBtn, bgBtn, backgroundBtn, changeColorBtn, cropBtn, flipHorBtn, flipVerBtn, flipVBtn, flipHBtn, layoutRemoveBtn, layoutFilterBtn,
            rotateBtn, specialEmojiBtn, flowerCrownsBtn, smileyEmojiBtn, symbolsEmojiBtn, placesEmojiBtn, objectsEmojiBtn, natureEmojiBtn, rescaleBtn;
    private static ImageView stickersBtn, stickersStoreBtn, swapBtn, textBtn, textColorBtn, textFillBtn, textFontBtn, textTypeBtn,
            textPlusBtn, textMinusBtn, textRemoveBtn, transferBtn, actionsBtn, ratioBtn, tagsBtn, backgroundsStoreBtn, backgroundsRemoveBtn;
    private static ImageView backgroundsBackBtn, backgroundsLoveBtn, backgroundsDotsBtn, backgroundsLinesBtn, backgroundsObjectsBtn, backgroundsPatternsBtn, backgroundsColorBtn, backgroundMenuBtn;
    ImageView backImage;
    float baseTextSize = 1;
    ArrayList<ImageView> imageViews = new ArrayList<>();
    /**
     * textCount caps text stickers at maxTextCount (10). clearTextFocus also loops over the first
     * textCount entries of textViews.
     */
    int zeroCount = 0, textCount = 0, maxTextCount = 10;
    /**
     * Starts at 0. openColorPicker then opens on white, and background animations start from the
     * last color set by any picker mode.
     */
    private int currentColor;
    Typeface currentTypeface;
    Float currentTextSize;
    ArrayList<TextView> textViews = new ArrayList<>();
    /**
     * Display density truncated to an int, so 2.625 becomes 2. It is used as a multiplier for
     * margins and padding.
     */
    int density;
    Boolean filtersLoaded = false, fontsLoaded = false;
    Context appContext;
    Dialog typeTextDialog;
    LinearLayout fontsLayout;
    /**
     * selectedCellIndex indexes both the photo lists and the cell lists. statusBarHeight and
     * actionBarHeight are in pixels and are subtracted from raw touch Y.
     */
    int selectedCellIndex, statusBarHeight, actionBarHeight;
    /**
     * Stored by the ratio buttons (for example 0.75 for 4:3 and 0.5625 for 16:9) and reset to 1
     * when photos are added.
     */
    float ratioScaleX = 1, ratioScaleY = 1;
    LinearLayout.LayoutParams thumbParams, backgroundItemParams;
    jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter toneCurveFilter;
    jp.co.cyberagent.android.gpuimage.GPUImage gpuImageSecond, gpuImage;
    /**
     * layoutSpacing is passed to every getCellParams call, so the spacing slider only changes cell
     * geometry on the next rebuild. marginValue mirrors the outer margin slider.
     */
    int loadMode, selectedTextIndex, marginValue, layoutSpacing;
    AdRequest adRequest;
    LinearLayout patternsLayout;
    TextView ratio11Btn, ratio43Btn, ratio34Btn, ratio169Btn, ratio916Btn;
    /**
     * swapMode is set by the swap button and makes the next cell tap exchange that cell with the
     * selected one.
     */
    boolean swapMode = false, suggestedColor, saveOnShare;
    String TAG = "COLLAGE", photoType;
    /**
     * colorMode 1 makes swatches and the color dialog button act on the background. Swatches
     * ignore other values.
     */
    int colorMode = 1, photoQuality, photoSize;
    /**
     * Text stickers, living in rootLayout. Entry i belongs to textViews entry i, and the code
     * relies on that pairing when selecting and deleting.
     */
    List<StickerView> stickerViews = new ArrayList<>();
    /**
     * Image stickers, living in inLayout, so every rebuild of inLayout has to add them back.
     */
    List<StickerView> imageStickers = new ArrayList<>();
    uk.co.senab.photoview.PhotoViewAttacher photoAttacher;
    boolean isProPurchased;
    RelativeLayout adLayout;
    public RelativeLayout rootLayout, inLayout;
    private ProgressDialog progressDialog;
    private com.facebook.ads.AdView facebookBanner;
    private com.facebook.ads.InterstitialAd facebookInterstitial;
    private com.google.android.gms.ads.InterstitialAd admobInterstitial;
    /**
     * squareSize is the screen width and is the base for every aspect ratio. rootWidth and
     * rootHeight are the current collage size passed to getCellParams.
     */
    private int squareSize, rootWidth, rootHeight, screenWidth, screenHeight;
    private int pendingCount = 0;
    /**
     * Request code for picking an extra photo. onActivityResult compares against this field, not a
     * literal.
     */
    private int pickImageRequest = 3, touchMode = 0;
    private Matrix matrix = new Matrix(), savedMatrix = new Matrix();
    private PointF start = new PointF(), mid = new PointF();
    private float oldDistance = 1f;
    private float[] lastEvent = null;
    private float rotationOffset = 0, lastRotation = 0;
    String[] patternFiles;
    String[] fontFiles;
    String[] backgroundPacks = new String[]{};
    ArrayList<ImageView> cachedImageViews = new ArrayList<>();
    String[] stickerPacks = new String[]{};
    String[] emojiPacks = new String[]{};
    String[] tagPacks = new String[]{};
    String[] colorNames = new String[]{};
    String[] extraNames = new String[]{};
    String[] filterFiles = new String[]{};
    /**
     * imageUris, originalBitmaps and processedBitmaps share indexes. The original is the
     * unfiltered source for filters, and processed is what the cells show.
     */
    private ArrayList<String> imageUris = new ArrayList<>();
    ArrayList<Bitmap> originalBitmaps = new ArrayList<>();
    private ArrayList<Bitmap> processedBitmaps = new ArrayList<>();
    /**
     * The three cell lists are filled in the same order as the photos, so index r of each refers
     * to photo r.
     */
    ArrayList<RoundedCellLayout> cellLayouts = new ArrayList<>();
    ArrayList<PhotoView> cellPhotos = new ArrayList<>();
    ArrayList<RelativeLayout> cellContainers = new ArrayList<>();
    /**
     * One-based layout choice. Tapping layout icon i sets it to i + 1, and redrawCollage reuses
     * it.
     */
    int layoutStyle = 1;

    /**
     * Creates the interstitial and starts loading it. onInterstitialDismissed later reloads this
     * same object.
     */
    private void loadFacebookInterstitial() {
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID");
        facebookInterstitial.setAdListener(this);
        facebookInterstitial.loadAd();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when it
     * is absent, and then the height stays 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Drops the background image, clears the highlight on every pack button, marks the remove
     * button and falls back to plain white.
     */
    private void clearBackground() {
        backImage.setImageBitmap(null);
        clearChildBackgrounds(backgroundsPackLayout);
        backgroundsRemoveBtn.setBackgroundResource(R.drawable.buttons_border);
        backImage.setBackgroundColor(Color.WHITE);
    }

    /**
     * Sets colorMode to 1 so the swatches and the color dialog button act on the background, then
     * fades the colors panel in. A NullPointerException from unset views is only printed.
     */
    private void openColorPanel() {
        try {
            clearChildBackgrounds(backgroundsPackLayout);
            backgroundsColorBtn.setBackgroundResource(R.drawable.buttons_border);
            colorMode = 1;
            showView(colorsNav);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the focusable flag on every cell layout. The cell-selection paths call this before
     * focusing one cell.
     */
    private void unfocusCells() {
        for (RoundedCellLayout roundedImageView : cellLayouts) {
            roundedImageView.setFocusable(false);
        }
    }

    @Override
    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
    }

    /**
     * Rebuilds every cell's PhotoView from processedBitmaps using the current rootWidth,
     * rootHeight, layoutStyle and layoutSpacing. It assumes getCellParams returns no more cells
     * than cellLayouts holds, which holds while the photo count is unchanged. Mask fields are left
     * alone, so a mask applied by the layout picker stays.
     */
    private void redrawCollage() {
        Log.i(TAG, "uris size:" + imageUris.size());
        LayoutUtils.refresh(rootLayout, true);
        // Each cell entry holds left, top, right and bottom margins at 0 to 3, width at 4, height
        // at 5 and the cell style at 6.
        ArrayList<ArrayList<Object>> cells = ImageUtils.getCellParams(rootWidth, rootHeight, imageUris.size(), layoutStyle, layoutSpacing);
        for (int r = 0; r < cells.size(); r++) {
            // The photo and the cell layout are detached first because addView throws
            // IllegalStateException for a child that still has a parent.
            cellLayouts.get(r).removeView(cellPhotos.get(r));
            cellContainers.get(r).removeView(cellLayouts.get(r));
            int w = (Integer) cells.get(r).get(4);
            int h = (Integer) cells.get(r).get(5);
            RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(w, h);
            _params.setMargins((Integer) cells.get(r).get(0),
                    (Integer) cells.get(r).get(1),
                    (Integer) cells.get(r).get(2),
                    (Integer) cells.get(r).get(3));
            cellContainers.get(r).setLayoutParams(_params);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            cellLayouts.get(r).setLayoutParams(layoutParams);
            int cellLayoutStyle = (Integer) cells.get(r).get(6);
            // A new PhotoView per cell resets any zoom or pan the user made. photoAttacher ends up
            // holding only the last cell's attacher.
            PhotoView _photoView = new PhotoView(CollageActivity.this);
            photoAttacher = new uk.co.senab.photoview.PhotoViewAttacher(_photoView);
            photoAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            _photoView.setLayoutParams(layoutParams2);
            // processedBitmaps is used so that filters, flips and rotations all appear in the
            // redrawn cell.
            _photoView.setImageBitmap(processedBitmaps.get(r));
            cellPhotos.set(r, _photoView);
            cellLayouts.get(r).addView(_photoView);
            cellContainers.get(r).addView(cellLayouts.get(r));
            cellPhotos.get(r).invalidate();
            cellLayouts.get(r).invalidate();
            cellContainers.get(r).invalidate();
        }
    }

    /**
     * Lists assets/fonts on a worker thread, then adds one "Az" preview per font to fontsLayout.
     * Tapping a preview applies that font to the current text sticker.
     */
    private void loadFonts() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    fontFiles = getAssets().list("fonts");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the listing, so views can be created here.
                for (final String fontFile : fontFiles) {
                    final TextView fontText = new TextView(CollageActivity.this);

                    try {
                        // Opens and closes each font file as a probe. A failure is only printed,
                        // and the preview is still added.
                        getAssets().open("fonts/" + fontFile).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fontText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typeface is built on a worker thread. It is applied to
                            // currentText and re-rendered into stickerViews at selectedTextIndex
                            // on the UI thread in onPostExecute.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFile);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    currentText.setTypeface(currentTypeface);
                                    stickerViews.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentText));
                                }
                            }.execute();
                        }
                    });
                    try {
                        fontText.setText("Az");
                        fontText.setPadding(10, 0, 10, 0);
                        fontText.setTextSize(24);
                        fontText.setTextColor(Color.BLACK);
                        fontText.setBackgroundColor(Color.TRANSPARENT);
                        // Assigning currentTypeface here means that after the loop it holds the
                        // last listed font, until a tap replaces it.
                        currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFile);
                        fontText.setTypeface(currentTypeface);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    fontsLayout.addView(fontText);
                }
                // Closes the dialog opened in onPreExecute once every preview is added.
                dismissProgress();
            }
        }.execute();
    }

    /**
     * Clears focus on both image and text stickers. Touch handling calls this before focusing a
     * single sticker.
     */
    private void unfocusStickers() {
        for (StickerView imageSticker : imageStickers) {
            imageSticker.setFocusable(false);
        }
        for (StickerView stickerView : stickerViews) {
            stickerView.setFocusable(false);
        }
    }

    /**
     * Only acts on API 23 and up when write permission is missing. It returns at once, so callers
     * carry on without waiting for the user's answer.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(CollageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // When Android asks for a rationale, the dialog's Yes button opens this app's
                // system settings page instead of asking again.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                            .content(R.string.you_have_to_allow_permissions_to_save)
                            .positiveText(R.string.yes)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        appContext.startActivity(intent);
                                    }
                                }
                            })
                            .show();
                } else {
                    // The request code 8003 is matched in onRequestPermissionsResult, which shows
                    // a toast on denial.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8003);
                }
            }
        }
    }

    /**
     * Adds a text sticker showing the given bitmap. The caller must then append the matching
     * TextView to textViews so both lists keep the same indexes.
     */
    private void addSticker(Bitmap bitmap) {
        unfocusStickers();

        StickerView stickerView = new StickerView(CollageActivity.this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());

        // Text stickers go into rootLayout rather than inLayout, so they survive the
        // inLayout.removeAllViews calls made when photos change.
        rootLayout.addView(stickerView, params);
        stickerView.setWaterMark(bitmap);
        stickerViews.add(stickerView);
        stickerView.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView stickerView) {
                // textViews is trimmed by the sticker's index before the sticker leaves
                // stickerViews, because indexOf would return -1 once it is removed.
                if (stickerViews.contains(stickerView)) {
                    textViews.remove(stickerViews.indexOf(stickerView));
                    textCount--;
                    stickerViews.remove(stickerView);
                }
                hideView(textNav);
                hideView(fontsNav);
            }
        });
    }

    /**
     * Decodes every URI on a worker thread, then builds one container, rounded cell and PhotoView
     * per photo in layout style 1. It also fills the layout picker with icons for the photo count.
     * With fromAssets false the URIs come from the intent; otherwise the current imageUris list is
     * reused.
     */
    private void loadImages(final LinearLayout.LayoutParams thumbParams, final boolean fromAssets) {
        loadMode = 1;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Both bitmap lists are rebuilt from scratch, so they stay aligned with imageUris
                // after any removals below.
                processedBitmaps.clear();
                originalBitmaps.clear();

                if (!fromAssets) {
                    // The launching screen passes the photo URIs under the key uris_list.
                    imageUris = getIntent().getExtras().getStringArrayList("uris_list");
                }
                Log.i(TAG, "uris size:" + imageUris.size());
                try {
                    // Pattern assets are grouped in folders named by photo count, for example
                    // patterns/3 for three photos.
                    patternFiles = getAssets().list("patterns/" + imageUris.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                for (int c = 0; c < imageUris.size(); c++) {
                    String currentUri = imageUris.get(c);
                    // loadImageSync blocks until decoding finishes, which is why it runs inside
                    // doInBackground.
                    Bitmap tempBitmap = ImageLoader.getInstance().loadImageSync(currentUri);
                    if (tempBitmap != null) {
                        int rotation = 0;
                        String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
                        // Reads the MediaStore ORIENTATION column. A zero here may only mean the
                        // column is empty, so ImageUtils.getOrientation is tried next.
                        Cursor cursor = managedQuery(Uri.parse(currentUri), filePathColumn,
                                null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            rotation = cursor.getInt(columnIndex);
                        }
                        if (rotation == 0) {
                            rotation = ImageUtils.getOrientation(appContext, currentUri);
                        }
                        Matrix rotationMatrix = new Matrix();
                        rotationMatrix.postRotate(rotation);
                        // Rotation produces a new bitmap, for example 4000x3000 turned 90 degrees
                        // becomes 3000x4000. The same object starts in both lists until an edit
                        // replaces one of them.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), rotationMatrix, true);
                        originalBitmaps.add(rotatedBitmap);
                        processedBitmaps.add(rotatedBitmap);
                    } else {
                        // step back so the uri that moves into this index is not skipped
                        imageUris.remove(c);
                        c--;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Checked on the UI thread after decoding, since URIs that failed to decode were
                // dropped from the list.
                if (originalBitmaps.size() < 2) {
                    Toast.makeText(CollageActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(CollageActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    // Without two photos there is no collage to lay out.
                    dismissProgress();
                    return;
                }

                // The collage sits horizontally centered below the ad area. The 50 px top margin
                // applies only for pro users, who have no ad.
                RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(rootWidth, rootHeight);
                _params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                _params.addRule(RelativeLayout.BELOW, adLayout.getId());
                if (isProPurchased) {
                    _params.setMargins(0, 50, 0, 0);
                }
                rootLayout.setLayoutParams(_params);

                // Always lays out style 1 here, even though layoutStyle may still hold an earlier
                // choice.
                ArrayList<ArrayList<Object>> cells = ImageUtils.getCellParams(rootWidth, rootHeight, imageUris.size(), 1, layoutSpacing);
                for (int r = 0; r < cells.size(); r++) {
                    Log.i(TAG, "n size: " + cells.size());
                    int w = (Integer) cells.get(r).get(4);
                    int h = (Integer) cells.get(r).get(5);

                    RelativeLayout _cellContainer = new RelativeLayout(CollageActivity.this);
                    RelativeLayout.LayoutParams params_ = new RelativeLayout.LayoutParams(w, h);
                    params_.setMargins((Integer) cells.get(r).get(0),
                            (Integer) cells.get(r).get(1),
                            (Integer) cells.get(r).get(2),
                            (Integer) cells.get(r).get(3));
                    _cellContainer.setLayoutParams(params_);
                    // Every container gets 5 px padding. The spacing slider overwrites it later.
                    _cellContainer.setPadding(5, 5, 5, 5);
                    RoundedCellLayout _roundedCellLayout = new RoundedCellLayout(CollageActivity.this);
                    RelativeLayout.LayoutParams roundedCellParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    roundedCellParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    _roundedCellLayout.setLayoutParams(roundedCellParams);
                    // With clipChildren false the PhotoView is not clipped to the cell's bounds by
                    // the parent.
                    _roundedCellLayout.setClipChildren(false);

                    int cellLayoutStyle = (Integer) cells.get(r).get(6);
                    PhotoView _photoView = new PhotoView(CollageActivity.this);
                    photoAttacher = new uk.co.senab.photoview.PhotoViewAttacher(_photoView);
                    photoAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    _photoView.setLayoutParams(layoutParams2);

                    // When there are fewer bitmaps than cells, the extra cell stays empty instead
                    // of throwing.
                    try {
                        _photoView.setImageBitmap(processedBitmaps.get(r));
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }

                    _roundedCellLayout.addView(_photoView);
                    _cellContainer.addView(_roundedCellLayout);
                    // The cell is attached and then appended to all three cell lists in the same
                    // order, keeping index r aligned with photo r.
                    inLayout.addView(_cellContainer);
                    cellContainers.add(_cellContainer);
                    cellLayouts.add(_roundedCellLayout);
                    cellPhotos.add(_photoView);
                }
                // CollageData.layoutIcons is indexed by photo count, so each count has its own set
                // of layout thumbnails.
                for (int i = 0; i < CollageData.layoutIcons[imageUris.size()].length; ++i) {
                    ImageView imageV = new ImageView(CollageActivity.this);
                    imageV.setLayoutParams(thumbParams);
                    final int finalI = i;
                    imageV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For example, tapping the third icon sets layoutStyle to 3 and
                            // recomputes every cell with it.
                            layoutStyle = finalI + 1;
                            Log.i(TAG, "Root_Width:" + rootWidth);

                            ArrayList<ArrayList<Object>> styleCells = ImageUtils.getCellParams(rootWidth, rootHeight, imageUris.size(), layoutStyle, layoutSpacing);
                            for (int r = 0; r < styleCells.size(); r++) {

                                // The photo and cell are detached first so they can be re-added
                                // under new parameters without an IllegalStateException.
                                cellLayouts.get(r).removeView(cellPhotos.get(r));
                                cellContainers.get(r).removeView(cellLayouts.get(r));

                                int w = (Integer) styleCells.get(r).get(4);
                                int h = (Integer) styleCells.get(r).get(5);

                                RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(w, h);
                                _params.setMargins((Integer) styleCells.get(r).get(0),
                                        (Integer) styleCells.get(r).get(1),
                                        (Integer) styleCells.get(r).get(2),
                                        (Integer) styleCells.get(r).get(3));
                                cellContainers.get(r).setLayoutParams(_params);

                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                cellLayouts.get(r).setLayoutParams(layoutParams);

                                int cellLayoutStyle = (Integer) styleCells.get(r).get(6);

                                // Masks are cleared for every cell so that switching away from a
                                // masked style leaves plain cells.
                                cellLayouts.get(r).sourceMask = null;
                                cellLayouts.get(r).renderedMask = null;

                                // style 4 cells are shaped by a mask pattern
                                if (cellLayoutStyle == 4) {
                                    // Entry 7 of a style-4 cell selects which
                                    // CollageData.cellMasks entry to apply.
                                    cellLayouts.get(r).applyMask(CollageData.cellMasks[(Integer) styleCells.get(r).get(7)], 5);
                                }
                                PhotoView _photoView = new PhotoView(CollageActivity.this);
                                photoAttacher = new uk.co.senab.photoview.PhotoViewAttacher(_photoView);
                                photoAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                                _photoView.setLayoutParams(layoutParams2);
                                _photoView.setImageBitmap(processedBitmaps.get(r));
                                cellPhotos.set(r, _photoView);
                                cellLayouts.get(r).addView(_photoView);
                                cellContainers.get(r).addView(cellLayouts.get(r));
                                ImageUtils.viewToBitmap(inLayout);
                            }
                        }
                    });
                    imageV.setBackgroundColor(Color.TRANSPARENT);
                    imageV.setImageResource(CollageData.layoutIcons[imageUris.size()][i]);
                    patternsLayout.addView(imageV);
                }
                // With two photos the remove button is hidden, so the button cannot take a collage
                // below two photos.
                if (imageUris.size() == 2) {
                    layoutRemoveBtn.setVisibility(View.GONE);
                }
                // Image stickers were added to inLayout before these cells, so they are raised to
                // draw above them.
                for (StickerView imageSticker : imageStickers) {
                    imageSticker.bringToFront();
                }
                dismissProgress();
            }
        }.execute();
    }


    /**
     * Lists one background pack, from assets/backgrounds/<folder> or from <filesDir>/<folder>, and
     * fills backgroundsInLayout with a thumbnail per file. Tapping a thumbnail decodes it again
     * and applies it to backImage.
     */
    private void loadBackgrounds(final String folder, final boolean fromAssets) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String[] doInBackground(Void... params) {
                String[] results = null;
                try {
                    Log.i(TAG, "backgrounds: " + folder);
                    if (fromAssets) {
                        results = getAssets().list("backgrounds/" + folder);
                    } else {
                        File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + folder);

                        Log.i(TAG, "backgrounds folder: " + file);

                        results = file.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failed or missing listing yields an empty array, so onPostExecute simply shows
                // no thumbnails.
                return results == null ? new String[0] : results;
            }

            @Override
            protected void onPostExecute(final String[] res) {
                // Thumbnails from the previously opened pack are removed first.
                backgroundsInLayout.removeAllViews();
                for (String result : res) {
                    Log.i(TAG, "res: " + result);
                }
                Log.i(TAG, "res count: " + res.length);
                for (final String s : res) {
                    // the pack's own thumbnail is not a background
                    if (s.equals(folder + ".jpg")) {
                        continue;
                    }
                    ImageView imageV = new ImageView(CollageActivity.this);
                    imageV.setLayoutParams(backgroundItemParams);
                    imageV.setPadding(density * 5, density * 5, density * 5, density * 5);
                    imageV.setBackgroundColor(Color.TRANSPARENT);
                    if (fromAssets) {
                        // The thumbnail is the full image loaded by ImageLoader and scaled down
                        // only by the view.
                        imageV.setImageBitmap(ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + folder + "/" + s));
                    } else {
                        imageV.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + appContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + s));
                    }
                    imageV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Only the tapped thumbnail keeps the highlight border.
                            clearChildBackgrounds(backgroundsInLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            new AsyncTask<Void, Void, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Void... params) {
                                    Bitmap tempBitmap = null;
                                    try {
                                        if (fromAssets) {
                                            tempBitmap = ImageLoader.getInstance().loadImageSync("assets://backgrounds/" + folder + "/" + s);
                                        } else {
                                            tempBitmap = ImageLoader.getInstance().loadImageSync("file:///" + appContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + s);
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                    return tempBitmap;
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    // A picture that can't be decoded leaves the background as it is.
                                    if (bitmap == null) {
                                        dismissProgress();
                                        return;
                                    }
                                    // small images are tiled, larger ones are shown as they are
                                    if (bitmap.getWidth() > 128) {
                                        backImage.setImageBitmap(bitmap);
                                    } else {
                                        // BitmapDrawable tiling through setBackground needs API
                                        // 16; older versions just show the bitmap once.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            BitmapDrawable newDrawable = new BitmapDrawable(getResources(), bitmap);
                                            newDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                                            // The image layer is cleared so the tiled background
                                            // behind it can be seen.
                                            backImage.setImageBitmap(null);
                                            backImage.setBackground(newDrawable);
                                        } else {
                                            backImage.setImageBitmap(bitmap);
                                        }
                                    }
                                    dismissProgress();
                                }

                                @Override
                                protected void onPreExecute() {
                                    showProgress();
                                }
                            }.execute();
                        }
                    });

                    backgroundsInLayout.addView(imageV);
                }
                dismissProgress();
            }
        }.execute();
    }

    /**
     * Adds an image sticker inside inLayout. Only imageStickers tracks it, and its delete listener
     * just drops it from that list.
     */
    private void addImageSticker(Bitmap bitmap) {
        unfocusStickers();

        StickerView imageSticker = new StickerView(CollageActivity.this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ALIGN_BOTTOM, rootLayout.getId());
        params.addRule(RelativeLayout.ALIGN_TOP, rootLayout.getId());

        inLayout.addView(imageSticker, params);
        imageSticker.setWaterMark(bitmap);

        imageStickers.add(imageSticker);

        imageSticker.setOnStickerDeleteListener(new StickerView.OnStickerDeleteListener() {
            @Override
            public void onDelete(StickerView imageSticker) {
                if (imageStickers.contains(imageSticker)) {
                    imageStickers.remove(imageSticker);
                }

            }
        });
    }

    /**
     * Lists a sticker folder, from assets/stickers/<folder> or <filesDir>/<folder>, feeds the
     * names to StickerAdapter and adds the tapped file as an image sticker.
     */
    private void loadStickers(final String folder, final boolean fromAssets) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected String[] doInBackground(Void... params) {
                String[] results = null;
                try {
                    Log.i(TAG, "stickers: " + folder);
                    if (fromAssets) {
                        results = getAssets().list("stickers/" + folder);
                    } else {
                        File file = new File(appContext.getFilesDir().getAbsolutePath() + "/" + folder);

                        Log.i(TAG, "stickers folder: " + file);

                        results = file.list();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Null from a missing folder becomes an empty array, so the grid shows no items.
                return results == null ? new String[0] : results;
            }

            @Override
            protected void onPostExecute(final String[] res) {
                for (String result : res) {
                    Log.i(TAG, "res: " + result);
                }
                Log.i(TAG, "res count: " + res.length);
                StickerAdapter adapter = new StickerAdapter(CollageActivity.this, res, folder, fromAssets);
                stickersGrid.setAdapter(adapter);
                stickersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The image is decoded synchronously when tapped, then passed to
                        // addImageSticker.
                        if (fromAssets) {
                            addImageSticker(ImageLoader.getInstance().loadImageSync("assets://stickers/" + folder + "/" + res[position]));
                        } else {
                            addImageSticker(ImageLoader.getInstance().loadImageSync("file:///" + appContext.getFilesDir().getAbsolutePath() + "/" + folder + "/" + res[position]));
                        }
                        // After a pick, text focus, every panel and the button highlights are
                        // reset.
                        clearTextFocus();
                        hideNavs();
                        resetButtonBackgrounds();
                    }
                });
                dismissProgress();
            }
        }.execute();
    }

    /**
     * Fades the view to transparent over 100 ms and only then marks it INVISIBLE, so it keeps its
     * place in the layout.
     */
    public static void hideView(final View view) {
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
    }

    /**
     * collageLayout is hidden at once, without the fade the other panels get.
     */
    public static void hideNavs() {
        hideView(textNav);
        hideView(backgroundsNav);
        hideView(fontsNav);
        hideView(transNav);
        hideView(patternsNav);
        hideView(stickersNav);
        collageLayout.setVisibility(View.INVISIBLE);
        hideView(backgroundsInNav);
        hideView(backgroundsPackNav);
        hideView(layoutsSlidersBar);
        hideView(ratioBar);
        hideView(layoutBar);
        hideView(filtersBar);
        hideView(colorsNav);
    }

    /**
     * Restores the default backgrounds of the main and text toolbar buttons.
     */
    public static void resetButtonBackgrounds() {
        changeColorBtn.setBackgroundResource(R.drawable.button_change_color);
        bgBtn.setBackgroundResource(R.drawable.button_change_color);
        backgroundBtn.setBackgroundResource(R.drawable.button_change_color);
        textColorBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textBtn.setBackgroundResource(R.drawable.button_change_color);
        textFillBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textTypeBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textMinusBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textPlusBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        textRemoveBtn.setBackgroundResource(R.drawable.sub_button_change_color);
        stickersBtn.setBackgroundResource(R.drawable.button_change_color);
    }

    /**
     * Animates alpha to 1 over 100 ms and sets VISIBLE when the animation ends.
     */
    public static void showView(final View view) {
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
    }

    /**
     * The argument is a color resource id, not a color value, and is resolved through
     * getResources.
     */
    public void setBackgroundColorRes(View view, int color) {
        view.setBackgroundColor(getResources().getColor(color));
    }

    /**
     * Resource 0 removes the background. This is how the highlight border is cleared before
     * marking a new selection.
     */
    public void clearChildBackgrounds(ViewGroup viewGroup) {
        for (int c = 0; c < viewGroup.getChildCount(); c++) {
            viewGroup.getChildAt(c).setBackgroundResource(0);
        }
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {
    }

    @Override
    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {

    }

    @Override
    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {

    }

    /**
     * pickerMode 1 animates the background color, 2 fills the current text's background and 3
     * colors its text. simpleColorPicker is passed on to AmbilWarnaDialog unchanged.
     */
    void openColorPicker(final boolean simpleColorPicker, final int pickerMode) {
        // A currentColor of 0 has never been set, so the dialog opens on white.
        yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(this, currentColor == 0 ? Color.WHITE : currentColor,
                simpleColorPicker,
                new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                        dismissPanels();
                    }

                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, final int color) {
                        dismissPanels();
                        // Logs the RGB part as hex: 0xFF336699 masked with 0xFFFFFF prints
                        // #336699.
                        Log.i("color is: ", String.format("#%06X", (0xFFFFFF & color)));
                        if (pickerMode == 1) {
                            // Interpolates over 600 ms with ArgbEvaluator. Each frame also stores
                            // the value in currentColor, so a pick made mid-animation starts from
                            // the color on screen.
                            ValueAnimator colorAnimation = new ValueAnimator();
                            colorAnimation.setIntValues(currentColor, color);
                            colorAnimation.setEvaluator(new ArgbEvaluator());
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    backImage.setImageBitmap(null);
                                    backImage.setBackgroundColor((Integer) animation.getAnimatedValue());
                                    currentColor = (Integer) animation.getAnimatedValue();
                                }
                            });
                            colorAnimation.setDuration(600);
                            colorAnimation.start();
                        } else if (pickerMode == 2) {
                            try {
                                // The sticker is re-rendered from the TextView after each change,
                                // since the sticker only shows a bitmap.
                                currentText.setBackgroundColor(color);
                                stickerViews.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentText));
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else if (pickerMode == 3) {
                            try {
                                currentText.setTextColor(color);
                                stickerViews.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentText));
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                        // Set for all modes, so a text color pick also becomes the start of the
                        // next background animation.
                        currentColor = color;
                    }
                });
        dialog.show();
    }

    /**
     * Opens the gallery picker. The result arrives in onActivityResult with the same request code.
     */
    public void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, requestCode);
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
     * Only ACTION_DOWN is inspected, and every path still passes the event on through super. The
     * order is: close the text panels on an outside tap, then text stickers, then image stickers,
     * and finally cells when no toolbar was hit.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // getHitRect gives bounds in the parent's coordinates, which is why the touch is
        // translated before testing.
        Rect btn = new Rect();
        textNav.getHitRect(btn);

        Rect fontBtn = new Rect();
        fontsNav.getHitRect(fontBtn);

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // touch point translated into the collage's coordinates
            int touchX = (int) ev.getX() + (-squareSize + rootWidth) / 2;
            // Example: squareSize 1080 with a 3:4 collage (rootWidth 810) gives touchX = x - 135.
            // With rootHeight 1080, status bar 63, action bar 150 and ad 150, a touch at y 700
            // maps to 700 - 63 - 150 + 0 - 150 = 337.
            // rootLayout's top is below the ad and the collage's top margin (pro users' 50 px).
            int touchY = (int) ev.getY() - statusBarHeight - actionBarHeight + (-squareSize + rootHeight) / 2 - (int) rootLayout.getY();
            // The two text panels are tested against a point 100 px below the mapped touch.
            if (!btn.contains(touchX, touchY + 100) && !fontBtn.contains(touchX, touchY + 100)) {
                unfocusStickers();
                hideView(textNav);
                hideView(fontsNav);
            }

            // All stickers lose focus first, so at most one is focused after this event.
            unfocusStickers();
            // The first text sticker whose content, zoom point or delete point is hit wins.
            // Stickers are ignored while the sticker browser is visible.
            for (int c = 0; c < stickerViews.size(); c++) {
                StickerView stickerView = stickerViews.get(c);
                boolean isDelete = stickerView.isOnDeletePoint(touchX, touchY);
                boolean isZoom = stickerView.isOnControlPoint(touchX, touchY);
                if ((stickerView.getContentRect().contains(touchX, touchY) || isZoom || isDelete) && stickersNav.getVisibility() != View.VISIBLE) {
                    unfocusStickers();
                    clearTextFocus();
                    hideNavs();

                    showView(textNav);
                    currentSticker = stickerView;
                    // This relies on textViews and stickerViews sharing indexes.
                    currentText = textViews.get(c);
                    selectedTextIndex = c;
                    stickerView.setFocusable(true);
                    unfocusCells();
                    // Returns early so no image sticker or cell also reacts to the same tap.
                    return super.dispatchTouchEvent(ev);
                }
            }
            for (StickerView imageSticker : imageStickers) {
                boolean isDelete = imageSticker.isOnDeletePoint(touchX, touchY);
                boolean isZoom = imageSticker.isOnControlPoint(touchX, touchY);
                if ((imageSticker.getContentRect().contains(touchX, touchY) || isZoom || isDelete) && stickersNav.getVisibility() != View.VISIBLE) {
                    unfocusStickers();
                    clearTextFocus();
                    hideNavs();
                    imageSticker.setFocusable(true);
                    unfocusCells();
                    return super.dispatchTouchEvent(ev);
                }
            }

            Rect filterTouch = new Rect();
            Rect layoutsTouch = new Rect();
            Rect slidersTouch = new Rect();
            Rect colorsTouch = new Rect();

            Log.i(TAG, "X is: " + touchX);
            Log.i(TAG, "Y is: " + touchY);
            Log.i(TAG, "colors Y is: " + colorsNav.getY());

            filtersBar.getHitRect(filterTouch);
            patternsNav.getHitRect(layoutsTouch);
            layoutsSlidersBar.getHitRect(slidersTouch);
            colorsNav.getHitRect(colorsTouch);

            // Cells react only when the touch misses the filter, layout, slider and color bars.
            // The color bar uses the same 100 px lower point as the text panels.
            if (!filterTouch.contains(touchX, touchY) && !layoutsTouch.contains(touchX, touchY) && !slidersTouch.contains(touchX, touchY) && !colorsTouch.contains(touchX, touchY + 100) && stickersNav.getVisibility() != View.VISIBLE) {
                for (int c = 0; c < cellContainers.size(); c++) {
                    ViewGroup cellContainer = cellContainers.get(c);
                    Rect touchRect = new Rect();
                    cellContainer.getHitRect(touchRect);
                    if (touchRect.contains(touchX, touchY)) {

                        if (allowLayoutTap) {
                            // Raw Y minus the status bar and action bar, without the collage
                            // offset, is compared with patternsNav's top.
                            int y = (int) (ev.getY() - statusBarHeight - actionBarHeight);
                            Log.i(TAG, "layout y: " + patternsNav.getY());
                            Log.i(TAG, "y: " + y);
                            Log.i(TAG, "event y: " + ev.getY());

                            Rect patternsNavRect = new Rect();
                            patternsNav.getHitRect(patternsNavRect);

                            // Taps at or below the top of the layout picker are left to the
                            // picker.
                            if (y >= patternsNav.getY()) {
                                return super.dispatchTouchEvent(ev);
                            }

                            Log.i(TAG, "in touch");
                            unfocusCells();
                            hideNavs();
                            unfocusStickers();
                            clearTextFocus();
                            // The first tap only closes panels. The following tap reaches the else
                            // branch and selects the cell.
                            allowLayoutTap = false;
                            return super.dispatchTouchEvent(ev);
                        } else {
                            unfocusCells();
                            // Assigned but not read further.
                            ViewGroup cellContainer_parent = (ViewGroup) cellContainer.getParent();

                            if (!swapMode) {
                                RoundedCellLayout cell = (RoundedCellLayout) cellContainer.getChildAt(0);
                                cell.setFocusable(true);
                                hideNavs();
                                showView(layoutBar);
                                // Finds the tapped container's position and sets allowLayoutTap
                                // back to true, so the tap after that again only closes panels.
                                for (int r = 0; r < cellContainers.size(); r++) {
                                    if (cellContainer.equals(cellContainers.get(r))) {
                                        selectedCellIndex = r;
                                        allowLayoutTap = true;
                                        break;
                                    }
                                }
                                clearTextFocus();
                            } else {
                                // swap the touched cell with the selected one
                                int newIndex = 0;
                                for (int r = 0; r < cellContainers.size(); r++) {
                                    if (cellContainer.equals(cellContainers.get(r))) {
                                        newIndex = r;
                                        break;
                                    }
                                }

                                Bitmap originalSelected = originalBitmaps.get(newIndex);
                                Bitmap originalPrevious = originalBitmaps.get(selectedCellIndex);

                                originalBitmaps.set(selectedCellIndex, originalSelected);
                                originalBitmaps.set(newIndex, originalPrevious);

                                Bitmap processedSelected = processedBitmaps.get(newIndex);
                                Bitmap processedPrevious = processedBitmaps.get(selectedCellIndex);

                                processedBitmaps.set(selectedCellIndex, processedSelected);
                                processedBitmaps.set(newIndex, processedPrevious);

                                String uriSelected = imageUris.get(newIndex);
                                String uriPrevious = imageUris.get(selectedCellIndex);

                                imageUris.set(selectedCellIndex, uriSelected);
                                imageUris.set(newIndex, uriPrevious);

                                redrawCollage();
                                hideNavs();
                                // Swap mode is one-shot and ends after a single exchange.
                                swapMode = false;
                                allowLayoutTap = false;
                            }
                        }
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
        // Reloading right away keeps an ad ready for the next showInterstitial call.
        facebookInterstitial.loadAd();
    }

    /**
     * Like hideView, but ends with GONE, so the view also stops taking up space.
     */
    public void goneView(final View view) {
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
    }

    /**
     * When the Facebook ad is not loaded, the AdMob interstitial is shown if ready, and the
     * Facebook show call still follows. If facebookInterstitial was never created, the
     * NullPointerException sends the call to AdMob instead.
     */
    public void showInterstitial() {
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
     * Does nothing until AdMob reports a loaded ad. The listener set in onCreate reloads after
     * each close or failure.
     */
    public void showAdmobInterstitial() {
        if (admobInterstitial.isLoaded()) {
            admobInterstitial.show();
        }
    }

    /**
     * Lists assets/filters and adds one icon per file. Icons come from CollageData.filterIcons at
     * the same position, so that array needs at least as many entries as the folder has files. A
     * tap loads that file into toneCurveFilter, passes the filter to gpuImage, and stores
     * gpuImage.getBitmapWithFilterApplied() in processedBitmaps at selectedCellIndex.
     */
    public void loadFilters() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs before any icon exists. onPostExecute then builds one icon per listed
                    // file.
                    filterFiles = getAssets().list("filters");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                for (int i = 0; i < filterFiles.length; i++) {

                    final ImageView imageV = new ImageView(CollageActivity.this);
                    // Icons are a fifth of the screen width, for example 216 px on a 1080 px
                    // screen.
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
                    params1.setMargins(density * 5, density * 5, density * 5, density * 5);
                    imageV.setLayoutParams(params1);
                    imageV.setBackgroundColor(Color.TRANSPARENT);
                    imageV.setScaleType(ImageView.ScaleType.CENTER);
                    imageV.setImageResource(CollageData.filterIcons[i]);
                    final int index = i;
                    imageV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Each tap starts its own task, with the progress dialog open until
                            // the filtered cell is redrawn.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    showProgress();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    AssetManager assetManager = getAssets();

                                    InputStream inputStream = null;
                                    try {
                                        inputStream = assetManager.open("filters/" + filterFiles[index]);
                                        // A curve file that cannot be opened or read is only
                                        // printed, and the filter keeps its previous curve.
                                        toneCurveFilter.setFromCurveFileInputStream(inputStream);
                                        inputStream.close();

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // gpuImage holds originalBitmaps at selectedCellIndex, set
                                    // when the filter bar opened, so filters replace each other
                                    // instead of stacking.
                                    gpuImage.setFilter(toneCurveFilter);
                                    try {
                                        // On OutOfMemoryError the cell keeps its previous
                                        // processed bitmap.
                                        processedBitmaps.set(selectedCellIndex, gpuImage.getBitmapWithFilterApplied());
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    redrawCollage();
                                    dismissProgress();
                                }
                            }.execute();
                        }
                    });
                    filtersContainer.addView(imageV);
                }
                dismissProgress();
            }
        }.execute();
    }

    /**
     * Removes the background of every cell layout. The back key and the export paths call this.
     */
    public void clearCellBackgrounds() {
        for (int c = 0; c < cellLayouts.size(); c++) {
            cellLayouts.get(c).setBackgroundResource(0);
        }
    }

    public void dismissPanels() {
    }

    /**
     * Handles four request codes: 1 for a cropped photo, 136 for a sticker pack from the store,
     * 137 for a background pack from the store, and pickImageRequest for an added photo.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    // CropActivity returns the cropped image as a Uri extra named result. Null
                    // data raises the NullPointerException handled below.
                    final Uri uri_crop = (Uri) data.getParcelableExtra("result");

                    // Both lists get their own decode of the crop, so a filter applied to
                    // processed leaves original intact.
                    originalBitmaps.set(selectedCellIndex, ImageUtils.decodeBitmap(appContext, uri_crop, screenWidth, screenWidth, CollageActivity.sampleSize));
                    processedBitmaps.set(selectedCellIndex, ImageUtils.decodeBitmap(appContext, uri_crop, screenWidth, screenWidth, CollageActivity.sampleSize));
                    redrawCollage();
                    // The cropped file is deleted once decoded, since both bitmaps are already in
                    // memory.
                    new File(uri_crop.getPath()).delete();

                } catch (NullPointerException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CollageActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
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
            if (resultCode == RESULT_OK && data != null) {
                // The store returns a pack id. The saved JSON array maps each entry's id to the
                // folder it was unpacked into.
                String resultFolder = data.getStringExtra("result");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CollageActivity.this);
                String storeJson = prefs.getString("stickers_store_in", "[]");
                Log.i(TAG, "store_in_json: " + storeJson);
                try {
                    JSONArray jsonArray = new JSONArray(storeJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj.get("id").equals(resultFolder)) {
                            ImageView imageV = new ImageView(CollageActivity.this);
                            imageV.setPadding(10, 10, 10, 10);
                            File file = new File(appContext.getFilesDir().getAbsolutePath());
                            Log.i(TAG, "store file: " + file.getAbsolutePath());
                            // A sticker pack's icon is <filesDir>/<folder>/<folder>.png.
                            imageV.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + file.getAbsolutePath() + "/" + obj.getString("folder") + "/" + obj.getString("folder") + ".png"));
                            imageV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        clearChildBackgrounds(stickersBtnsLayout);
                                        v.setBackgroundResource(R.drawable.buttons_border);
                                        loadStickers(obj.getString("folder"), false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // The new pack goes first in the sticker button row, sized to a
                            // seventh of the screen width.
                            stickersBtnsLayout.addView(imageV, 0);
                            imageV.getLayoutParams().height = screenWidth / 7;
                            imageV.getLayoutParams().width = screenWidth / 7;
                            // Only the first entry with the matching id is added.
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 137) {
            if (resultCode == RESULT_OK && data != null) {
                String resultFolder = data.getStringExtra("result");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CollageActivity.this);
                String storeJson = prefs.getString("backgrounds_store_in", "[]");
                Log.i(TAG, "store_in_json: " + storeJson);
                try {
                    JSONArray jsonArray = new JSONArray(storeJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj.get("id").equals(resultFolder)) {
                            ImageView imageV = new ImageView(CollageActivity.this);
                            imageV.setPadding(10, 10, 10, 10);
                            File file = new File(appContext.getFilesDir().getAbsolutePath());
                            Log.i(TAG, "store file: " + file.getAbsolutePath());
                            // A background pack's icon is <folder>.jpg inside its own folder,
                            // which is why loadBackgrounds skips that file.
                            imageV.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + file.getAbsolutePath() + "/" + obj.getString("folder") + "/" + obj.getString("folder") + ".jpg"));
                            imageV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        dismissPanels();
                                        clearChildBackgrounds(backgroundsPackLayout);
                                        v.setBackgroundResource(R.drawable.buttons_border);
                                        loadBackgrounds(obj.getString("folder"), false);
                                        hideView(backgroundsPackNav);
                                        showView(backgroundsInNav);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Inserted at position 2 of the pack row, sized to a fifth of the
                            // screen width.
                            backgroundsPackLayout.addView(imageV, 2);
                            imageV.getLayoutParams().height = screenWidth / 5;
                            imageV.getLayoutParams().width = screenWidth / 5;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == pickImageRequest && resultCode == RESULT_OK) {
            if (data != null) {
                // Adding a photo returns the collage to 1:1.
                rootWidth = squareSize;
                rootHeight = squareSize;
                inLayout.getLayoutParams().height = rootHeight;
                inLayout.getLayoutParams().width = rootWidth;

                Uri uri = data.getData();
                // The URI is decoded once here as a probe. An undecodable pick leaves every list
                // unchanged.
                if (ImageLoader.getInstance().loadImageSync(String.valueOf(uri)) == null) {
                    Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                } else {
                    imageUris.add(String.valueOf(uri));

                    // Every list is cleared because loadImages rebuilds bitmaps and cells from
                    // imageUris.
                    cellContainers.clear();
                    cellLayouts.clear();
                    cellPhotos.clear();
                    originalBitmaps.clear();
                    processedBitmaps.clear();

                    patternsLayout.removeAllViews();
                    inLayout.removeAllViews();
                    // true makes loadImages keep the current imageUris instead of rereading the
                    // intent.
                    loadImages(thumbParams, true);
                    // removeAllViews also removed the image stickers and backImage. They are added
                    // back here, before the asynchronous rebuild adds the cells.
                    for (View sticker : imageStickers) {
                        inLayout.addView(sticker);
                    }
                    ratioScaleY = 1;
                    ratioScaleX = 1;
                    inLayout.addView(backImage);
                    layoutRemoveBtn.setVisibility(View.VISIBLE);

                    hideNavs();
                    // Nine photos is the most this screen accepts, so the add button is hidden.
                    if (imageUris.size() == 9) {
                        addImageBtn.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Looks up every view, reads display size and preferences, sets up ads for non-pro users,
     * wires every button, restores store packs and builds the color swatches. The last steps start
     * loading the photos from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collage);
        MyApplication application = (MyApplication) getApplication();
        application.getTracker(MyApplication.TrackerType.APP_TRACKER);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        statusBarHeight = getStatusBarHeight();
        // 50 dp in pixels, for example 150 px at density 3. It is subtracted from raw touch Y in
        // dispatchTouchEvent.
        actionBarHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
        density = (int) this.getApplicationContext().getResources().getDisplayMetrics().density;
        // ImageUtils keeps a static reference to the same collage_layout view that is stored in
        // collageLayout.
        ImageUtils.canvasLayout = (ViewGroup) findViewById(R.id.collage_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        inLayout = (RelativeLayout) findViewById(R.id.inLayout);
        backImage = (ImageView) findViewById(R.id.back_v);
        patternsNav = (ViewGroup) findViewById(R.id.patterns_nav);
        fontsNav = (ViewGroup) findViewById(R.id.fonts_nav);
        textNav = (ViewGroup) findViewById(R.id.text_nav);
        slidersLayout = (ViewGroup) findViewById(R.id.sliders_layout);
        transNav = (ViewGroup) findViewById(R.id.trans_layout);
        collageLayout = (ViewGroup) findViewById(R.id.collage_layout);
        stickersBtnsLayout = (ViewGroup) findViewById(R.id.stickers_btns_layout);
        backgroundsNav = (ViewGroup) findViewById(R.id.backgrounds_nav);
        ratioBar = (ViewGroup) findViewById(R.id.ratio_bar);
        transLayout = (ViewGroup) findViewById(R.id.trans_layout);
        colorsLayout = (LinearLayout) findViewById(R.id.colors_layout);
        colorsNav = (ViewGroup) findViewById(R.id.colors_nav);
        backgroundsPackLayout = (ViewGroup) findViewById(R.id.backgrounds_pack_layout);
        backgroundsPackScroll = (ViewGroup) findViewById(R.id.backgrounds_pack_scroll);
        backgroundsInLayout = (ViewGroup) findViewById(R.id.backgrounds_in_layout);
        backgroundsInScroll = (ViewGroup) findViewById(R.id.backgrounds_in_scroll);
        backgroundsInNav = (ViewGroup) findViewById(R.id.backgrounds_in_nav);
        backgroundsPackNav = (ViewGroup) findViewById(R.id.backgrounds_pack_nav);
        backgroundsBackBtn = (ImageView) findViewById(R.id.backgrounds_back_btn);
        backgroundsLinesBtn = (ImageView) findViewById(R.id.backgrounds_lines_btn);
        backgroundsDotsBtn = (ImageView) findViewById(R.id.backgrounds_dots_btn);
        backgroundsLoveBtn = (ImageView) findViewById(R.id.backgrounds_love_btn);
        backgroundsObjectsBtn = (ImageView) findViewById(R.id.backgrounds_objects_btn);
        backgroundsPatternsBtn = (ImageView) findViewById(R.id.backgrounds_patterns_btn);
        backgroundsRemoveBtn = (ImageView) findViewById(R.id.backgrounds_remove_btn);
        backgroundsColorBtn = (ImageView) findViewById(R.id.backgrounds_color_btn);
        backgroundsStoreBtn = (ImageView) findViewById(R.id.backgrounds_store_btn);
        backgroundMenuBtn = (ImageView) findViewById(R.id.background_btn);
        ratioBtn = (ImageView) findViewById(R.id.ratio_btn);
        ratio11Btn = (TextView) findViewById(R.id.ratio11_btn);
        ratio43Btn = (TextView) findViewById(R.id.ratio43_btn);
        ratio169Btn = (TextView) findViewById(R.id.ratio169_btn);
        ratio34Btn = (TextView) findViewById(R.id.ratio34_btn);
        ratio916Btn = (TextView) findViewById(R.id.ratio916_btn);
        flipVerBtn = (ImageView) findViewById(R.id.flipVerBtn);
        flipHorBtn = (ImageView) findViewById(R.id.flipHorBtn);
        layoutRemoveBtn = (ImageView) findViewById(R.id.layoutRemoveBtn);
        layoutFilterBtn = (ImageView) findViewById(R.id.layoutFilterBtn);
        rotateBtn = (ImageView) findViewById(R.id.rotateBtn);
        cropBtn = (ImageView) findViewById(R.id.cropBtn);
        addImageBtn = (ImageView) findViewById(R.id.addImageBtn);
        swapBtn = (ImageView) findViewById(R.id.swapBtn);
        patternsLayout = (LinearLayout) findViewById(R.id.patterns_layout);
        stickersNav = (ViewGroup) findViewById(R.id.stickers_nav);
        layoutsSlidersBar = (ViewGroup) findViewById(R.id.layoutsSlidersBar);
        layoutBar = (ViewGroup) findViewById(R.id.layoutBar);
        filtersBar = (ViewGroup) findViewById(R.id.filtersBar);
        filtersContainer = (ViewGroup) findViewById(R.id.filtersContainer);
        stickersGrid = (GridView) findViewById(R.id.stickers_grid);
        bgBtn = (ImageView) findViewById(R.id.bg_btn);
        backgroundBtn = (ImageView) findViewById(R.id.background_btn);
        textBtn = (ImageView) findViewById(R.id.text_btn);
        textColorBtn = (ImageView) findViewById(R.id.text_color_btn);
        textFillBtn = (ImageView) findViewById(R.id.text_fill_btn);
        textTypeBtn = (ImageView) findViewById(R.id.text_type_btn);
        textMinusBtn = (ImageView) findViewById(R.id.text_minus_btn);
        textPlusBtn = (ImageView) findViewById(R.id.text_plus_btn);
        textRemoveBtn = (ImageView) findViewById(R.id.text_remove_btn);
        textFontBtn = (ImageView) findViewById(R.id.text_font_btn);
        changeColorBtn = (ImageView) findViewById(R.id.change_col_btn);
        transferBtn = (ImageView) findViewById(R.id.transfer_btn);
        flipVBtn = (ImageView) findViewById(R.id.flip_v_btn);
        flipHBtn = (ImageView) findViewById(R.id.flip_h_btn);
        rescaleBtn = (ImageView) findViewById(R.id.rescale_btn);
        stickersBtn = (ImageView) findViewById(R.id.stickers_btn);
        stickersStoreBtn = (ImageView) findViewById(R.id.stickers_store_btn);
        actionsBtn = (ImageView) findViewById(R.id.actions_btn);
        smileyEmojiBtn = (ImageView) findViewById(R.id.smiley_emoji_btn);
        symbolsEmojiBtn = (ImageView) findViewById(R.id.symbols_emoji_btn);
        placesEmojiBtn = (ImageView) findViewById(R.id.places_emoji_btn);
        objectsEmojiBtn = (ImageView) findViewById(R.id.objects_emoji_btn);
        natureEmojiBtn = (ImageView) findViewById(R.id.nature_emoji_btn);
        specialEmojiBtn = (ImageView) findViewById(R.id.special_emoji_btn);
        tagsBtn = (ImageView) findViewById(R.id.tags_btn);
        flowerCrownsBtn = (ImageView) findViewById(R.id.flower_crowns_btn);

        final Point screenSize = new Point();

        // Display.getSize exists from API 13. Older devices use the deprecated getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            getWindowManager().getDefaultDisplay().getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = screenSize.x = getWindowManager().getDefaultDisplay().getWidth();
            screenHeight = screenSize.y = getWindowManager().getDefaultDisplay().getHeight();
        }

        // The collage starts square with the screen width as its side.
        squareSize = screenWidth;
        rootWidth = screenWidth;
        rootHeight = screenWidth;

        thumbParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);
        thumbParams.setMargins(density * 5, density * 5, density * 5, density * 5);

        density = (int) this.getApplicationContext().getResources().getDisplayMetrics().density;
        appContext = this.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CollageActivity.this);
        // Each preference stores an index into a string array. Quality and size default to index
        // 3, and their values are parsed as integers.
        photoType = getResources().getStringArray(R.array.photoTypeValues)[prefs.getInt("photo_type", 0)];
        photoQuality = Integer.parseInt(getResources().getStringArray(R.array.photoQualityValues)[prefs.getInt("photo_quality", 3)]);
        saveOnShare = prefs.getBoolean("save_on_share", false);
        suggestedColor = prefs.getBoolean("suggested_color", false);
        photoSize = Integer.parseInt(getResources().getStringArray(R.array.photoSizeValues)[prefs.getInt("photo_size", 3)]);
        isProPurchased = prefs.getBoolean("isProPurchased", false);
        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        // Pro users get no banner or interstitial objects, so every ad call is guarded by
        // isProPurchased.
        if (!isProPurchased) {

            loadFacebookInterstitial();
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            facebookBanner = adView;
            adLayout.addView(adView);
            adView.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                }

                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                    // fall back to an AdMob banner when the Facebook banner fails
                    AdView adView = new AdView(CollageActivity.this);
                    adView.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
                    adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                    RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    adLayout.addView(adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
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
                adView.loadAd();
            } catch (Exception e) {

            }

            // Loaded once here. The listener below requests a fresh ad after each failure or
            // close.
            admobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
            admobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
            adRequest = new AdRequest.Builder()
                    .build();
            admobInterstitial.loadAd(adRequest);

            // After the onAdFailedToLoad and onAdClosed callbacks, a fresh request is built and passed in again.
            admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    adRequest = new AdRequest.Builder()
                            .build();
                    admobInterstitial.loadAd(adRequest);
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {
                    adRequest = new AdRequest.Builder()
                            .build();
                    admobInterstitial.loadAd(adRequest);
                }
            });
        }

        // gpuImage and the tone-curve filter are shared by every filter tap.
        toneCurveFilter = new jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter();
        gpuImageSecond = new jp.co.cyberagent.android.gpuimage.GPUImage(this);
        gpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(this);

        fontsLayout = (LinearLayout) findViewById(R.id.fonts_layout);
        // Opens the transfer panel and arms swap mode. allowLayoutTap false lets the next cell tap
        // perform the swap.
        swapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNavs();
                showView(transLayout);
                swapMode = true;
                allowLayoutTap = false;
            }
        });

        // Shows the ratio buttons. allowLayoutTap is reset so a following cell tap first only
        // closes panels.
        ratioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNavs();
                allowLayoutTap = true;
                unfocusCells();
                showView(ratioBar);
            }
        });

        // Flips both bitmaps of the selected cell with mode 1 so the original and processed
        // versions stay matched.
        flipVerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    originalBitmaps.set(selectedCellIndex, BitmapTransform.flip(originalBitmaps.get(selectedCellIndex), 1));
                    processedBitmaps.set(selectedCellIndex, BitmapTransform.flip(processedBitmaps.get(selectedCellIndex), 1));
                    redrawCollage();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Drops the selected photo and rebuilds the collage from the remaining URIs. The size
        // check below sees the new count, because the removal happens before loadImages starts.
        layoutRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageUris.remove(selectedCellIndex);

                cellContainers.clear();
                cellLayouts.clear();
                cellPhotos.clear();
                originalBitmaps.clear();
                processedBitmaps.clear();

                patternsLayout.removeAllViews();
                inLayout.removeAllViews();
                loadImages(thumbParams, true);
                if (imageUris.size() == 2) {
                    layoutRemoveBtn.setVisibility(View.INVISIBLE);
                }
                addImageBtn.setVisibility(View.VISIBLE);
                hideNavs();
                // removeAllViews detached the image stickers and backImage, so they are added
                // again.
                for (View sticker : imageStickers) {
                    inLayout.addView(sticker);
                }
                inLayout.addView(backImage);
            }
        });

        // Opens the gallery. The result is handled by the pickImageRequest branch of
        // onActivityResult.
        addImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unfocusCells();
                hideNavs();
                allowLayoutTap = true;
                pickImage(pickImageRequest);
            }
        });

        // Same as the vertical flip but with mode 2.
        flipHorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    originalBitmaps.set(selectedCellIndex, BitmapTransform.flip(originalBitmaps.get(selectedCellIndex), 2));
                    processedBitmaps.set(selectedCellIndex, BitmapTransform.flip(processedBitmaps.get(selectedCellIndex), 2));
                    redrawCollage();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Both bitmaps turn 90 degrees clockwise, for example 800x600 becomes 600x800.
        rotateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90f);

                    originalBitmaps.set(selectedCellIndex, Bitmap.createBitmap(originalBitmaps.get(selectedCellIndex), 0, 0, originalBitmaps.get(selectedCellIndex).getWidth(), originalBitmaps.get(selectedCellIndex).getHeight(), matrix, true));
                    processedBitmaps.set(selectedCellIndex, Bitmap.createBitmap(processedBitmaps.get(selectedCellIndex), 0, 0, processedBitmaps.get(selectedCellIndex).getWidth(), processedBitmaps.get(selectedCellIndex).getHeight(), matrix, true));
                    redrawCollage();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Passes the selected photo's URI to CropActivity. The result comes back with request code
        // 1.
        cropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CollageActivity.this, CropActivity.class);
                intent.putExtra("image_uri", Uri.parse(imageUris.get(selectedCellIndex)));
                startActivityForResult(intent, 1);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        actionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNavs();
                unfocusCells();
                allowLayoutTap = true;
                showView(layoutsSlidersBar);
            }
        });

        // Filter icons are built only on the first open. Every open points gpuImage at the
        // selected cell's unfiltered bitmap.
        layoutFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!filtersLoaded) {
                        loadFilters();
                        filtersLoaded = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                gpuImage.setImage(originalBitmaps.get(selectedCellIndex));
                hideNavs();
                showView(filtersBar);
            }
        });

        SeekBar inLayoutSeek = (SeekBar) findViewById(R.id.inLayoutMarginSeek);
        inLayoutSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The same value is used as margin and padding on inLayout.
                marginValue = progress;

                RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                _params.setMargins(marginValue, marginValue, marginValue, marginValue);
                inLayout.setLayoutParams(_params);

                // getWidth and getHeight return the size from the last layout pass, not the new
                // parameters. redrawCollage uses these values when the drag ends.
                rootWidth = inLayout.getWidth();
                rootHeight = inLayout.getHeight();

                inLayout.setPadding(progress, progress, progress, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                redrawCollage();
            }
        });

        SeekBar layoutSeek = (SeekBar) findViewById(R.id.layoutsMarginSeek);
        layoutSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {

                // Changes container padding live, and stores the value so later getCellParams
                // calls use it.
                layoutSpacing = progress;
                for (int c = 0; c < inLayout.getChildCount(); c++) {
                    View _view = inLayout.getChildAt(c);
                    if (_view instanceof RelativeLayout) {
                        RelativeLayout _container = (RelativeLayout) _view;
                        _container.setPadding(progress, progress, progress, progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar roundSeek = (SeekBar) findViewById(R.id.roundSeek);
        roundSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // Walks each container's children and sets the corner radius on every
                // RoundedCellLayout, leaving other children alone.
                for (int c1 = 0; c1 < inLayout.getChildCount(); c1++) {
                    View _view = inLayout.getChildAt(c1);
                    if (_view instanceof RelativeLayout) {
                        RelativeLayout _container = (RelativeLayout) _view;
                        for (int c2 = 0; c2 < _container.getChildCount(); c2++) {
                            View _view2 = _container.getChildAt(c2);
                            if (_view2 instanceof RoundedCellLayout) {
                                RoundedCellLayout _cell = (RoundedCellLayout) _view2;
                                _cell.setCornerRadius(progress);
                                _cell.invalidate();
                            }
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Opens the sticker store. A chosen pack returns through request code 136.
        stickersStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CollageActivity.this, StoreActivity.class);
                intent.putExtra("store_type", "stickers");
                startActivityForResult(intent, 136);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        // Opening stickers always starts with the emoji/special pack and highlights its button.
        stickersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                hideNavs();

                clearChildBackgrounds(stickersBtnsLayout);
                specialEmojiBtn.setBackgroundResource(R.drawable.buttons_border);

                loadStickers("emoji/special", true);
                showView(stickersNav);
            }
        });

        tagsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                hideNavs();

                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);

                showView(stickersNav);
                loadStickers("tags", true);
            }
        });

        flowerCrownsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                hideNavs();

                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);

                showView(stickersNav);
                loadStickers("crowns", true);
            }
        });

        smileyEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                hideNavs();

                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);

                showView(stickersNav);
                loadStickers("emoji/smiley", true);
            }
        });

        natureEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                hideNavs();

                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);

                showView(stickersNav);
                loadStickers("emoji/nature", true);
            }
        });

        specialEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                hideNavs();
                showView(stickersNav);
                loadStickers("emoji/special", true);
            }
        });

        symbolsEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                hideNavs();
                showView(stickersNav);
                loadStickers("emoji/symbols", true);
            }
        });

        placesEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                hideNavs();
                showView(stickersNav);
                loadStickers("emoji/places", true);
            }
        });

        objectsEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                hideNavs();
                clearChildBackgrounds(stickersBtnsLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                showView(stickersNav);
                loadStickers("emoji/objects", true);
            }
        });

        // Re-adds a button for every sticker pack saved by the store, using the same layout as the
        // request-code-136 branch.
        String storeJson = prefs.getString("stickers_store_in", "[]");
        try {
            JSONArray jsonArray = new JSONArray(storeJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject obj = jsonArray.getJSONObject(i);
                ImageView imageV = new ImageView(CollageActivity.this);
                imageV.setPadding(10, 10, 10, 10);
                File file = new File(appContext.getFilesDir().getAbsolutePath());
                Log.i(TAG, "store file: " + file.getAbsolutePath());
                imageV.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + file.getAbsolutePath() + "/" + obj.getString("folder") + "/" + obj.getString("folder") + ".png"));
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            clearChildBackgrounds(stickersBtnsLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            loadStickers(obj.getString("folder"), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                stickersBtnsLayout.addView(imageV, 0);
                imageV.getLayoutParams().height = screenWidth / 7;
                imageV.getLayoutParams().width = screenWidth / 7;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The row is one button tall: a seventh of the screen width.
        stickersBtnsLayout.getLayoutParams().height = screenWidth / 7;

        rescaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
            }
        });

        // Reading previewImage's parent throws when there is no preview image. In that case the
        // transfer panel does not open.
        transferBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                try {
                    ViewGroup overlay = (ViewGroup) ImageUtils.previewImage.getParent();
                    hideNavs();
                    showView(transNav);
                    transferMode = true;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        flipHBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                transferMode = false;
                try {
                    ImageView overlay = ImageUtils.previewImage;
                    // These flips use the static selectedIndex and show the result in the preview
                    // image, not in a cell.
                    originalBitmaps.set(selectedIndex, BitmapTransform.flip(originalBitmaps.get(selectedIndex), 2));
                    overlay.setImageBitmap(originalBitmaps.get(selectedIndex));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        flipVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                transferMode = false;
                try {
                    ImageView overlay = ImageUtils.previewImage;
                    originalBitmaps.set(selectedIndex, BitmapTransform.flip(originalBitmaps.get(selectedIndex), 1));
                    overlay.setImageBitmap(originalBitmaps.get(selectedIndex));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the full color picker in mode 1, which animates the background color.
        bgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferMode = false;
                dismissPanels();
                try {
                    openColorPicker(false, 1);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // The dialog is prepared once here. dialogParams is built from its window but is not
        // applied to it.
        typeTextDialog = new Dialog(this);
        typeTextDialog.setContentView(R.layout.type_text_dialog);
        typeTextDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        dialogParams.copyFrom(typeTextDialog.getWindow().getAttributes());
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        textBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // No dialog opens once textCount reaches 10.
                    if (textCount < maxTextCount) {
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(CollageActivity.this)
                                .content(R.string.enter_your_text)
                                .positiveText(R.string.ok)
                                .negativeText(R.string.cancel)
                                .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                                .inputType(8289)
                                .input(R.string.enter_text, R.string.empty, false, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                        String inputString = input.toString();
                                        // matches("") is true only for the empty string.
                                        if (inputString.matches("")) {
                                            Toast.makeText(CollageActivity.this, R.string.text_empty, Toast.LENGTH_SHORT).show();
                                        } else {
                                            resetButtonBackgrounds();
                                            setBackgroundColorRes(textBtn, R.color.sub_color);
                                            clearTextFocus();
                                            hideNavs();
                                            showView(fontsNav);
                                            showView(textNav);

                                            TextView textView = new TextView(CollageActivity.this);
                                            textView.setText(inputString);
                                            textView.setSingleLine(true);
                                            textView.setIncludeFontPadding(false);
                                            // 1 + 32 gives a 33 sp starting size.
                                            textView.setTextSize(baseTextSize + 32);
                                            textView.setTextColor(Color.WHITE);
                                            RelativeLayout.LayoutParams _params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            _params.topMargin = -5;
                                            textView.setLayoutParams(_params);
                                            currentTypeface = Typeface.createFromAsset(getAssets(), "Tahoma.ttf");

                                            textView.setTypeface(currentTypeface);
                                            // The sticker is added before selectedTextIndex is
                                            // taken, so size - 1 points at it. textViews.add then
                                            // fills the same index.
                                            addSticker(ImageUtils.textToBitmap(textView));
                                            // The border goes on the TextView after rendering, so
                                            // the first sticker bitmap has none.
                                            textView.setBackgroundResource(R.drawable.text_border);
                                            currentText = textView;
                                            selectedTextIndex = stickerViews.size() - 1;
                                            textCount += 1;
                                            textViews.add(textView);
                                        }
                                    }
                                })
                                .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                                })
                                .show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textFontBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                try {
                    // Fonts are listed and previewed only once. Later taps just show the panel.
                    if (!fontsLoaded) {
                        loadFonts();
                        fontsLoaded = true;
                    }
                    showView(fontsNav);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                try {
                    hideView(fontsNav);
                    // Mode 3 colors the current text's letters. The fill button uses mode 2 for
                    // its background.
                    openColorPicker(true, 3);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textFillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                try {
                    hideView(fontsNav);
                    openColorPicker(true, 2);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                try {
                    hideView(fontsNav);
                    resetButtonBackgrounds();
                    setBackgroundColorRes(textBtn, R.color.pressed_color);
                    // The dialog is prefilled with the current text, and the sticker is
                    // re-rendered on OK.
                    String oldText = currentText.getText().toString();

                    new com.afollestad.materialdialogs.MaterialDialog.Builder(CollageActivity.this)
                            .content(R.string.enter_your_text)
                            .positiveText(R.string.ok)
                            .negativeText(R.string.cancel)
                            .theme(com.afollestad.materialdialogs.Theme.LIGHT)
                            .inputType(8289)
                            .input("", oldText, new com.afollestad.materialdialogs.MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(com.afollestad.materialdialogs.MaterialDialog dialog, CharSequence input) {
                                    currentText.setText(input.toString());
                                    stickerViews.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentText));
                                }
                            })
                            .callback(new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                            })
                            .show();

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getTextSize returns pixels, so each tap adds 3 px, for example 99 to 102.
                    currentTextSize = currentText.getTextSize();
                    currentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize + 3);
                    stickerViews.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentText));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        textMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each tap subtracts 3 px.
                    currentTextSize = currentText.getTextSize();
                    currentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize - 3);
                    stickerViews.get(selectedTextIndex).setWaterMark(ImageUtils.textToBitmap(currentText));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        textRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                try {
                    // Hides the sticker and its text but leaves both lists and textCount
                    // unchanged.
                    currentText.setVisibility(View.GONE);
                    stickerViews.get(selectedTextIndex).setVisibility(View.GONE);
                    hideNavs();
                    resetButtonBackgrounds();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the background panel on the pack list.
        backgroundMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearTextFocus();
                resetButtonBackgrounds();
                hideNavs();
                showView(backgroundsNav);
                showView(backgroundsPackNav);
            }
        });

        // Opens the background store. A chosen pack returns through request code 137.
        backgroundsStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CollageActivity.this, StoreActivity.class);
                intent.putExtra("store_type", "backgrounds");
                startActivityForResult(intent, 137);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        backgroundsColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPanel();
            }
        });

        backgroundsRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearBackground();
            }
        });

        backgroundsBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetButtonBackgrounds();
                hideNavs();
                clearTextFocus();
                showView(backgroundsNav);
                showView(backgroundsPackNav);
            }
        });

        // Each built-in pack button highlights itself, lists assets/backgrounds/<name> and
        // switches from the pack list to the pack's contents.
        backgroundsDotsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("dots", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });

        backgroundsLinesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("lines", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });

        backgroundsPatternsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("patterns", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });

        backgroundsObjectsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("objects", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });

        backgroundsLoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPanels();
                clearChildBackgrounds(backgroundsPackLayout);
                v.setBackgroundResource(R.drawable.buttons_border);
                loadBackgrounds("love", true);
                hideView(backgroundsPackNav);
                showView(backgroundsInNav);
            }
        });

        // Each ratio button derives both sides from squareSize before redrawing. For 1:1 both
        // sides equal squareSize.
        ratio11Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWidth = squareSize;
                rootHeight = squareSize;
                ratioScaleX = 1;
                ratioScaleY = 1;
                inLayout.getLayoutParams().height = rootHeight;
                inLayout.getLayoutParams().width = rootWidth;

                redrawCollage();
            }
        });

        ratio43Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWidth = squareSize;
                // For example, 1080 * 3 / 4 gives a height of 810.
                rootHeight = (squareSize * 3) / 4;
                ratioScaleX = 0.75f;
                ratioScaleY = 1;

                inLayout.getLayoutParams().width = rootWidth;
                inLayout.getLayoutParams().height = rootHeight;
                redrawCollage();
            }
        });

        ratio34Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootHeight = squareSize;
                // The 3:4 case swaps the sides, giving a width of 810 for 1080.
                rootWidth = (squareSize * 3) / 4;

                ratioScaleX = 1;
                ratioScaleY = 0.75f;

                inLayout.getLayoutParams().width = rootWidth;
                inLayout.getLayoutParams().height = rootHeight;
                redrawCollage();
            }
        });

        ratio169Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWidth = squareSize;
                // Integer division truncates: 1080 * 9 / 16 is 607.5, which becomes 607.
                rootHeight = (squareSize * 9) / 16;

                ratioScaleX = 0.5625f;
                ratioScaleY = 1;

                inLayout.getLayoutParams().width = rootWidth;
                inLayout.getLayoutParams().height = rootHeight;
                redrawCollage();
            }
        });

        ratio916Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootHeight = squareSize;
                // The 9:16 case gives a width of 607 when squareSize is 1080.
                rootWidth = (squareSize * 9) / 16;

                ratioScaleX = 1;
                ratioScaleY = 0.5625f;

                inLayout.getLayoutParams().width = rootWidth;
                inLayout.getLayoutParams().height = rootHeight;
                redrawCollage();
            }
        });

        // Re-adds a button for every background pack saved by the store, using the same layout as
        // the request-code-137 branch.
        String backgroundStoreJson = prefs.getString("backgrounds_store_in", "[]");
        try {
            JSONArray jsonArray = new JSONArray(backgroundStoreJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject obj = jsonArray.getJSONObject(i);
                ImageView imageV = new ImageView(CollageActivity.this);
                imageV.setPadding(10, 10, 10, 10);
                File file = new File(appContext.getFilesDir().getAbsolutePath());
                Log.i(TAG, "store file: " + file.getAbsolutePath());
                imageV.setImageBitmap(ImageLoader.getInstance().loadImageSync("file:///" + file.getAbsolutePath() + "/" + obj.getString("folder") + "/" + obj.getString("folder") + ".jpg"));
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dismissPanels();
                            clearChildBackgrounds(backgroundsPackLayout);
                            v.setBackgroundResource(R.drawable.buttons_border);
                            loadBackgrounds(obj.getString("folder"), false);
                            hideView(backgroundsPackNav);
                            showView(backgroundsInNav);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                backgroundsPackLayout.addView(imageV, 2);
                imageV.getLayoutParams().height = screenWidth / 5;
                imageV.getLayoutParams().width = screenWidth / 5;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Closes other panels and opens the layout picker.
        changeColorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferMode = false;
                dismissPanels();
                clearTextFocus();
                resetButtonBackgrounds();
                hideNavs();
                showView(patternsNav);
            }
        });

        backgroundItemParams = new LinearLayout.LayoutParams(screenWidth / 5, screenWidth / 5);

        try {
            // Each swatch color comes from a string resource, parsed by Color.parseColor, which
            // throws IllegalArgumentException on a bad entry.
            String[] colors = getResources().getStringArray(R.array.colors);
            for (String s : colors) {
                Log.i(TAG, "color: " + s);
            }

            ImageView colorDialogBtn = (ImageView) findViewById(R.id.color_dialog_btn);
            if (colorDialogBtn != null) {
                colorDialogBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openColorPicker(false, colorMode);
                    }
                });
            }

            // Swatches are a tenth of the screen width wide and a ninth high.
            LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(screenWidth / 10, screenWidth / 9);
            colorParams.setMargins(density * 2, density * 2, density * 2, density * 2);
            for (final String s : colors) {
                ImageView imageV = new ImageView(CollageActivity.this);
                imageV.setLayoutParams(colorParams);
                imageV.setBackgroundColor(Color.parseColor(s));
                imageV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swatches act only in colorMode 1, animating the background like picker
                        // mode 1.
                        if (colorMode == 1) {
                            ValueAnimator colorAnimation = new ValueAnimator();
                            colorAnimation.setIntValues(currentColor, Color.parseColor(s));
                            colorAnimation.setEvaluator(new ArgbEvaluator());
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    backImage.setImageBitmap(null);
                                    backImage.setBackgroundColor((Integer) animation.getAnimatedValue());
                                    currentColor = (Integer) animation.getAnimatedValue();
                                }
                            });
                            colorAnimation.setDuration(600);
                            colorAnimation.start();
                        }
                    }
                });
                colorsLayout.addView(imageV);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // false makes loadImages read the URIs from the launching intent.
        loadImages(thumbParams, false);

        setBackgroundColorRes(changeColorBtn, R.color.sub_color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_collage, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Destroys the Facebook ad objects that exist and closes any open progress dialog.
     */
    @Override
    public void onDestroy() {
        if (facebookBanner != null) {
            facebookBanner.destroy();
        }
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        dismissProgress();
        super.onDestroy();
    }

    /**
     * The first back press with any panel visible closes every panel, restores cell padding and
     * clears focus. Otherwise a dialog asks before closing, and a non-pro user sees an
     * interstitial first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (backgroundsNav.getVisibility() == View.VISIBLE || textNav.getVisibility() == View.VISIBLE || ratioBar.getVisibility() == View.VISIBLE
                    || fontsNav.getVisibility() == View.VISIBLE || collageLayout.getVisibility() == View.VISIBLE ||
                    patternsNav.getVisibility() == View.VISIBLE || stickersNav.getVisibility() == View.VISIBLE || layoutsSlidersBar.getVisibility() == View.VISIBLE ||
                    transLayout.getVisibility() == View.VISIBLE) {
                hideNavs();
                resetButtonBackgrounds();
                unfocusStickers();
                for (int c = 0; c < cellLayouts.size(); c++) {
                    cellLayouts.get(c).setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
                }
                transferMode = false;
                clearTextFocus();
                clearCellBackgrounds();
                return false;
            } else {

                new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                        .content(R.string.confirm_close_body)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                if (!isProPurchased) {
                                    showInterstitial();
                                }
                                finish();
                            }
                        })
                        .show();
                clearTextFocus();
                unfocusStickers();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home button runs handleBackPress. Its id then falls to the default branch, so super
     * decides the returned value for it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == android.R.id.home) {
            handleBackPress();
        }
        switch (item.getItemId()) {
            case R.id.share_on_instagram_btn:
                shareToInstagram();
                break;
            case R.id.save_image_btn:
                saveImage();
                break;
            case R.id.share_other_btn:
                shareToOther();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;

        }
        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only the code from requestStoragePermission is handled. A denied or empty result shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 8003) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "You need to give storage permissions to save your photos", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reports start and stop to Google Analytics, paired with onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Removes the border from the first textCount TextViews and fades out both text panels.
     */
    public void clearTextFocus() {

        try {
            for (int c = 0; c < textCount; c++) {
                textViews.get(c).setBackgroundResource(0);
            }
            hideView(textNav);
            hideView(fontsNav);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new dialog replaces the field each time. dismissProgress closes only the one currently
     * stored.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this, R.style.progress_dialog);
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Asks for storage permission, renders rootLayout on a worker thread, scales it to photoSize
     * on both sides and saves it with the chosen quality and type. A null path or
     * NullPointerException shows the failure toast.
     */
    public void saveImage() {
        requestStoragePermission();
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap result = null;
                try {
                    result = ImageUtils.viewToBitmap(params[0]);
                    result = Bitmap.createScaledBitmap(result, photoSize, photoSize, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {
                    if (!isProPurchased) {
                        showInterstitial();
                    }
                    String savePath = ImageUtils.saveBitmap(getApplicationContext(), result, photoQuality, photoType);
                    if (savePath == null) {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), savePath, Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                dismissProgress();
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the capture, clearing text borders, cell
                // backgrounds and sticker focus first.
                showProgress();
                clearTextFocus();
                clearCellBackgrounds();
                unfocusStickers();
            }
        }.execute(rootLayout);
    }

    /**
     * Same check as the back key but also covers the layout and filter bars: it closes open panels
     * and returns false, or asks before finishing and returns true.
     */
    public Boolean handleBackPress() {
        if (backgroundsNav.getVisibility() == View.VISIBLE || textNav.getVisibility() == View.VISIBLE || fontsNav.getVisibility() == View.VISIBLE || collageLayout.getVisibility() == View.VISIBLE || layoutsSlidersBar.getVisibility() == View.VISIBLE
                || layoutBar.getVisibility() == View.VISIBLE || transLayout.getVisibility() == View.VISIBLE || filtersBar.getVisibility() == View.VISIBLE ||
                patternsNav.getVisibility() == View.VISIBLE || stickersNav.getVisibility() == View.VISIBLE || ratioBar.getVisibility() == View.VISIBLE) {
            hideNavs();
            resetButtonBackgrounds();
            clearTextFocus();
            unfocusStickers();
            return false;
        } else {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .content(R.string.confirm_close_body)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                            if (!isProPurchased) {
                                showInterstitial();
                            }
                            finish();
                        }
                    })
                    .show();
            clearTextFocus();
            unfocusStickers();
            return true;
        }
    }

    /**
     * Like saveImage, but saves through saveBitmapForShare and opens a share chooser with a preset
     * caption. The path is toasted only when saveOnShare is set.
     */
    public void shareToInstagram() {
        requestStoragePermission();
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap result = null;
                try {
                    result = ImageUtils.viewToBitmap(params[0]);
                    result = Bitmap.createScaledBitmap(result, photoSize, photoSize, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {
                    if (!isProPurchased) {
                        showInterstitial();
                    }
                    String savePath = ImageUtils.saveBitmapForShare(getApplicationContext(), result, photoQuality, saveOnShare, photoType);
                    if (savePath == null) {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        if (saveOnShare) {
                            Toast.makeText(appContext, savePath, Toast.LENGTH_SHORT).show();
                        }
                        Intent shareIntent = ImageUtils.createShareIntent("image/*", savePath, "#squarenocrop", true);
                        CollageActivity.this.startActivity(Intent.createChooser(shareIntent,
                                "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                dismissProgress();
            }

            @Override
            protected void onPreExecute() {
                showProgress();
                clearTextFocus();
                clearCellBackgrounds();
                unfocusStickers();
            }
        }.execute(rootLayout);
    }

    /**
     * Like shareToInstagram, but with an empty caption and false as the last argument. The saved
     * path is always toasted.
     */
    public void shareToOther() {
        requestStoragePermission();
        new AsyncTask<RelativeLayout, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(RelativeLayout... params) {
                Bitmap result = null;
                try {
                    result = ImageUtils.viewToBitmap(params[0]);
                    result = Bitmap.createScaledBitmap(result, photoSize, photoSize, true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                try {
                    if (!isProPurchased) {
                        showInterstitial();
                    }
                    String savePath = ImageUtils.saveBitmapForShare(getApplicationContext(), result, photoQuality, saveOnShare, photoType);
                    if (savePath == null) {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appContext, savePath, Toast.LENGTH_SHORT).show();
                        Intent shareIntent = ImageUtils.createShareIntent("image/*", savePath, "", false);
                        CollageActivity.this.startActivity(Intent.createChooser(shareIntent,
                                "Share to"));
                    }
                } catch (NullPointerException e) {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                dismissProgress();
            }

            @Override
            protected void onPreExecute() {
                showProgress();
                clearTextFocus();
                clearCellBackgrounds();
                unfocusStickers();
            }
        }.execute(rootLayout);
    }
}
