/*
 * Shows a photo passed in by URI, lets the user apply one of a row of preset effects, and then
 * tunes the result with five sliders, with a banner ad and an interstitial ad running alongside.
 * onCreate loads and rotates the image off the UI thread, scales it so its longer side equals the
 * screen width, and stores it in both originalBitmap and effectBitmap. An effect button renders
 * originalBitmap into effectBitmap. Each slider stores its value in a static ImageUtils field on
 * every move and, when released, renders effectBitmap into previewBitmap, so slider results never
 * build on one another, only on the current effect. Every effect tap also feeds
 * countClickAndShowAd.
 */
package net.zalsano.squarenocrop;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.io.InputStream;

public class FilterActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Application context, read by the loader task when it calls ImageUtils.getOrientation.
     */
    Context appContext;
    /**
     * Shared request object; a fresh one is built before every interstitial load in this class.
     */
    AdRequest adRequest;
    Uri imageUri;
    ImageView imageView;
    /**
     * Public; onCreate resizes it to a square whose side is the screen width.
     */
    public RelativeLayout rootLayout;
    HorizontalScrollView effectsScroll;
    /**
     * Base that every effect button renders from; it stays null until the loader task's
     * onPostExecute sets it.
     */
    Bitmap originalBitmap = null;
    /**
     * Output of the last slider release; each release overwrites it and it is never fed back into
     * a slider.
     */
    Bitmap previewBitmap = null;
    /**
     * Loaded photo or the result of the last chosen effect; every slider reads from it.
     */
    Bitmap effectBitmap = null;
    /**
     * Working bitmap of the loader task, replaced by each rotate and scale step before it is
     * published.
     */
    Bitmap sourceBitmap;
    private int screenWidth;
    private int screenHeight;
    private InterstitialAd interstitialAd;
    private int clickCount = 0;

    /**
     * Counts taps on effect buttons. The counter climbs 0..20, so the 21st call (and every 21st
     * after it) resets it and either calls show() or requests a new interstitial, depending on isLoaded().
     */
    public void countClickAndShowAd() {
       if (clickCount >= 20) {
           clickCount = 0;
           if (interstitialAd.isLoaded()) {
               interstitialAd.show();
           }
           else {
               // The ad that was missing is only requested here, so at the earliest it can be
               // shown on the next threshold crossing, 21 taps later.
               adRequest = new AdRequest.Builder().build();
               interstitialAd.loadAd(adRequest);
           }
       }
       else {
           clickCount++;
       }
        Log.i("clicks_count", String.valueOf(clickCount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // Get tracker.
        ((MyApplication) getApplication()).getTracker(MyApplication.TrackerType.APP_TRACKER);
        imageView = (ImageView) findViewById(R.id.imgView);
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        LinearLayout upperNav = (LinearLayout) findViewById(R.id.upper_nav);
        ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
        appContext = getApplicationContext();

        // SRC_IN replaces the icon's colors with this one and keeps only the icon's alpha, so the
        // icon's shape is kept.
        int color = Color.parseColor("#fffaf3cf");
        backBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        LinearLayout effectsLayout = (LinearLayout) findViewById(R.id.effects_layout);

        effectsScroll = (HorizontalScrollView) findViewById(R.id.effects_nav);

        // Only screenWidth is used for layout below; the image area is a square of that side.
        Point size = ImageUtils.getScreenSize(getWindowManager().getDefaultDisplay());
        screenWidth = size.x;
        screenHeight = size.y;

        //displaying banner ad

        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);

        // The banner container goes below the upper nav, and the image root is later placed below
        // the banner, giving the order nav, ad, image.
        RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, upperNav.getId());
        adLayout.setLayoutParams(rlp);

        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // A smart banner is sized by the ads library to the screen width.
        adView.setAdSize(AdSize.SMART_BANNER);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        adLayout.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
        );

        AdRequest bannerRequest = new AdRequest.Builder().build();
        // A failing banner load is only logged, so the screen still opens without it.
        try {
            adView.loadAd(bannerRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create the interstitial ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
        adRequest = new AdRequest.Builder().build();
        // The first interstitial is requested at startup, so one may already be loaded when the
        // click counter first reaches its threshold.
        interstitialAd.loadAd(adRequest);

        // On a failed load, and in onAdClosed(), another ad is requested at once, so one is pending by the
        // time countClickAndShowAd reaches its threshold again.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }

        });


        //resizing the image viewer
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
        // The square side matches the longest side the loader task gives the bitmap, so the image
        // fits this area.
        params.addRule(RelativeLayout.BELOW, adLayout.getId());
        rootLayout.setLayoutParams(params);

        // onPreExecute shows the progress indicator, doInBackground loads, rotates and scales the
        // bitmap, and onPostExecute publishes it on the UI thread. execute() returns at once, so
        // the rest of onCreate runs before the bitmap arrives.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // image URI passed in the intent extras
                    Bundle extras = getIntent().getExtras();
                    // A missing extras bundle throws a NullPointerException here, outside the
                    // inner try, and the outer handler only logs it.
                    imageUri = (Uri) extras.getParcelable("image_uri");

                    try {

                        ImageSize originalImageSize = new ImageSize(80, 50);
                        // This is a synchronous load, which is allowed because this code already
                        // runs on a background thread; ImageLoader uses the configuration set up
                        // in MyApplication, with 80x50 passed as the target size.
                        sourceBitmap = ImageLoader.getInstance().loadImageSync(String.valueOf(imageUri), originalImageSize);

                        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                        // Reads MediaStore's ORIENTATION column, which holds degrees; a null
                        // cursor or an empty result leaves the value at 0.
                        Cursor cur = managedQuery(imageUri, orientationColumn, null, null, null);
                        int orientation = 0;
                        if (cur != null && cur.moveToFirst()) {
                            orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                        }

                        // A 0 from MediaStore, including when no row was found, falls back to
                        // ImageUtils.getOrientation on the URI's path.
                        if (orientation == 0)
                            orientation = ImageUtils.getOrientation(appContext, imageUri.getPath());

                        Matrix matrix = new Matrix();

                        Log.i("orientation", String.valueOf(orientation));

                        // postRotate takes degrees; an orientation of 0 gives an identity matrix
                        // and the image is not rotated.
                        matrix.postRotate(orientation);
                        int maxSize = 3;
                        float scaleBy = ImageUtils.computeSampleScale(sourceBitmap.getWidth(), maxSize);
                        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
                        sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() / scaleBy), (int) (sourceBitmap.getHeight() / scaleBy), true);

                        int originalWidthS = sourceBitmap.getWidth();
                        int originalHeightS = sourceBitmap.getHeight();

                        // Landscape: the width becomes screenWidth. For example, 400x300 on a
                        // 1080-wide screen gives a height of floor(1080 / 400 * 300) = 810.
                        // Portrait or square: the height becomes screenWidth and the width is
                        // derived the same way.
                        if (originalWidthS > originalHeightS) {
                            int newWidth = screenWidth;
                            int newHeight = (int) Math.floor((double) newWidth / originalWidthS * originalHeightS);
                            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
                        } else {
                            int newHeight = screenWidth;
                            int newWidth = (int) Math.floor((double) newHeight / originalHeightS * originalWidthS);
                            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
                        }

                    } catch (Exception e) {
                        // The toast is posted to the UI thread because Toast must be shown from
                        // there; onPostExecute still runs afterwards.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FilterActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                // The loaded photo is the base of the effects and, until one is chosen, of the
                // sliders.
                originalBitmap = sourceBitmap;
                effectBitmap = sourceBitmap;
                imageView.setImageBitmap(sourceBitmap);
                ImageUtils.hideProgress();
            }

            @Override
            protected void onPreExecute() {

                ImageUtils.showProgress(FilterActivity.this);
            }
        }.execute();


        // Each preset string is passed as is to ImageUtils.applyEffect; its array position becomes
        // the button's tag and id.
        final String[] effectNames = {
                "g_1_#FFFFFF",
                "g_1_#FFD8DD",
                "c_40_#FDFFD8",
                "b_60_#D8DAFF",
                "s_0_#DAFFD8",
                "g_1.2_#DAFFD8",
                "c_30_#FFD8DD",
                "b_30_#FDFFD8",
                "s_0_#D8DAFF",
                "g_1.2_#D8DAFF",
                "c_60_#DAFFD8",
                "b_40_#FFD8DD",
                "s_0_#FDFFD8",
                "g_1.2_#FDFFD8",
                "c_60_#D8DAFF",
                "b_40_#DAFFD8",
                "s_0_#FFD8DD",
        };


        ImageButton btn[] = new ImageButton[effectNames.length];

        AssetManager assets = getAssets();
        Bitmap effectBase;

        InputStream is = null;

        // The thumbnail base is decoded once and shared by every button preview.
        try {
            is = assets.open("effectsback.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (is == null) {
            // Without the asset, previews are rendered from originalBitmap scaled to 100x100.
            effectBase = Bitmap.createScaledBitmap(originalBitmap, 100, 100, true);
        }
        else {
            effectBase = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        for (int i = 0; i < effectNames.length; i++) {
            btn[i] = new ImageButton(this);
            // The loop index is copied into a final local so the click listener can capture it.
            final int index = i;

            btn[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countClickAndShowAd();
                    ImageUtils.showProgress(FilterActivity.this);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // Effects always start from originalBitmap, so choosing another
                                // effect replaces the previous one instead of stacking on it.
                                // Overwriting effectBitmap also drops earlier slider adjustments
                                // from the next slider's input.
                                effectBitmap = ImageUtils.applyEffect(originalBitmap, effectNames[index]);

                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // onPostExecute runs on the UI thread, so the view can be updated
                            // here.
                            imageView.setImageBitmap(effectBitmap);
                            ImageUtils.hideProgress();
                        }
                    }.execute();
                }
            });

            btn[i].setBackgroundColor(Color.TRANSPARENT);
            btn[i].setTag(i);
            // Ids run from 0 to effectNames.length - 1, the same values as the tags.
            btn[i].setId(i);

            try {
                // Each preview is rendered on the UI thread while the button is created; on a
                // NullPointerException the button is added without an image.
                Bitmap btnImg = ImageUtils.applyEffect(effectBase, effectNames[i]);
                btn[i].setImageBitmap(btnImg);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            effectsLayout.addView(btn[i]);
        }

        //Brightness
        SeekBar brightnessSlider = (SeekBar) findViewById(R.id.brightness_slider);
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Centered on 50: progress 0 gives -50, 50 gives 0 and 75 gives 25. The value is
                // stored on every move, but rendering only happens when the slider is released.
                ImageUtils.brightness = progress - 50;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                ImageUtils.showProgress(FilterActivity.this);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The input is effectBitmap, not previewBitmap, so this replaces any
                            // earlier slider result instead of adding to it.
                            previewBitmap = BitmapTransform.brightness(effectBitmap, ImageUtils.brightness);
                            Log.i("brightness: ", String.valueOf(ImageUtils.brightness));
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        imageView.setImageBitmap(previewBitmap);
                        ImageUtils.hideProgress();
                    }
                }.execute();
            }
        });


        //Saturation
        SeekBar saturationSlider = (SeekBar) findViewById(R.id.saturation_slider);
        saturationSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Stored as the raw progress value, with no offset.
                ImageUtils.saturation = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                ImageUtils.showProgress(FilterActivity.this);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            previewBitmap = ColorAdjust.saturate(effectBitmap, ImageUtils.saturation);
                            Log.i("saturation: ", String.valueOf(ImageUtils.saturation));
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        imageView.setImageBitmap(previewBitmap);
                        ImageUtils.hideProgress();
                    }
                }.execute();
            }
        });

       //Gamma correction
        SeekBar gammaSlider = (SeekBar) findViewById(R.id.gamma_slider);
        gammaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress at or below 20 is raised to 20: 5 becomes 20, while 35 stays 35.
                // gammaFromProgress's result is then divided by 10 as a float.
                int fromSlider = progress <= 20 ? 20 : progress;
                ImageUtils.gamma = ImageUtils.gammaFromProgress(fromSlider) / (float) 10;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                ImageUtils.showProgress(FilterActivity.this);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // The same gamma value is passed for all three arguments.
                            previewBitmap = BitmapTransform.gamma(effectBitmap, ImageUtils.gamma.floatValue(),
                                    ImageUtils.gamma.floatValue(), ImageUtils.gamma.floatValue());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        imageView.setImageBitmap(previewBitmap);
                        ImageUtils.hideProgress();
                    }
                }.execute();
            }
        });

        //Contrast
        SeekBar contrastSlider = (SeekBar) findViewById(R.id.contrast_slider);
        contrastSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Centered on 50 like brightness: progress 30 gives -20.
                ImageUtils.contrast = progress - 50;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                ImageUtils.showProgress(FilterActivity.this);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            previewBitmap = ColorAdjust.contrast(effectBitmap, ImageUtils.contrast);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        imageView.setImageBitmap(previewBitmap);
                        ImageUtils.hideProgress();
                    }
                }.execute();
            }
        });

        //Sharpness
        SeekBar sharpSlider = (SeekBar) findViewById(R.id.sharp_slider);
        sharpSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                ImageUtils.sharpness = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike the other sliders, this renders synchronously on the UI thread inside the
                // listener and shows no progress indicator.
                previewBitmap = BitmapTransform.sharpen(effectBitmap, ImageUtils.sharpness);
                imageView.setImageBitmap(previewBitmap);
            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.filter_done_btn:
                // Reports the done item as handled so it is not passed on to the superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with reportActivityStop in onStop, so analytics sees this activity's visible
        // period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
