// Stand-in for the Facebook Audience Network error (AdError) under the name the screens call: no ad service is reached.
package com.facebook.ads;

/** Why an ad failed. */
public class c {
}
