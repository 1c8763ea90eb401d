package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which cannot be had. Only the members the app calls;
 * events are kept here, on the device, and nothing leaves it.
 */
public final class FlurryAgent {
    /** the names of the events logged, in order */
    public static final List<String> EVENTS = new ArrayList<String>();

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
        EVENTS.add(eventName);
    }

    public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
        EVENTS.add(eventName);
    }

    public static void endTimedEvent(String eventName) {
    }
}
