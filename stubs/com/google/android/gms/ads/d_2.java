// Stand-in for Google Mobile Ads' banner size (AdSize) under the name the screens call.
package com.google.android.gms.ads;

/** A banner's size. */
public class d_2 {
    public static final d_2 g = new d_2();
}
