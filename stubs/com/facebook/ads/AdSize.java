// Stand-in for the Facebook Audience Network banner size (AdSize).
package com.facebook.ads;

/** A banner's size. */
public class AdSize {
    public static final AdSize BANNER_320_50 = new AdSize();
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
