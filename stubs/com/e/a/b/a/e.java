// Stand-in for the image loader's target size (ImageSize); it hands on to Universal Image Loader 1.9.5.
package com.e.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

/** The size an image is loaded for. */
public class e {
    public final ImageSize size;

    public e(int width, int height) {
        size = new ImageSize(width, height);
    }
}
