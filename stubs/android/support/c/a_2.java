// Stand-in for the multidex installer (MultiDex): the host loads all classes, so there is nothing to install.
package android.support.c;

import android.content.Context;

/** Installs the app's secondary dex files. */
public class a_2 {
    public static void a(Context context) {
    }
}
