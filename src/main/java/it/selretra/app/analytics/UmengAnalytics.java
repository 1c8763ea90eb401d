/*
 * Forwards each call to static methods of com.umeng.analytics.b. The two logEvent methods attach
 * the shared default parameters first, as FlurryAnalytics does; logEventValue sends its integer
 * without them.
 */
package it.selretra.app.analytics;

import android.content.Context;

import java.util.HashMap;

public final class UmengAnalytics extends BaseAnalytics {

	public static void init(Context context) {
		com.umeng.analytics.b.a();
		com.umeng.analytics.b.c(context);
		com.umeng.analytics.b.b();
	}

	public static void onResume(Context context) {
		com.umeng.analytics.b.b(context);
	}

	public static void onPause(Context context) {
		com.umeng.analytics.b.a(context);
	}

	public static void onPageStart(String page) {
		com.umeng.analytics.b.a(page);
	}

	public static void onPageEnd(String page) {
		com.umeng.analytics.b.b(page);
	}

	public static void logEvent(Context context, String eventName) {
		com.umeng.analytics.b.a(context, eventName, defaultParams(context));
	}

	/**
	 * A null map falls back to default parameters only; a given map is changed in place as it
	 * gains the default keys.
	 */
	public static void logEvent(Context context, String eventName, HashMap<String, String> params) {
		if(params == null) {
			logEvent(context, eventName);
		} else {
			com.umeng.analytics.b.a(context, eventName, addDefaultParams(context, params));
		}
	}

	public static void logEventValue(Context context, String eventName, int value) {
		com.umeng.analytics.b.a(context, eventName, value);
	}

}
