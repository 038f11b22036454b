package net.zalsano.squarenocrop;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.e.a.b.c_2;
import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application holding analytics trackers and the ImageLoader setup. The setup runs in onCreate,
 * before FilterActivity calls d_2.a().
 */
public class MyApplication extends Application {

    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
    public c_2 displayOptions;

    public static int sharedCounter = 0;
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    /**
     * Synchronized so two threads can't create two trackers for one type. Each type is created
     * once and then cached.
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
                // ECOMMERCE_TRACKER uses the same config as APP_TRACKER but gets its own cached
                // instance.
                t = analytics.newTracker(R.xml.app_tracker);
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }

    public void initImageLoader(Context context) {
        displayOptions = new c_2.a_2()
                .b(true).d(true).a(true)
                .a(Bitmap.Config.RGB_565)
                .a(com.e.a.b.a.d.IN_SAMPLE_INT).a();
        e_2.a_2 config = new e_2.a_2(context);
        // NORM_PRIORITY - 2 is 5 - 2 = 3.
        config.a(Thread.NORM_PRIORITY - 2);
        config.a();
        config.a(displayOptions);
        config.b();

        d_2.a().a(config.c());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.c.a_2.a(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create global configuration and initialize ImageLoader with this configuration
        initImageLoader(getApplicationContext());
    }
}
