// Stand-in for the Facebook Audience Network banner size (AdSize) under its real name.
package com.facebook.ads;

/** A banner's size. */
public class AdSize {
    public static final AdSize c = new AdSize();
}
