/*
 * Holds one store row's thumbnail, type label and progress bar so a recycled row needs no new view
 * lookups.
 */
package net.zalsano.squarenocrop;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

class ItemViewHolder {
    ImageView thumbnail;
    TextView typeLabel;
    ProgressBar progressBar;
}
