// Stand-in for the Facebook Audience Network banner (AdView): an empty layout that takes no room; an ad never loads and never calls back.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner. */
public class AdView extends FrameLayout {

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd() {
    }

    public void destroy() {
    }
}
