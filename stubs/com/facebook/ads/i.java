// Stand-in for the Facebook Audience Network interstitial (InterstitialAd) under the name the screens call: an ad never loads and never calls back.
package com.facebook.ads;

import android.content.Context;

/** A full-screen ad. */
public class i {

    public i(Context context, String placementId) {
    }

    public void a(j listener) {
    }

    /** Loads an ad. */
    public void a() {
    }

    /** Destroys the ad. */
    public void b() {
    }

    /** Whether an ad is loaded: never. */
    public boolean c() {
        return false;
    }

    /** Shows the ad. */
    public void d() {
    }
}
