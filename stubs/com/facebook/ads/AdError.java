// Stand-in for the Facebook Audience Network error (AdError): no ad service is reached.
package com.facebook.ads;

/** Why an ad failed. */
public class AdError {
}
