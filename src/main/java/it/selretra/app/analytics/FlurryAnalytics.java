/*
 * Wraps the Flurry agent: init configures it, startSession and endSession bracket usage, and
 * logEvent merges the shared default parameters into each event. logEventWithObjectId opens a
 * timed event that endTimedEvent closes under the same event name.
 */
package it.selretra.app.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public final class FlurryAnalytics extends BaseAnalytics {

    /**
     * Turns off Flurry's own logging and turns on location reporting.
     */
    public static void init(Context context) {
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setLogLevel(5);
    }

    public static void startSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public static void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public static void logEvent(Context context, String eventName) {
        FlurryAgent.logEvent(eventName, defaultParams(context));
    }

    /**
     * A null map falls back to default parameters only; otherwise the caller's own map gains the
     * default keys.
     */
    public static void logEvent(Context context, String eventName, HashMap<String, String> params) {
        if (params == null) {
            logEvent(context, eventName);
        } else {
            FlurryAgent.logEvent(eventName, addDefaultParams(context, params));
            params.entrySet();
        }
    }

    public static void logEventWithObjectId(Context context, String eventName, String objectId) {
        HashMap<String, String> params = defaultParams(context);
        // logged as a timed event; a missing object id is reported as empty
        if(objectId == null) {
            objectId = "";
        } 
        params.put("object_id", objectId);
        FlurryAgent.logEvent(eventName, params, true);
    }

    /**
     * The name must match the one passed to logEventWithObjectId for Flurry to close that event.
     */
    public static void endTimedEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }

}
