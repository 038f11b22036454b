// Stand-in for a Google Analytics tracker: it sends nothing.
package com.google.android.gms.analytics;

/** One analytics tracker. */
public class Tracker {
}
