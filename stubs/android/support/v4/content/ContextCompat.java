// Stand-in for the support library's ContextCompat; it hands on to the platform.
package android.support.v4.content;

import android.content.Context;

/** Permission checks. */
public class ContextCompat {

    /** PackageManager.PERMISSION_GRANTED when the app holds the permission. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
