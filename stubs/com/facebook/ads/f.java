// Stand-in for the Facebook Audience Network banner size (AdSize) under the name the screens call.
package com.facebook.ads;

/** A banner's size. */
public class f {
    public static final f a = new f();
    public static final f c = new f();
}
