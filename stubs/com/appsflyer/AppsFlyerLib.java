package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppsFlyer install-tracking library, which cannot be had (the app calls it by
 * obfuscated names). Only the members the app calls; events are kept here, on the device, and nothing is reported.
 */
public final class AppsFlyerLib {
    /** the names of the events reported, in order */
    public static final List<String> EVENTS = new ArrayList<String>();

    /** reports an app start */
    public static void a(Context context) {
    }

    /** reports an app event with its value */
    public static void a(Context context, String eventName, String eventValue) {
        EVENTS.add(eventName);
    }
}
