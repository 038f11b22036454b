// Stand-in for the Facebook Audience Network interstitial listener (InterstitialAdListener); no ad calls it.
package com.facebook.ads;

/** Told how an interstitial does: loaded, failed, clicked, seen, shown, dismissed. */
public interface InterstitialAdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
