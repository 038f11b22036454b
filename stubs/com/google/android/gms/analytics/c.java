// Stand-in for Google Analytics under the name some screens call (GoogleAnalytics): reports are dropped.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/** Takes the screens' start and stop reports. */
public class c {
    private static final c instance = new c();

    /** The analytics instance; called on an instance with a screen, it reports that screen's start. */
    public static c a(Context context) {
        return instance;
    }

    /** A screen stopped. */
    public void c(Activity activity) {
    }
}
