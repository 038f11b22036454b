// Stand-in for the Facebook Audience Network interstitial (InterstitialAd) under its real name: an ad never loads and never calls back.
package com.facebook.ads;

import android.content.Context;

/** A full-screen ad. */
public class InterstitialAd {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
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
