// Stand-in for the Facebook Audience Network banner listener (AdListener) under the name the screens call; no ad calls it.
package com.facebook.ads;

/** Told how a banner does: loaded, failed, clicked, seen. */
public interface d {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void c(a_2 ad);
}
