// Stand-in for Google Mobile Ads' listener (AdListener); no ad calls it.
package com.google.android.gms.ads;

/** Told how an ad does: failed, opened, closed. */
public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
