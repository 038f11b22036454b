// Stand-in for the Facebook Audience Network ad (Ad) under the name the screens call: no ad service is reached.
package com.facebook.ads;

/** An ad. */
public interface a_2 {
}
