// Stand-in for the support library's ActivityCompat; it hands on to the platform.
package android.support.v4.app;

import android.app.Activity;

/** Permission requests. */
public class ActivityCompat {

    /** Whether the screen should explain why it asks for the permission before asking again. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
