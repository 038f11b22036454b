// Stand-in for the Facebook Audience Network interstitial listener (InterstitialAdListener) under the name the screens call; no ad calls it.
package com.facebook.ads;

/** Told how an interstitial does: loaded, failed, clicked, seen, shown, dismissed. */
public interface j {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void c(a_2 ad);

    void d(a_2 ad);

    void e(a_2 ad);
}
