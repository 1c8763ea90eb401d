/*
 * Builds the default parameters that both analytics back ends attach to events; the static user
 * type set here applies to every event logged afterwards.
 */
package it.selretra.app.analytics;

import android.content.Context;
import android.text.TextUtils;

import it.selretra.app.framework.encoding.IdEncoder;
import it.selretra.app.util.VersionUtils;

import java.util.HashMap;

public class BaseAnalytics {
	
	private static String userType = "STANDARD";

	protected static HashMap<String, String> defaultParams(Context ctx) {
		HashMap<String, String> params = new HashMap<String, String>();
		addDefaultParams(ctx, params);
		return params;
	}
	
	/**
	 * Writes the five default keys into the caller's map, replacing any entries with the same
	 * names, and returns that same map; a blank stored session id becomes UNKNOWN.
	 */
	protected static HashMap<String, String> addDefaultParams(Context ctx, HashMap<String, String> params) {
		String sid = ctx.getSharedPreferences("session_id", Context.MODE_PRIVATE).getString("session_id", "");
		params.put("sid", TextUtils.isEmpty(sid) ? "UNKNOWN" : sid);
		params.put("utype", userType);
		params.put("ch", "CH.CST1502");
		params.put("vc", "4.5.419");
		params.put("xtid", IdEncoder.encode(VersionUtils.getDeviceId(ctx)));
		return params;
	}
	
	/**
	 * Null or empty values are ignored, so the previous type stays.
	 */
	public static void setUserType(String utype) {
		if(!TextUtils.isEmpty(utype)) {
			userType = utype;
		}
	}
	
}
