// Stand-in for the Facebook Audience Network ad (Ad) under its real name: no ad service is reached.
package com.facebook.ads;

/** An ad. */
public interface Ad {
}
