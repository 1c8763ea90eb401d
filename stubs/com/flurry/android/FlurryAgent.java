package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which cannot be had. Only the members the app calls;
 * each does nothing, so no analytics leave the device.
 */
public final class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void setLogLevel(int level) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventName, Map<String, String> params) {
    }

    public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
    }

    public static void endTimedEvent(String eventName) {
    }
}
