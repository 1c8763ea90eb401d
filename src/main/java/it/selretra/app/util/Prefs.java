/*
 * Reads and writes single values in the private SharedPreferences file "user_activities". Every
 * method opens that same file from the given Context, so a value saved here can be read back here
 * under the same key.
 */
package it.selretra.app.util;

import android.content.Context;

import java.util.Set;

public final class Prefs {

	public static void saveString(Context context, String key, String value) {
		
		// commit writes synchronously on the calling thread, and its success flag is discarded.
		context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	public static void saveLong(Context context, String key, long value) {
		
		context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
	
	public static void saveBoolean(Context context, String key, boolean value) {
		
		context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
	
	public static String loadString(Context context, String key, String defaultValue) {
		
		// Returns defaultValue when the key is absent. If the key holds another type,
		// SharedPreferences throws ClassCastException.
		return context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).getString(key, defaultValue);
	}
	
	public static long loadLong(Context context, String key, long defaultValue) {
		
		return context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).getLong(key, defaultValue);
	}
	
	public static boolean loadBoolean(Context context, String key, boolean defaultValue) {
		
		return context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}
	
	public static Set<String> loadStringSet(Context context, String key, Set<String> defaultValue) {
		
		return context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).getStringSet(key, defaultValue);
	}
	
}
