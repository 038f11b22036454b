// Stand-in for Google Analytics: no analytics service is reached; trackers are made and reports dropped.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/** Makes trackers and takes the screens' start and stop reports. */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker set up from an XML resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** A tracker for a property id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    /** A screen started. */
    public void reportActivityStart(Activity activity) {
    }

    /** A screen stopped. */
    public void reportActivityStop(Activity activity) {
    }
}
