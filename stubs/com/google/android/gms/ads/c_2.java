// Stand-in for Google Mobile Ads' ad request (AdRequest) under the name the screens call: no ad service is reached.
package com.google.android.gms.ads;

/** A request for an ad. */
public class c_2 {

    /** Builds a request. */
    public static class a_2 {
        public c_2 a() {
            return new c_2();
        }
    }
}
