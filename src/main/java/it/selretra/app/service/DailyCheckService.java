/*
 * Handles the alarm that fires this service and decides, by the time of day, which check to run.
 * Before today's 12:00 it can send a monthly notification on the first of the month and then
 * re-arms the alarm for 12:00. From 12:00 on it sends a reminder about new photos, then a holiday
 * notification or a "this day in history" one, starts a statistics report on a background thread
 * and re-arms for tomorrow's 9:00. Every arming goes through setAlarm with the same PendingIntent,
 * so there is only ever one pending alarm. Each notification kind has its own id, so a newer one
 * replaces only an older one of the same kind.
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
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import it.selretra.app.R;
import it.selretra.app.activity.BaseActivity;
import it.selretra.app.activity.LaunchActivity;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DateTimeManager;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.NoteManager;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.VenueDao;
import it.selretra.app.framework.camera.HolidayFinder;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;
import it.selretra.app.util.PackageUtils;
import it.selretra.app.util.Prefs;
import it.selretra.app.util.VersionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DailyCheckService extends IntentService {

	public DailyCheckService() {
		super("DailyCheckService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Noon today in the default zone, keeping the current seconds and millis: a run at
		// 09:00:12 gives a trigger of 12:00:12, so this branch means "the morning run".
		long triggerTimeMillis = getTriggerTimeMillis(12);
		long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		if(currentTimeMillis < triggerTimeMillis){
			//check if is the first day in a month, then send monthly notification
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.setTimeZone(TimeZone.getDefault());
			if(aCalendar.get(Calendar.DAY_OF_MONTH) == 1){
				// MONTH is 0-based and already in 0..11, so the modulo changes nothing. The
				// last_month array is indexed by the current month, so entry 1 is what is shown on
				// the first day of the second month.
				int currentMonth = aCalendar.get(Calendar.MONTH) % 12;
				String month = getResources().getStringArray(R.array.last_month)[currentMonth];
				// On the first day of the first month (index 0) the reported month belongs to the
				// previous year, so the year is reduced by one; in any other month it stays the
				// same.
				String year = (aCalendar.get(Calendar.YEAR)-(currentMonth==0 ? 1:0)) + "";
				
				String title = getString(R.string.monthly_check_notify_title);
				String content = getString(R.string.monthly_check_notify_content)
						.replace("MONTH", month) + " " + year;
				
				List<String> queryList = new ArrayList<String>();
				queryList.add(year);
				queryList.add(month);
				// The cast lets the list go into the intent as a Serializable extra below.
				ArrayList<Tag> arrayList = (ArrayList<Tag>) 
						DatabaseController.getTagsByNames(this, queryList);
				if(arrayList != null && arrayList.size() > 0){
					// The notes of last month carry both the year and the month tag, as the screen
					// the notification opens searches them.
					int noteCount = DatabaseController.countNotesByTags(this, arrayList);
					if(noteCount > 0){
						Intent intent1 = new Intent(this, LaunchActivity.class);
						intent1.setAction("monthly_check");
						intent1.putExtra("tags", arrayList);
						intent1.putExtra("title", month+" "+year);
						// Request code 1 keeps this separate from the other notification intents.
						// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent
						// with the same code, and FLAG_ONE_SHOT lets it be used only once.
						PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent1, 
		  						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
						showNotification(pendingIntent, title, content, 2);
					}
				}
				
			}
			
			// Now is still before noon here, so setAlarm takes its "today" branch and the next run
			// falls into the else branch below.
			setAlarm(this, getTriggerTimeMillis(12));
		}else{
			//check if it has been one week since the last launch, then send daily notification
			if(BaseActivity.resumed == false){
				Date today = Calendar.getInstance().getTime();
				// With no stored launch time the default is now, so the difference is 0 and
				// nothing is shown.
				long fromDate = Prefs.loadLong(this, "date_of_last_launch", today.getTime());
				// 604800 seconds is 7 days, and the comparison is strict: a launch exactly 7 days
				// ago does not yet count.
				boolean isTimeToShow = (today.getTime() - fromDate)/1000 > 604800;
				if(isTimeToShow){
					Long latestId = DatabaseController.getLastMediaId(this);
					// Counts MediaStore images whose _ID is above the last media id the database
					// recorded, which are the images added since then.
					int photoCount = countPhotos(String.format("%s > ?", MediaStore.Images.ImageColumns._ID), new String[]{String.valueOf(latestId)});
					// At least 14 new images are needed; 13 sends nothing.
					if(photoCount >= 14){
						String title = getString(R.string.daliy_check_notify_title).replace("NUMBER", String.valueOf(photoCount));
						String content = getString(R.string.daliy_check_notify_content);
						Intent intent2 = new Intent(this, LaunchActivity.class);
						intent2.setAction("daily_check");
						PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent2, 
								PendingIntent.FLAG_ONE_SHOT);
						showNotification(pendingIntent, title, content, 1);
					}
				}
			}
			
			//city check is disabled: no city name is looked up
			String title = getString(R.string.city_checK_notify_title);
	  		String content = getString(R.string.city_checK_notify_content)
	  				.replace("CITY_NAME", "").replace("NUMBER", "0");
	  		String cityName = "";
	  		if(!TextUtils.isEmpty(cityName)){
	  			title = title.replace("CITY_NAME", cityName);
	  			content = content.replace("CITY_NAME", cityName);
	  		}
	  		
			//check if today is a holiday
			String holiday = HolidayFinder.findHoliday(this, Calendar.getInstance().getTimeInMillis());
			Logger.logDebug("DailyCheckService", "holiday >>>>>> " + holiday);
			boolean hasSent = false;
			
			if(!TextUtils.isEmpty(holiday)){
	  			ArrayList<Tag> tagList = (ArrayList<Tag>) 
	  					DatabaseController.getTagsByNote(this, holiday, 100);
	  			int size = 0;
	  			// Only the first tag returned is used for the count, and the count stays 0 when no
	  			// tags come back.
	  			if(tagList != null && tagList.size() > 0)
	  				size = DatabaseController.countNotesByTags(this, tagList.subList(0, 1));
				title = getString(R.string.holiday_check_notify_title)
						.replace("HOLIDAY_NAME", holiday);
	  			// No matching notes gives a tip notification that only opens the app. Both
	  			// branches use notification id 3 and request code 2, so one holiday message
	  			// replaces the other.
	  			if(size == 0){
	  				content = getString(R.string.holiday_check_notify_content_tip);
	  				Intent intent3 = new Intent(this, LaunchActivity.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent3, 
							PendingIntent.FLAG_ONE_SHOT);
					Logger.logDebug("DailyCheckService", "content >>>>>> " + content + " <<<<<< ");
	  				showNotification(pendingIntent, title, content, 3);
	  				hasSent = true;
	  			}else{
	  				content = getString(R.string.holiday_check_notify_content)
	  						.replace("HOLIDAY_NAME", holiday);
	  				
	  				Intent intent3 = new Intent(this, LaunchActivity.class);
	  				intent3.setAction("holiday_check");
	  				intent3.putExtra("tags", tagList);
	  				intent3.putExtra("title", holiday);
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent3, 
							PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
					Logger.logDebug("DailyCheckService", "content >>>>>> " + content + " <<<<<< ");
	  				showNotification(pendingIntent, title, content, 3);
	  				hasSent = true;
	  			}
			}
			
			// The history check runs only when no holiday notification went out, so at most one of
			// the two is sent per run.
			if(!hasSent){
				checkTodayInHistory();
			}
			
			// The report sleeps for up to 59 seconds and makes a network call, so it runs on its
			// own thread. onHandleIntent does not wait for it to finish.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					reportStatistics(DailyCheckService.this);
				}
			});
			thread.start();
			// Both checks share one alarm: the next one is tomorrow's 9:00 run, which arms 12:00.
			scheduleChecks(this);
  		}
	}
	
	/**
	 * Looks for tags that match today's date and counts the notes that carry them and are dated
	 * before today's midnight, which are notes from earlier years. If any exist, it sends
	 * notification 5, signals a visible screen to show its indicator, and stores today's date as
	 * yyyyMMdd under "same_day_in_history".
	 */
	private void checkTodayInHistory(){
		Logger.logDebug("DailyCheckService", "start today in history check...");
		//tags for today's date
		Calendar date = Calendar.getInstance();
		// Truncating to midnight gives one key for the whole day, used both for the tag lookup and
		// as the "before" limit.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
        ArrayList<Tag> arrayList = (ArrayList<Tag>) 
                DatabaseController.getTagsByDate(this, date.getTimeInMillis());
        int photoCount = 0;
        if(arrayList != null && arrayList.size() > 0){
        	long dateTime = date.getTimeInMillis();
			photoCount = NoteManager.countNotesByTagsBefore(
					DatabaseHelper.getInstance(this).getReadableDatabase(), arrayList, dateTime);
			for(Tag tag : arrayList)
				Logger.logDebug("DailyCheckService", "tag >>>"+tag.term+"\n");
		}
        Logger.logDebug("DailyCheckService", "photo count is >>> " + photoCount);
        if(photoCount > 0){
        	String title = getString(R.string.this_day_in_history_notification);
    		String content = getString(R.string.you_have_photos).replace("NUMBER", String.valueOf(photoCount));
    		Intent intent = new Intent(DailyCheckService.this, LaunchActivity.class);
    		intent.setAction("today_in_history_check");
    		intent.putExtra("tags", arrayList);
    		// The title is today's month and day as MMdd, the same string for every year.
    		intent.putExtra("title", DateFormatUtil.formatDate("MMdd", date.getTimeInMillis()));
    		PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, intent,
    				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    		showNotification(pendingIntent, title, content, 5);
    		
    		// The broadcast is sent only when an activity is resumed, so the screen on display can
    		// update itself right away.
    		if(BaseActivity.resumed){
    			Intent intent2 = new Intent();
    			intent2.putExtra("force_show_indicator", true);
    			intent2.setAction("today_in_history_indicator");
    			sendBroadcast(intent2);
    		}
    		
    		Prefs.saveString(DailyCheckService.this, "same_day_in_history", 
					DateFormatUtil.formatDate("yyyyMMdd", Calendar.getInstance().getTimeInMillis()));
        }
	}
	
	/**
	 * Returns the number of matching external images, or 0 when the cursor is null, has no rows,
	 * or the query throws. The cursor is closed in every case.
	 */
	private int countPhotos(String selection, String[] selArgs) {
		int imageCount = 0;
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = getContentResolver();
			cursor = contentResolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID}, selection, selArgs, null);
			
			// moveToFirst is false on an empty cursor, so that case also gives 0.
			imageCount = cursor != null ? (cursor.moveToFirst() ? cursor.getCount() : 0) : 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return imageCount;
	}

	/**
	 * notifyId decides which earlier notification gets replaced. Auto-cancel removes the
	 * notification once it is tapped, and DEFAULT_ALL adds the default sound, vibration and
	 * lights.
	 */
	private void showNotification(PendingIntent contentIntent, String title, 
			String content, int notifyId) {
		NotificationManager notificationManager = (NotificationManager) 
				getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(title)
				.setContentText(content)
				.setStyle(new NotificationCompat.BigTextStyle().
						bigText(content))
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOngoing(false)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher))
				.setSmallIcon(R.drawable.ic_notify)
				.setDefaults(Notification.DEFAULT_ALL);
		notificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * Arms the daily check for 9:00: today if that time has not passed yet, otherwise tomorrow.
	 */
	public static void scheduleChecks(Context context) {
		setAlarm(context, getTriggerTimeMillis(9));
	}

	private static void setAlarm(Context context, long triggerAtMillis) {
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Request code 0 and an identical intent always give the same PendingIntent. Cancelling it
        // removes whatever alarm was set before, whether it was for 9:00 or for 12:00.
        PendingIntent operation = 
        		PendingIntent.getService(context, 0, 
        				new Intent(context, DailyCheckService.class), 
        				PendingIntent.FLAG_UPDATE_CURRENT);
        
		manager.cancel(operation);//cancel the old alarm!
        long now = Calendar.getInstance().getTimeInMillis();
        Logger.logDebug("DailyCheckService", "now >>>" + now +"\n");
        Logger.logDebug("DailyCheckService", "triggerAtMillis >>>" + triggerAtMillis +"\n");
        // Example: with a 9:00 target, a call at 14:00 lands in the else branch and first fires at
        // 9:00 the next day. Both branches repeat inexactly, so the system may shift the actual
        // delivery.
        if (now < triggerAtMillis) {
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, 
            		AlarmManager.INTERVAL_DAY + 1000, operation);
            Logger.logDebug("DailyCheckService", "Add regular check for today");
        } else {
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
            		triggerAtMillis + AlarmManager.INTERVAL_DAY, 
            		AlarmManager.INTERVAL_DAY, operation); 
            Logger.logDebug("DailyCheckService", "Add regular check for tomorrow");
        }

	}
	
	/**
	 * Sets only the hour and the minute, so the seconds and millis of the current time stay in the
	 * result.
	 */
	private static long getTriggerTimeMillis(int hour) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
	}
	
	/**
	 * Collects counts from the database and derives a short usage profile from the note
	 * timestamps. It then sends everything as a form-encoded POST after a random pause, and errors
	 * are only logged.
	 */
	private static void reportStatistics(final Context context){
		Logger.logDebug("ST", "start to report");
        LinkedHashMap<String, String> statisticsMap = DatabaseController.getStatistics(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        String deviceId = VersionUtils.getDeviceId(context);
        String photoCount = statisticsMap.get("Photos");
        String noteCount = statisticsMap.get("Notes");
        String deckCount = String.valueOf(DeckDao.countDecks(
        		DatabaseHelper.getInstance(context).getReadableDatabase()));
        // A missing or non-numeric "Selfies" value makes parseInt throw NumberFormatException, and
        // the count then stays 0. The same holds for "Notes in Decks" below.
        int selCount = 0;
        try{
        	String selCountStr = statisticsMap.get("Selfies");
        	selCount = Integer.parseInt(selCountStr);
        }catch (NumberFormatException e) {}
        String selfiesCount = String.valueOf(selCount); 
        int notesInDeckCount = 0;
        try{
        	String notesInDeck = statisticsMap.get("Notes in Decks");
        	notesInDeckCount = Integer.parseInt(notesInDeck);
        }catch (NumberFormatException e) {}
        String photosInDeckCount = String.valueOf(notesInDeckCount);
        int venueCount = VenueDao.countVenues(
        		DatabaseHelper.getInstance(context).getReadableDatabase());
        String country = statisticsMap.get("Favorite Country");
		String city = statisticsMap.get("Favorite City");
		String versionName = PackageUtils.getVersionName(context);
		String channelId = "CH.CST1502".substring(3).toString();
        
		params.add(new BasicNameValuePair("device_id", deviceId));
        params.add(new BasicNameValuePair("photo_count", photoCount));
        params.add(new BasicNameValuePair("note_count", noteCount));
        params.add(new BasicNameValuePair("deck_count", deckCount));
        params.add(new BasicNameValuePair("selfies_count", selfiesCount));
        params.add(new BasicNameValuePair("photos_in_deck_count", photosInDeckCount));
        params.add(new BasicNameValuePair("venue_count", String.valueOf(venueCount)));
        params.add(new BasicNameValuePair("country", country));
		params.add(new BasicNameValuePair("city", city));
		params.add(new BasicNameValuePair("version_name", versionName));
		params.add(new BasicNameValuePair("channel_id", channelId));
		
        //extra parameters: device model and user profile
        String deviceModel = Build.MODEL;
        params.add(new BasicNameValuePair("device_model", deviceModel));

        String profileString = "";
        StringBuilder builder = new StringBuilder();
        int totalCount = DatabaseController.countByQuery(context, 
        		"select count(note_id) from formated_date_time");
        int weekCount = DatabaseController.countByQuery(context, 
        		"select count(note_id) from formated_date_time where _day_of_week in ('Sun', 'Sat')");
        int earlyCount = DatabaseController.countByQuery(context, 
        		"select count(note_id) from formated_date_time where _hour in (5, 6, 7, 8, 9, 10, 11)");
        int lateCount = DatabaseController.countByQuery(context, 
        		"select count(note_id) from formated_date_time where _hour in (17, 18, 19, 20, 21, 22, 23)");
        int foodCount = DatabaseController.countByQuery(context, 
        		"select count(note_id) from formated_date_time where _hour in (4, 5, 6, 7, 10, 11, 12, 13)");
        int days = DateTimeManager.countDays(
        		DatabaseHelper.getInstance(context).getReadableDatabase());
        
        Logger.logDebug("DailyCheckService", "totalCount >>> " + totalCount);
        // Notes per day with data, and 0 when there are no days. Example: 120 notes over 10 days
        // gives 12, so "heavy user". An average of exactly 5 still counts as light, and exactly 10
        // as medium.
        float avg = days > 0 ? (float)totalCount / days : 0;
        if(avg <= 5){
        	builder.append("light user");
        	Logger.logDebug("DailyCheckService", "light user >>> " + avg);
        }else if(avg > 5 && avg <= 10){
        	builder.append("medium user");
        	Logger.logDebug("DailyCheckService", "medium user >>> " + avg);
        }else{
        	builder.append("heavy user");
        	Logger.logDebug("DailyCheckService", "heavy user >>> " + avg);
        }
        // Share of notes taken on Saturday or Sunday. Example: 70 of 100 gives 0.7, above 0.65, so
        // ", working" is appended.
        float weekendAvg = 1 * (float)weekCount / (1 * (float)totalCount);
        if(weekendAvg > 0.65){
        	builder.append(", working");
        	Logger.logDebug("DailyCheckService", "this user is working >>> " + weekendAvg);
        }else{
        	Logger.logDebug("DailyCheckService", "this user is not working, might be a student >>> " + weekendAvg);
        }
        // Hours 5 to 11 are counted against hours 17 to 23, and when the two counts are equal
        // neither label is added.
        if(earlyCount > lateCount){
        		builder.append(", early bird");
        		Logger.logDebug("DailyCheckService", "this user is a early bird >>> " + earlyCount);
        }else if(lateCount > earlyCount){
        	builder.append(", night owl");
        	Logger.logDebug("DailyCheckService", "not a early bird >>> " + lateCount);
        }
        
        // Share of notes in hours 4 to 7 and 10 to 13. It has to be above one half for ", foodie".
        float foodAvg = 1 * (float)foodCount / (1 * (float)totalCount);
        if(foodAvg > 0.5){
        	builder.append(", foodie");
        	Logger.logDebug("DailyCheckService", "this user is a foodie >>> " + foodAvg);
        }else{
        	Logger.logDebug("DailyCheckService", "this user is not a foodie >>> " + foodAvg);
        }
        
        int countCountries = DatabaseController.countAddresses(context, Locale.getDefault().toString());
        int cityCount = AddressManager.countNoteLocations(
        		DatabaseHelper.getInstance(context).getReadableDatabase());
        // ", traveller" is added when more than two addresses are counted for the current locale
        // or more than one note location exists.
        if(countCountries > 2 || cityCount > 1)
        	builder.append(", traveller");
        
        // An example result is "medium user, night owl, traveller". The string always starts with
        // one of the three usage levels.
        profileString = builder.toString();
        params.add(new BasicNameValuePair("user_profile", profileString));
        
        Logger.logDebug("ST", "Build.MODEL >>> " + Build.MODEL);
        Logger.logDebug("ST", "venue count >>> " + venueCount);
        HttpClient httpClient = new DefaultHttpClient();
        // The "stats_report_url" setting can point the report at another server.
        String url = Prefs.loadString(context, "stats_report_url", "https://stats.example:8000/report/");
        // The URL is read from the "stats_report_url" preference, so the target is whatever was
        // last stored there.
        HttpPost httpPost = new HttpPost(url);
        
        try {
        	httpPost.setEntity(new UrlEncodedFormEntity(params));
        	
        	long delay = 1000 * (new Random().nextInt(60));//0~59 seconds
        	Logger.logDebug("ST", "delay >>> " + delay/1000 + " seconds");
        	// The pause blocks only the report thread. Being interrupted during it skips the POST
        	// and goes to the InterruptedException handler.
        	Thread.currentThread().sleep(delay);
        	
        	// The response is only logged and its body is never read. The connection manager is
        	// shut down in finally, whether the call succeeds or fails.
        	HttpResponse response = httpClient.execute(httpPost);
	        
	        Logger.logDebug("ST", response.toString());
        } catch (ClientProtocolException e) {
        	Logger.logDebug("ST", "ClientProtocolException >>> "+ e.toString());
        } catch (IOException e) {
        	Logger.logDebug("ST", "IOException >>> "+ e.toString());
        } catch (InterruptedException e) {
        	Logger.logDebug("ST", "InterruptedException >>> "+ e.toString());
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
	}

}
