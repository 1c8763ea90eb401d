/*
 * Reads the stored share statistics for one app from the share_event table, matched on app_name,
 * and copies the row's columns into a ContentValues keyed by column name.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.selretra.app.model.ShareStatsProjection;

public final class ShareEventDao {
    public static ContentValues getShareEvent(SQLiteDatabase db, String appName) {
        Cursor c = null;
        ContentValues cv = null;
        // A null or empty app name returns null without running a query.
        if (TextUtils.isEmpty(appName))
            return cv;

        String where = String
                .format("%s = ?", "app_name");
        String[] selectionArgs = new String[]{appName};

        try {
            c = db.query("share_event", ShareStatsProjection.shareStatsProjection, where,
                    selectionArgs, null, null, null);
            // Only the first matching row is copied. With no match the result stays null, so null
            // means no statistics have been recorded for that app.
            if (c != null && c.moveToFirst()) {
                cv = new ContentValues();
                cv.put("app_name", c.getString(c.getColumnIndex("app_name")));
                cv.put("share_count", c.getInt(c.getColumnIndex("share_count")));
                cv.put("share_photo_count", c.getInt(c.getColumnIndex("share_photo_count")));
                cv.put("last_share_time", c.getLong(c.getColumnIndex("last_share_time")));
            }
        } finally {
            if (c != null)
                c.close();
        }
        return cv;
    }
}
