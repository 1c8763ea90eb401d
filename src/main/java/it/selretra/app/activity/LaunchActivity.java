/*
 * Runs once per app launch and immediately hands off to MainActivity. onCreate logs how long ago
 * the previous launch was and stores the current time in its place. When the installed version
 * code is higher than the stored one, it clears four tutorial-finished flags. onResume runs after
 * onCreate and does the rest: on first run it replaces the launcher shortcut, then logs the launch
 * event, forwards this activity's own intent to MainActivity and finishes.
 */
package it.selretra.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import it.selretra.app.R;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.analytics.UmengAnalytics;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.PackageUtils;
import it.selretra.app.util.Prefs;
import it.selretra.app.util.VersionUtils;

import java.util.Calendar;

/**
 * 启动界面:
 * 1. 记录本次启动的时间
 * 2. 新版本第一次启动时重置各界面的教程标记
 * 3. 第一次运行时重新创建桌面快捷方式
 * 4. 统计启动事件, 然后跳转到主界面
 */
public class LaunchActivity extends BaseActivity {
	/**
	 * Copy of the "isAppInstalled" flag from this activity's own preferences, read and written
	 * only in onResume.
	 */
	private boolean appInstalled = false;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// 记录上次进入App的时间
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// Defaulting to currentTime means the very first launch reports its own time as the
		// previous launch.
		long lastTime = Prefs.loadLong(this, "date_of_last_launch", currentTime);
		// formatTimeAgo receives seconds, hence the division; for example, 90000 ms becomes 90.
		String lastTimeText = DateFormatUtil.formatTimeAgo(this, lastTime / 1000);
		Logger.logDebug("LaunchActivity", "Date of last launch >>>>>>" + lastTimeText);
		// Written only after the old value is read, so the next launch sees this one.
		Prefs.saveLong(this, "date_of_last_launch", currentTime);

		// 当新版本第一次启动时候, 重置各界面的教程标记
		int versionCode = PackageUtils.getVersionCode(this);
		SharedPreferences userActivities = getSharedPreferences("user_activities", Context.MODE_PRIVATE);
		// Default 0 means a fresh install with any positive version code resets the flags. An
		// equal or lower code leaves them alone.
		int lastInstalledVersionCode = userActivities.getInt("last_version_code", 0);
		if (versionCode > lastInstalledVersionCode) {
			Prefs.saveBoolean(this, "tutorial_deck_list_finished", false);
			Prefs.saveBoolean(this, "tutorial_stack_finished", false);
			Prefs.saveBoolean(this, "tutorial_grid_finished", false);
			Prefs.saveBoolean(this, "tutorial_search_finished", false);
			SharedPreferences.Editor editor = userActivities.edit();
			// Storing the new code makes the reset happen only once per version; commit writes
			// synchronously.
			editor.putInt("last_version_code", versionCode).commit();
		}

		// 注册umeng
		UmengAnalytics.init(context);

	}

	@Override
	protected void onResume() {
		super.onResume();
		UmengAnalytics.onPageStart("LaunchActivity");
		UmengAnalytics.onResume(context);

		// getPreferences uses a file private to this activity class, separate from the Prefs store
		// and "user_activities".
		SharedPreferences mSharedPreferences = getPreferences(MODE_PRIVATE);
		appInstalled = mSharedPreferences.getBoolean("isAppInstalled", false);
		// The flag is set at the end of this block, so the shortcut broadcasts run only while the
		// activity's preferences lack it.
		if (!appInstalled) {
			// 删除指向主界面的快捷方式
			Intent removeIntent = new Intent(this, MainActivity.class);
			removeIntent.setAction(Intent.ACTION_MAIN);
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, removeIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			// The removal targets the MainActivity intent under the app name, while the new
			// shortcut points to LaunchActivity so launches from it pass through here.
			intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
			sendBroadcast(intent);
			Intent installIntent = new Intent(this, LaunchActivity.class);
			installIntent.setAction(Intent.ACTION_MAIN);

			// 创建快捷方式
			Intent installShortCut = new Intent();
			installShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installIntent);
			installShortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
			installShortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			installShortCut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			// Asks the launcher not to add a second shortcut with the same name and intent.
			installShortCut.putExtra("duplicate", false);
			sendBroadcast(installShortCut);

			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putBoolean("isAppInstalled", true);
			mEditor.apply();
		}

		AnalyticsTracker.logEvent(context, "Launch_App");
		// AppsFlyer 记录启动事件
		AppsFlyerLib.a(getApplicationContext(), "Launch_App", "");

		// 主Activity
		Intent mainActivityIntent = getIntent();
		// Reusing getIntent keeps the launch action, data and extras and changes only the target
		// component.
		mainActivityIntent.setClass(this, MainActivity.class);

		// On versions with the two-argument overload, it is called with a null options bundle.
		if (VersionUtils.supportsActivityOptions())
			startActivity(mainActivityIntent, null);
		else
			startActivity(mainActivityIntent);
		// Finishing right after starting MainActivity keeps this activity out of the back stack;
		// onPause still runs and ends the page tracking.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengAnalytics.onPageEnd("LaunchActivity");
		UmengAnalytics.onPause(context);
	}
}
