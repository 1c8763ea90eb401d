/*
 * Fans each event out to Flurry and then Umeng, passing both the same name and map.
 */
package it.selretra.app.analytics;

import android.content.Context;

import java.util.HashMap;

public final class AnalyticsTracker {

    public static void logEvent(Context context, String eventName) {
        FlurryAnalytics.logEvent(context, eventName);
        UmengAnalytics.logEvent(context, eventName);
    }

    public static void logEvent(Context context, String eventName, HashMap<String, String> params) {
        // Flurry writes the default keys into this same map, so Umeng receives it already filled.
        FlurryAnalytics.logEvent(context, eventName, params);
        UmengAnalytics.logEvent(context, eventName, params);
    }

}
