// Replacement for PhotoView: an ImageView that the user can pinch-zoom and drag, through its attacher (PhotoViewAttacher).
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** A zoomable image; a new image is fitted anew. */
public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        super(context);
        new PhotoViewAttacher(this);
    }

    /** The attacher that zooms this view from now on, in place of the last. */
    void attach(PhotoViewAttacher newAttacher) {
        if (attacher != null) {
            removeOnLayoutChangeListener(attacher);
        }
        attacher = newAttacher;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) {
            attacher.update();
        }
    }
}
