// Stand-in for the support library's ActivityCompat under the name the screens call; it hands on to the platform.
package android.support.v4.a;

import android.app.Activity;

/** Permission requests. */
public class a_2 {

    /** Whether the screen should explain why it asks for the permission before asking again. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
