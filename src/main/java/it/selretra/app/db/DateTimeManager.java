/*
 * Splits a note's timestamp into calendar fields stored as one row per call in formated_date_time,
 * removes those rows by note ID, and counts distinct calendar days across all rows. insertDateTime
 * and deleteDateTimeForNote each wrap their single write in a transaction, while countDays only
 * reads. Field values come from the shared static formatter, which has no time zone set, so they
 * follow the device's default time zone.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.selretra.app.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateTimeManager {
	/**
	 * The fields are year, month (no padding), day, hour, minute, week in year, day in year and
	 * day name (English, "Sun"), joined by '-' so that a split yields 8 parts.
	 */
	public final static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-dd-HH-mm-w-D-E", Locale.US);

	public static void insertDateTime(SQLiteDatabase db, String nodeId, long timeinstamp) {
		// A zero timestamp counts as missing, and a null or empty note ID is rejected the same
		// way; in both cases nothing is written.
		if(TextUtils.isEmpty(nodeId) || timeinstamp == 0)
			return;
		String formatedDateTimeString = formatter.format(timeinstamp);
		Logger.logDebug("FormatedDateTimeManager", "formatedDateTimeString >>> " + formatedDateTimeString);
		if(formatedDateTimeString != null) {
			// The split gives year, month, day, hour, minute, week, day of year and day name in
			// that order, and the indices below rely on it. If the pattern changes so that the '-'
			// count differs, the length check fails and the insert is skipped without any error.
			String[] iiiii = formatedDateTimeString.split("-");
			if(iiiii != null && iiiii.length == 8) {
				db.beginTransaction();
		        try {	
		            ContentValues cv = new ContentValues();
		            cv.put("note_id", nodeId);
		            cv.put("_original_ts", timeinstamp);
		            cv.put("_year", iiiii[0]);
		            cv.put("_month", iiiii[1]);
		            cv.put("_day", iiiii[2]);
		            cv.put("_hour", iiiii[3]);
		            cv.put("_minute", iiiii[4]);
		            cv.put("_week_in_year", iiiii[5]);
		            cv.put("_day_in_year", iiiii[6]);
		            cv.put("_day_of_week", iiiii[7]);
		            
		            // The return value is the new row ID, or -1 if the insert failed. It is only
		            // logged and not returned to the caller.
		            long count = db.insert("formated_date_time", null, cv);
					Logger.logDebug("FormatedDateTimeManager", "save a new recorder with id >>> " + count);
		            db.setTransactionSuccessful();
		        } finally {
		        	db.endTransaction();
		        }
			}
		}
	}
	
	public static void deleteDateTimeForNote(SQLiteDatabase db,  String noteId) {
		if(TextUtils.isEmpty(noteId))
			return;
        // Every row for the note is removed, so a note that was inserted several times loses all
        // its rows at once.
        String noteFilter = String.format("%s = ?", "note_id");
        String[] whereArgs = new String[] { noteId };
        db.beginTransaction();
        try {
        	int count = db.delete("formated_date_time", noteFilter, whereArgs);
        	db.setTransactionSuccessful();
        	Logger.logDebug("FormatedDateTimeManager", "deleted recorder count >>> " + count);
        } finally {
        	db.endTransaction();
        }
		
	}
	
	public static int countDays(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = null;
        try {
        	// Grouping yields one row per distinct year, month and day, so the cursor's row count
        	// is the number of days with at least one entry. Two notes on the same day count once.
        	String query = "select _day from formated_date_time group by _year, _month, _day";
            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getCount();
                Logger.logDebug("FormatedDateTimeManager", "count >>> " + count);
            }
        } catch (Exception e) {
        	// A query error is swallowed and the method returns 0, the same result as an empty
        	// table.
        	Logger.logDebug("FormatedDateTimeManager", "error");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

}
