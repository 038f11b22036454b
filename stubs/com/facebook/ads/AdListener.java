// Stand-in for the Facebook Audience Network banner listener (AdListener); no ad calls it.
package com.facebook.ads;

/** Told how a banner does: loaded, failed, clicked, seen. */
public interface AdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
