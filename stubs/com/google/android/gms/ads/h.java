// Stand-in for Google Mobile Ads' interstitial (InterstitialAd) under the name the screens call: an ad never loads and never calls back.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad. */
public class h {

    public h(Context context) {
    }

    /** Sets the ad unit. */
    public void a(String adUnitId) {
    }

    /** Loads an ad. */
    public void a(c_2 request) {
    }

    public void a(a_2 listener) {
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the ad. */
    public void b() {
    }
}
