// Stand-in for the image loader's scale type (ImageScaleType) under the name the app calls.
package com.e.a.b.a;

/** How far an image is scaled down while it is decoded. */
public enum d {
    IN_SAMPLE_INT
}
