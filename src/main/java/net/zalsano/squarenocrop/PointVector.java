package net.zalsano.squarenocrop;

import android.graphics.PointF;

/**
 * A PointF used as a 2D vector.
 */
public class PointVector extends PointF {
    public static float angleBetween(PointVector v1, PointVector v2) {
        //标准化
        v1.normalize();
        v2.normalize();
        // Normalizes both arguments in place. The result is in degrees, within ±360.
        return (float) Math.toDegrees(Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x));
    }

    public void normalize() {
        float len = (float) Math.sqrt(x * x + y * y);
        // A zero-length vector has no direction and stays as it is.
        if (len == 0) {
            return;
        }
        x /= len;
        y /= len;
    }
}
