/*
 * Checks whether enough photos were taken between a stored time and the end of that day, and if so
 * saves them as a moment and tells the user. onHandleIntent reads the stored time from Prefs and
 * passes it to findPhotoMoment. That method queries MediaStore, limited to the saved bucket names
 * when there are any, and returns the saved Moment or null. If a moment comes back, the user gets
 * an in-app broadcast when BaseActivity.resumed is set, or a system notification otherwise.
 * scheduleCheck sets an alarm that starts this service and records in a static flag that it did
 * so.
 */
package it.selretra.app.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import it.selretra.app.R;
import it.selretra.app.activity.BaseActivity;
import it.selretra.app.activity.LaunchActivity;
import it.selretra.app.bean.Moment;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewPhotoTakenCheckService extends IntentService {

	private final static String TAG = "NewPhotoTakenCheckService"; 
	public static boolean checkScheduled = false;
	
	public NewPhotoTakenCheckService() {
		super("NewPhotoTakenCheckService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A stored time of 0 means there is nothing to check; it is reset to 0 before the search,
		// so each stored time is checked at most once, even if the search fails.
		long lastPhotoTakenTime = Prefs.loadLong(this, "last_photo_taken_time", 0L);
		Logger.logDebug(TAG, "lastPhotoTakenTime >>> " + lastPhotoTakenTime);
		if (lastPhotoTakenTime > 0) {
			Prefs.saveLong(this, "last_photo_taken_time", 0L);
			
			Logger.logDebug(TAG, "checking...");
			Moment moment = findPhotoMoment(this, lastPhotoTakenTime);
			if (moment == null) {
				Logger.logDebug(TAG, "no enough photo");
				return;
			}
			
			// BaseActivity.resumed is a static flag read at this moment, so the choice between
			// broadcast and notification reflects only the state when the check runs.
			if (BaseActivity.resumed) {// will show in-app indicator
				Intent indicatorintent = new Intent();
				indicatorintent.setAction("photo_taken_indicator");
				sendBroadcast(indicatorintent);
				Logger.logDebug(TAG, "more that 10 photos were taken, will show an in-app indicator");
				
			} else {// the app is inactive, will show a notification indicator
				Logger.logDebug(TAG, "more that 10 photos were taken, will show a notification");
				String title = getString(R.string.new_moment);
				// The string resource holds the literal NUMBER, which is replaced by the count
				// from the query; with 7 photos the text carries 7.
				String content = getString(R.string.you_have_photos).replace("NUMBER", ""+moment.photoCount);
				
				Intent intent0 = new Intent(this, LaunchActivity.class);
				intent0.putExtra("last_photo_taken_time", lastPhotoTakenTime);
				intent0.setAction("photo_taken_check");
				// Request code 4 with FLAG_UPDATE_CURRENT makes a later notification replace the
				// extras of an earlier pending intent, and FLAG_ONE_SHOT lets it fire only once;
				// the extra passes the checked time on to LaunchActivity.
				PendingIntent pIntent = PendingIntent.getActivity(this, 4, intent0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(title)
					   .setContentText(content)
					   .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
					   .setContentIntent(pIntent).setWhen(System.currentTimeMillis())
					   .setAutoCancel(true).setOngoing(false)
					   .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
					   .setSmallIcon(R.drawable.ic_notify).setDefaults(Notification.DEFAULT_ALL);
				// The fixed id 5 makes each new notification replace the previous one instead of
				// stacking.
				nm.notify(5, builder.build());
				
			}
		}
	}
	
	private Moment findPhotoMoment(Context ctx, long takenTime) {
		// The window runs from the taken time to the last millisecond of that day in the default
		// time zone; a taken time of 14:30 gives an end of 23:59:59.999 the same day.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(takenTime);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		long endTime = cal.getTimeInMillis();
		Logger.logDebug(TAG, "endOfTheDay - takenTime = " + (endTime - takenTime));
		
		String selection;
		String[] selectionArgs;
		Set<String> names = Prefs.loadStringSet(ctx, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, new HashSet<String>());
		if (names != null) {
			// The loaded set is copied so that removing empty names does not touch the set Prefs
			// returned.
			names = new HashSet<String>(names);
			names.remove("");
			names.remove(null);
		}
		// After the empty names are removed, any remaining name adds one placeholder, so
		// lastIndexOf(",") below never returns -1.
		if (names != null && !names.isEmpty()) {
			StringBuilder sb = new StringBuilder("(");
			List<String> args = new ArrayList<String>();
			for(String name : names) {
				if (!TextUtils.isEmpty(name)) {
					sb.append("?,");
					args.add(name);
				}
			}
			// For names {Camera, Screenshots}, sb is "(?,?," and finalNames becomes "(?,?)", with
			// args [Camera, Screenshots].
			String finalNames = sb.substring(0, sb.lastIndexOf(","));
			finalNames += ")";
			Logger.logDebug(TAG, "final names >>>" + args);
			selection = String.format("%s IN %s AND %s BETWEEN ? AND ?",
	                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, finalNames, MediaStore.Images.ImageColumns.DATE_TAKEN);
			// The two times are appended after the names so the arguments follow the order of the
			// ? marks in the selection.
			args.add(String.valueOf(takenTime));
			args.add(String.valueOf(endTime));
			selectionArgs = args.toArray(new String[args.size()]);
		} else {
			// With no saved names, photos from every bucket in the time window are counted.
			selection = String.format("%s BETWEEN ? AND ?", MediaStore.Images.ImageColumns.DATE_TAKEN);
			selectionArgs = new String[]{String.valueOf(takenTime), String.valueOf(endTime)};
		}
		
		ContentResolver cr = getContentResolver();
		Cursor cursor = null;
		Moment moment = null;
		try {
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
	                selection, selectionArgs, "datetaken ASC");
			// On an empty result moveToFirst is false and moment stays null.
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getCount();
				Logger.logDebug(TAG, "photo count is >>> " + count);
				// too few photos for a moment
				if (count < 4) {
					return null;
				}
				
				Moment newMoment = new Moment();
				newMoment.startTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
				newMoment.title = DateFormatUtil.formatDate("yyyy-MM-dd", newMoment.startTime);
				// Rows are sorted by datetaken ascending, so the last row holds the latest time
				// taken.
				if (cursor.moveToLast()) {
					newMoment.endTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
				}

				// photoCount is set on the returned object for the notification text; a failed
				// save leaves moment null, so no indicator is shown.
				moment = DatabaseController.saveMoment(ctx, newMoment);
				if (moment != null) {
					moment.photoCount = count;
				}
				Logger.logDebug(TAG, "save moment >>> " + (moment==null?"failed":"successful"));
			}
		} catch (Exception e) {
			Logger.logDebug(TAG, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return moment;
	}

	/**
	 * schedules the check to run one hour from now
	 */
	public static void scheduleCheck(Context ctx) {
		AlarmManager am =  (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ctx, NewPhotoTakenCheckService.class);
		intent.putExtra("check_for_photo_taken", true);
	    PendingIntent pintent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    // Cancelling the matching pending intent first makes a repeated call replace the alarm
	    // rather than add a second one.
	    am.cancel(pintent);
	    
	    Calendar calendar = Calendar.getInstance();
	    // The first trigger is one hour from now, and RTC_WAKEUP wakes the device for it.
	    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis()+60*60*1000,
	    		0L, pintent);
	    Logger.logDebug(TAG, "check for photo taken");
	    
	    // The moments are read only for the log line.
	    List<Moment> moments = DatabaseController.getMoments(ctx);
        Logger.logDebug(TAG, "moments size now is " + (moments == null ? " nothing " : moments.size()));
	    
	    // As a static field, the flag holds only for the current process.
	    checkScheduled = true;
	}
	
}
