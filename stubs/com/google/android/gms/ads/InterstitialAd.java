// Stand-in for Google Mobile Ads' interstitial (InterstitialAd): an ad never loads and never calls back.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows the ad. */
    public void show() {
    }
}
