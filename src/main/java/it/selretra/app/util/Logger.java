/*
 * Wraps android.util.Log with switches: verbose and debug output stay off until enableVerbose or
 * enableDebug is called, while warnings and errors are written whenever a message is given.
 */
package it.selretra.app.util;

import android.util.Log;

public final class Logger {

    public static boolean enabled = false;

    static boolean debugEnabled = false;

    static boolean verboseEnabled = false;

    /**
     * Use for debugging
     */
    public static void enableDebug() {
        debugEnabled = true;
    }

    public static void enableVerbose() {
        verboseEnabled = true;
    }

    public static void logVerbose(String tag, String msg) {
        // Each method except logErrorWithException silently drops a null message.
        if (verboseEnabled && null != msg) {
            Log.v(tag, msg);
        }
    }

    /**
     * Use for debugging
     */
    public static void logDebug(String tag, String msg) {
        if (debugEnabled && null != msg) {
            Log.d(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (null != msg) {
            Log.w(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (null != msg) {
            Log.e(tag, msg);
        }
    }

    public static void logErrorWithException(String tag, String msg, Exception ex) {
        Log.e(tag, msg, ex);
    }
}
