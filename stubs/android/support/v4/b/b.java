// Stand-in for the support library's ContextCompat under the name the screens call; it hands on to the platform.
package android.support.v4.b;

import android.content.Context;

/** Permission checks. */
public class b {

    /** PackageManager.PERMISSION_GRANTED when the app holds the permission. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
