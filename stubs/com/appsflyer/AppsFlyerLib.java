package com.appsflyer;

import android.content.Context;

/**
 * Stand-in for the AppsFlyer install-tracking library, which cannot be had (the app calls it by
 * obfuscated names). Only the members the app calls; each does nothing, so nothing is reported.
 */
public final class AppsFlyerLib {
    /** reports an app start */
    public static void a(Context context) {
    }

    /** reports an app event with its value */
    public static void a(Context context, String eventName, String eventValue) {
    }
}
