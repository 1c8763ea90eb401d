/*
 * Reads the app's version name and version code from the PackageManager entry for its own package
 * name, passing flags 0.
 */
package it.selretra.app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageUtils {
    public static String getVersionName(Context context) {
        // Returns null for a null context and "" when the package lookup fails, so the two
        // failures can be told apart.
        String result = null;
	    if (context == null) {
		    Logger.logWarn("SelretraPackageUtils", "invalid null argument");
	    } else {
            result = "";
            try {
                result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
           } catch (PackageManager.NameNotFoundException e) {
					Logger.logDebug("SelretraPackageUtils", e.toString());
                    e.printStackTrace();
            }
        }

        return result;
    }

    public static int getVersionCode(Context context) {
        // Returns -1 for a null context and 0 when the lookup throws. Any other exception is also
        // caught and yields 0.
        int result = 0;
        if (context == null) {
            Logger.logWarn("SelretraPackageUtils", "invalid null argument");
            result = -1;
        } else {
            try {
                result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
		    Logger.logDebug("SelretraPackageUtils", e.toString());
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return result;
    }
}
