/*
 * Keeps one analytics Tracker per TrackerType, created on first request and reused afterwards, and
 * configures the Universal Image Loader singleton at process start. attachBaseContext installs
 * MultiDex before onCreate runs initImageLoader.
 */
package net.zalsano.squarenocrop;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application holding analytics trackers and the ImageLoader setup. The setup runs in onCreate,
 * before FilterActivity calls ImageLoader.getInstance().
 */
public class MyApplication extends Application {

    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
    public DisplayImageOptions displayOptions;

    public static int sharedCounter = 0;
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    /**
     * Synchronized, so concurrent first calls create one tracker per type. ECOMMERCE_TRACKER falls
     * to the last branch and uses the same XML config as APP_TRACKER, but gets its own instance.
     */
    synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker("UA-00000000-1");
            } else {
                t = analytics.newTracker(R.xml.app_tracker);
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    public void initImageLoader(Context context) {
        // RGB_565 uses 2 bytes per pixel and has no alpha channel, and IN_SAMPLE_INT decodes with
        // a whole-number sample size; these become the defaults for every load that passes no
        // options.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Thread.NORM_PRIORITY - 2 gives priority 3, below the normal 5, so loader threads yield
        // to the UI.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        // The memory cache keeps only one decoded size per image URI.
        config.denyCacheImageMultipleSizesInMemory();
        config.defaultDisplayImageOptions(displayOptions);
        config.writeDebugLogs();

        ImageLoader.getInstance().init(config.build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded from then on.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create global configuration and initialize ImageLoader with this configuration
        initImageLoader(getApplicationContext());
    }
}
