// Stand-in for Google Mobile Ads' ad request (AdRequest) under its real name: no ad service is reached.
package com.google.android.gms.ads;

/** A request for an ad. */
public class AdRequest {

    /** Builds a request. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
