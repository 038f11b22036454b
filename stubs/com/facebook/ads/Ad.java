// Stand-in for the Facebook Audience Network ad (Ad): no ad service is reached.
package com.facebook.ads;

/** An ad. */
public interface Ad {
}
