/*
 * Stores and reads integers in the private user_prefs preferences; apply writes in the background,
 * and a missing key reads as 0.
 */
package it.selretra.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {

  public static void setIntPref(Context context, String key, int value) {
    SharedPreferences sharePref = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    sharePref.edit().putInt(key, value).apply();
  }

  public static int getIntPref(Context context, String key) {
    SharedPreferences sharePref = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    return sharePref.getInt(key, 0);
  }

}
