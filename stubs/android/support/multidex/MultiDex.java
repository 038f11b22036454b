// Stand-in for the multidex installer (MultiDex): the host loads all classes, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

/** Installs the app's secondary dex files. */
public class MultiDex {
    public static void install(Context context) {
    }
}
