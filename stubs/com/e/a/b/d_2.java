// Stand-in for the image loader under the name the app calls (ImageLoader); it hands on to Universal Image Loader 1.9.5.
package com.e.a.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/** The app's image loader: one instance, set up once by MyApplication. */
public class d_2 {
    private static final d_2 instance = new d_2();
    private final ImageLoader loader = ImageLoader.getInstance();

    public static d_2 a() {
        return instance;
    }

    /** Sets the loader up with the configuration. */
    public void a(e_2 configuration) {
        loader.init(configuration.configuration);
    }

    /** Loads the image at the address (assets://, drawable://, file://, content://) now. */
    public Bitmap a(String uri) {
        return loader.loadImageSync(uri);
    }

    /** Loads the image scaled down towards the size. */
    public Bitmap a(String uri, com.e.a.b.a.e size) {
        return loader.loadImageSync(uri, size.size);
    }

    /** Shows the image in the view once it is loaded, with the default options. */
    public void a(String uri, ImageView view) {
        loader.displayImage(uri, view);
    }

    /** Shows the image in the view with the options, telling the listener how the load goes. */
    public void a(String uri, ImageView view, c_2 options, com.e.a.b.f.c listener) {
        loader.displayImage(uri, view, options.options, listener);
    }
}
