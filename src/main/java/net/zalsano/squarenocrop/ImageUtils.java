package net.zalsano.squarenocrop;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's helpers for images, files and other apps.
 */
public class ImageUtils {

    /**
     * Whether the app with the package name is installed on the device.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
