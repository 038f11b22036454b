// Stand-in for the Facebook Audience Network interstitial (InterstitialAd): an ad never loads and never calls back.
package com.facebook.ads;

import android.content.Context;

/** A full-screen ad. */
public class InterstitialAd {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }

    /** Whether an ad is loaded: never. */
    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
    }
}
