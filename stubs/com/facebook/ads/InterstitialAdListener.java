// Stand-in for the Facebook Audience Network interstitial listener (InterstitialAdListener) under its real name; no ad calls it.
package com.facebook.ads;

/** Told how an interstitial does: loaded, failed, clicked, seen, shown, dismissed. */
public interface InterstitialAdListener {
    void a(Ad ad);

    void onError(Ad ad, AdError error);

    void b(Ad ad);

    void c(Ad ad);

    void d(Ad ad);

    void e(Ad ad);
}
