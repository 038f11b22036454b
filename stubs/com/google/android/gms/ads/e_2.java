// Stand-in for Google Mobile Ads' banner (AdView) under the name the screens call: an empty layout that takes no room; an ad never loads and never calls back.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner. */
public class e_2 extends FrameLayout {

    public e_2(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(d_2 size) {
    }

    /** Loads an ad. */
    public void a(c_2 request) {
    }
}
