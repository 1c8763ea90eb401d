/*
 * Reads and writes rows of the media table. getLastMediaId returns the largest stored media_id.
 * insertMedia upserts one SelretraMedia inside a transaction and returns the same object on
 * success, or null on a database error.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.selretra.app.bean.SelretraMedia;
import it.selretra.app.util.Logger;

public final class MediaDao {

    public static long getLastMediaId(SQLiteDatabase db) {
        Cursor cursor = null;
        long id = 0;
        try {
            String table = "media";
            String[] columns = new String[] { "media_id" };
            String sort = String.format("%s %s",
                    "media_id", "DESC");
            // Descending order with limit "1" fetches only the highest media_id. An empty table or
            // a query error leaves the result at 0.
            cursor = db.query(table, columns, null, null, null, null, sort, "1");
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }

    public static SelretraMedia insertMedia(SQLiteDatabase db, SelretraMedia media) {
            db.beginTransaction();
            try {
                ContentValues mediaValues = new ContentValues();
                mediaValues.put("path", media.path);
                // The ID comes from the caller and isn't generated here.
                mediaValues.put("media_id", media.id);
                mediaValues.put("latitude", media.latitude);
                mediaValues.put("longitude", media.longitude);
                mediaValues.put("bucket", media.bucket);
                mediaValues.put("date_added", media.date_added);
                mediaValues.put("date_modified", media.date_modified);
                mediaValues.put("date_taken", media.date_taken);
                mediaValues.put("height", media.height);
                mediaValues.put("width", media.width);
                mediaValues.put("size", media.size);
                mediaValues.put("orientation", media.orientation);
                Logger.logDebug("MediaManager", "insertMedia:"+mediaValues.toString());
                // With CONFLICT_REPLACE, any existing row that clashes on a unique or primary key
                // is deleted and this one is inserted. Reinserting the same media therefore
                // replaces its data instead of failing.
                db.insertWithOnConflict("media", null, mediaValues, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
                // endTransaction in the finally block still runs after this return, and it commits
                // because the transaction was marked successful.
                return media;
            } catch (SQLiteException e) {
                e.printStackTrace();
                Logger.logDebug("MediaManager", "insertMedia failed for media ID " + media.id);
                return null;
            } finally {
                db.endTransaction();
            }
    }
}
