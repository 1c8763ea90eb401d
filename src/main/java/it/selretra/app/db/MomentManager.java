/*
 * Static helpers that read and write rows of the SQLite moment table through a database handle the
 * caller passes in. Every write runs inside a transaction, and every write except deleteMoment
 * returns a fresh copy read back through getMoment, so the caller sees the stored values. A
 * moment's state is kept in the integer flag columns viewed, saved, dismissed and expired: setFlag
 * writes 1, clearFlag writes 0, and the list and count queries filter on those flags. MomentModel
 * turns cursor rows into Moment objects.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.selretra.app.bean.Moment;
import it.selretra.app.model.MomentModel;
import it.selretra.app.util.DateFormatUtil;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class MomentManager {
    public static Moment insertMoment(SQLiteDatabase db, Moment moment) {
        long id = -1;

        if (moment == null)
            return null;

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();

            cv.put("title", moment.title);
            cv.put("ts_start", moment.startTime);
            cv.put("ts_end", moment.endTime);
            cv.put("cover", moment.coverPath);
            // An empty or null address is left out of the row entirely, so the column keeps
            // whatever the table gives it by default.
            if (!TextUtils.isEmpty(moment.address))
                cv.put("address", moment.address);

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that value
            // flows through to getMoment below.
            id = db.insert("moment", null, cv);

            Logger.logDebug("MomentManager", "save a new moment with id >>> " + id);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The read happens after endTransaction has committed; a failed insert leaves id at -1,
        // which getMoment turns into a null result.
        return getMoment(db, id);
    }

    public static Moment deleteMoment(SQLiteDatabase db, Moment moment) {
        // An id of 0 is treated as "no row", and null is returned without touching the database.
        if (moment == null || moment.id == 0)
            return null;

        String where = String.format("%s = ?", "_id");
        String[] selectionArgs = new String[] { (moment.id + "") };

        db.beginTransaction();
        try {
            db.delete("moment", where, selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Returns the object that was passed in, not a re-read, because the row no longer exists;
        // this holds even when no row matched.
        return moment;
    }

    public static List<Moment> getActiveMoments(SQLiteDatabase db) {
        List<Moment> moments = null;
        String where = String.format("%s = ? AND %s = ?", "dismissed", "expired");

        // Flags are compared as the strings "0", so only moments that are neither dismissed nor
        // expired are returned.
        String[] selectionArgs = new String[] { "0", "0" };
        Cursor c = null;

        try {
            // Sorting by _id descending puts the most recently inserted moments first.
            c = db.query("moment", MomentModel.momentProjection, where, selectionArgs, null, null, "_id  DESC");
            // With no matching rows, or when the query throws, the method returns null rather than
            // an empty list, so callers need a null check.
            if (c != null && c.moveToFirst()) {
                Logger.logDebug("MomentManager", "get count >>> " + c.getCount());
                moments = new ArrayList<Moment>();
                do {
                    Moment moment = MomentModel.momentFromCursor(c);
                    moments.add(moment);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (c != null)
                c.close();
        }

        if (moments != null)
            Logger.logDebug("MomentManager", "moments count is >>> " + moments.size());
        return moments;
    }

    public static int countNewMoments(SQLiteDatabase db) {
        Cursor cursor = null;
        int count = 0;
        // A moment counts as new only while all four flags are still 0; marking it viewed, saved,
        // dismissed or expired removes it from the count.
        String where = String.format("%s = ? AND %s = ? AND %s = ? AND %s = ?",
                "viewed", "saved", "dismissed", "expired");
        String[] selectionArgs = new String[] { "0", "0", "0", "0" };
        String[] projection = new String[] { "_id" };

        try {
            cursor = db.query("moment", projection, where, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getCount gives the total number of matching rows. An empty result or a caught
                // exception leaves the count at 0.
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    public static Moment getMoment(SQLiteDatabase db, long id) {
        // Only -1, the insert failure value, is rejected here. Other ids go to the query, and an
        // id with no row yields null.
        if (id == -1)
            return null;

        Moment moment = null;
        Cursor cursor = null;

        String where = String.format("%s = ?", "_id");
        String[] selectionArgs = new String[] { String.valueOf(id) };

        // The read runs inside a transaction. If the query throws, setTransactionSuccessful is
        // skipped and the error is only logged, so the method returns null.
        db.beginTransaction();
        try {
            cursor = db.query("moment", MomentModel.momentProjection, where, selectionArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst())
                moment = MomentModel.momentFromCursor(cursor);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logDebug("MomentManager", e.toString());

        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }

        Logger.logDebug("MomentManager",
                "get moment >>>" + (moment == null ? "FAILED" : "SUCCESSFUL"));
        return moment;
    }

    public static Moment markViewed(SQLiteDatabase db, long id) {
        // An id of 0 returns null. Otherwise the result is the row as re-read after the flag is
        // set.
        return (id == 0) ? null : setFlag(db, "viewed", id);
    }

    public static Moment markDismissed(SQLiteDatabase db, long id) {
        return (id == 0) ? null : setFlag(db, "dismissed", id);
    }

    public static Moment saveMoment(SQLiteDatabase db, long id, String title) {
        if (id == 0)
            return null;

        String where = String.format("%s = ?", "_id");
        String[] selectionArgs = new String[] { String.valueOf(id) };

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            // Saving sets the flag and replaces the title in one update, so the title only changes
            // when the moment is saved.
            cv.put("saved", 1);
            cv.put("title", title);

            db.update("moment", cv, where, selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return getMoment(db, id);
    }

    public static Moment unsaveMoment(SQLiteDatabase db, Moment moment) {
        if (moment == null || moment.id == 0)
            return null;

        String where = String.format("%s = ?", "_id");
        String[] selectionArgs = new String[] { (moment.id + "") };

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("saved", 0);
            // Unsaving resets the title to the moment's start time formatted as yyyy-MM-dd by
            // DateFormatUtil.
            cv.put("title", DateFormatUtil.formatDate("yyyy-MM-dd", moment.startTime));

            db.update("moment", cv, where, selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return getMoment(db, moment.id);
    }

    /**
     * Marks a moment expired, so it no longer counts as active (too few photos left to show).
     */
    public static Moment updateMoment(SQLiteDatabase db, Moment moment) {
        // Setting expired excludes the moment from both getActiveMoments and countNewMoments.
        return (moment == null || moment.id == 0) ? null : setFlag(db, "expired", moment.id);
    }

    /**
     * The counterpart of setFlag: it writes 0 into whichever column name the caller passes, and
     * that name goes straight into the update.
     */
    public static Moment clearFlag(SQLiteDatabase db, String column_name, long id) {
        if (id == 0)
            return null;

        String where = String.format("%s = ?", "_id");
        String[] selectionArgs = new String[] { String.valueOf(id) };

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(column_name, 0);

            db.update("moment", cv, where, selectionArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return getMoment(db, id);
    }

    private static Moment setFlag(SQLiteDatabase db, String column_name, long id) {
        if (id == 0)
            return null;

        String where = String.format("%s = ?", "_id");
        String[] selectionArgs = new String[] { String.valueOf(id) };

        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(column_name, 1);

            // The logged result is the number of rows updated. It is 0 when no row has that id,
            // and getMoment then returns null.
            int result = db.update("moment", cv, where, selectionArgs);
            Logger.logDebug("MomentManager", "result >>> " + result);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return getMoment(db, id);
    }

}
