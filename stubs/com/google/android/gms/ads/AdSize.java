// Stand-in for Google Mobile Ads' banner size (AdSize).
package com.google.android.gms.ads;

/** A banner's size. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
