// Stand-in for the Facebook Audience Network banner listener (AdListener) under its real name; no ad calls it.
package com.facebook.ads;

/** Told how a banner does: loaded, failed, clicked, seen. */
public interface AdListener {
    void a(Ad ad);

    void onError(Ad ad, AdError error);

    void b(Ad ad);

    void c(Ad ad);
}
