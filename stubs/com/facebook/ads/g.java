// Stand-in for the Facebook Audience Network banner (AdView) under the name the screens call: an empty layout that takes no room; an ad never loads and never calls back.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner. */
public class g extends FrameLayout {

    public g(Context context, String placementId, f size) {
        super(context);
    }

    public void setAdListener(d listener) {
    }

    /** Loads an ad. */
    public void a() {
    }

    /** Destroys the banner. */
    public void b() {
    }
}
