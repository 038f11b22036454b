// Stand-in for Google Mobile Ads' banner size (AdSize) under its real name.
package com.google.android.gms.ads;

/** A banner's size. */
public class AdSize {
    public static final AdSize g = new AdSize();
}
