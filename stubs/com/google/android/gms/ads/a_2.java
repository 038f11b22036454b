// Stand-in for Google Mobile Ads' listener (AdListener) under the name the screens call; no ad calls it.
package com.google.android.gms.ads;

/** Told how an ad does: failed, opened, closed. */
public class a_2 {
    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }
}
