package it.selretra.app.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import it.selretra.app.bean.Moment;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.framework.camera.HolidayFinder;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;

import java.text.SimpleDateFormat;

/**
 * Scans every image by date taken and saves a moment for each run of more than 10 photos within an
 * hour of its first, and for each calendar day with more than 50. It broadcasts the indicator if
 * any moment was saved.
 */
public class StatisticsService extends IntentService {
	private final static String TAG = "StatisticsService"; 
	
	public StatisticsService() {
		super("StatisticsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The scan runs on the worker thread of the IntentService, which stops the service once
		// every queued intent has been handled.
		Runnable runnable = new Runnable() {
			@Override
			public final void run() {
				int continuousCount = 0;
				
				ContentResolver cr = getContentResolver();
				Cursor cursor = null;
				try {
					cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
			                null, null, "datetaken ASC");
					if (cursor != null && cursor.moveToFirst()) {
						int moreThanOneHour = 0;
						int moreThanOneDay = 0;
						long time0 = 0;
						// start and end of the current group limited to one hour
						long time1 = 0;
						long time2 = 0;
						// start and end of the current group limited to one calendar day
						long time3 = 0;
						long time4 = 0;
						
						final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
						do {
							time0 = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
							// time1 == 0 means no hour group is open, so the current photo opens
							// one.
							if (time1 == 0) {
								time1 = time0;
								time2 = time0;
							}
							// A photo more than an hour after the group's first closes the group
							// (counted without it) and opens the next one.
							if (time0-time1 > 3600000L) {
								if (moreThanOneHour > 10) {
									saveMoment(StatisticsService.this, time1, time2, "MMMM dd, yyyy");
									++continuousCount;
								}
								time1 = time0;
								moreThanOneHour = 0;
							}
							moreThanOneHour++;
							
							if (time3 == 0) {
								time3 = time0;
								time4 = time0;
							}
							String date1 = fmt.format(Long.valueOf(time0));
							String date2 = fmt.format(Long.valueOf(time3)); 
							// Days are compared as yyyy-MM-dd in the default time zone.
							if (!date1.equals(date2)) {
								if (moreThanOneDay > 50) {
									saveMoment(StatisticsService.this, time3, time4, "MMMM dd, yyyy");
									++continuousCount;
								}
								time3 = time0;
								moreThanOneDay = 0;
							}
							moreThanOneDay++;
							// These are updated after the checks, so a closing group still ends at
							// the previous photo.
							time2 = time0;
							time4 = time0;
						} while (cursor.moveToNext());
						// The groups still open after the last photo count too.
						if (moreThanOneHour > 10) {
							saveMoment(StatisticsService.this, time1, time2, "MMMM dd, yyyy");
							++continuousCount;
						}
						if (moreThanOneDay > 50) {
							saveMoment(StatisticsService.this, time3, time4, "MMMM dd, yyyy");
							++continuousCount;
						}
					}
				} catch (Exception e) {
					Logger.logDebug(TAG, e.toString());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (continuousCount > 0) {// will show in-app indicator
					Intent indicatorintent = new Intent();
					indicatorintent.setAction("photo_taken_indicator");
					sendBroadcast(indicatorintent);
				}
			}
		};
		runnable.run();
	}
	
	private static void saveMoment(Context ctx, long startTime, long endTime, String pattern) {
		Logger.logDebug(TAG, "startTime ~ endTime >>> [" + startTime + "," + endTime + "]");
		
		Moment moment = new Moment();
		moment.startTime = startTime;
		moment.title = DateFormatUtil.formatDate(pattern, moment.startTime);
		// For the date pattern, a holiday name replaces the formatted date when one is found.
		if ("MMMM dd, yyyy".equals(pattern)) {
			String holiday = HolidayFinder.findHoliday(ctx, startTime);
			if (!TextUtils.isEmpty(holiday)) {
				moment.title = holiday;
			}
		}
		moment.endTime = endTime;
		moment = DatabaseController.saveMoment(ctx, moment);
		Logger.logDebug(TAG, "save moment >>> " + (moment==null?"failed":"successful"));
	}
	
}
