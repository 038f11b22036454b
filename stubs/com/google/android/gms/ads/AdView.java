// Stand-in for Google Mobile Ads' banner (AdView) under its real name: an empty view; an ad never loads and never calls back.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner. */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
    }

    public void loadAd(AdRequest request) {
    }
}
