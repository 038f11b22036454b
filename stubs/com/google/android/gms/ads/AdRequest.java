// Stand-in for Google Mobile Ads' ad request (AdRequest): no ad service is reached.
package com.google.android.gms.ads;

/** A request for an ad. */
public class AdRequest {

    /** Builds a request. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
