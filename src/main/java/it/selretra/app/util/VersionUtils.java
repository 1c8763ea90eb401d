/*
 * Answers platform-version questions from Build.VERSION.SDK_INT and reads the device's ANDROID_ID
 * from secure settings.
 */
package it.selretra.app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Platform-version checks and the device id used by analytics.
 */
public final class VersionUtils {

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Gives the same answer as isLollipop, as do isAtLeastLollipop and supportsNestedScrolling:
     * true from API level 21 up.
     */
    public static boolean isLollipopOrLater() {
        return isLollipop();
    }

    public static boolean isAtLeastLollipop() {
        return isLollipop();
    }

    public static boolean supportsActivityOptions() {
        // API 16 (Jelly Bean) is the first level with ActivityOptions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean supportsNestedScrolling() {
        return isLollipop();
    }

    /**
     * The device's ANDROID_ID, or "" when it has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
