package it.selretra.app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import it.selretra.app.bean.Bucket;
import it.selretra.app.util.Logger;

import java.util.ArrayList;

public final class BucketDao {

    private final static Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private static final String LOG_TAG = "BucketManager";

    /**
     * Returns one Bucket per bucket_id among rows of note that are not soft-deleted, newest
     * date_taken first, each with its newest photo as cover. Returns null, not an empty list, when there are no rows or the query
     * fails.
     */
    public static ArrayList<Bucket> getBuckets(SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = null;
        ArrayList<Bucket> buckets = null;

        // With max() as the only aggregate, SQLite takes path and bucket_name from the newest row.
        String query = String.format("SELECT %s, %s, %s, count(*), max(%s) AS %s FROM %s WHERE %s IS NULL GROUP BY %s ORDER BY %s DESC", "bucket_id", "bucket_name", "path", "date_taken", "date_taken", "note", "ts_deleted", "bucket_id", "date_taken");

        try {
            cursor = sqLiteDatabase.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                Logger.logDebug(LOG_TAG, "cursor.getCount():" + cursor.getCount());
                buckets = new ArrayList<>();
                do {
                    // Get the column indices
                    int idColumn = cursor.getColumnIndexOrThrow("bucket_id");
                    int nameColumn = cursor.getColumnIndexOrThrow("bucket_name");
                    int coverColumn = cursor.getColumnIndexOrThrow("path");

                    Bucket bucket = new Bucket();
                    bucket.id = cursor.getLong(idColumn);
                    bucket.name = cursor.getString(nameColumn);
                    bucket.coverUrl = cursor.getString(coverColumn);
                    Logger.logDebug(LOG_TAG, "id >>>" + bucket.id);
                    Logger.logDebug(LOG_TAG, "name >>>" + bucket.name);
                    // A NULL bucket_id reads as 0, so groups without an id or without a name are
                    // dropped.
                    if (bucket.id != 0 && !TextUtils.isEmpty(bucket.name)) {
                        bucket.count = cursor.getInt(3);
                        buckets.add(bucket);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return buckets;
    }

    /**
     * Look for the MediaStore id of an image with path and display name as parameters
     */
    public static Long findImageId(Context context, String path, String displayName) {
        ContentResolver contentResolver = context.getContentResolver();

        String[] args = {path, displayName};
        Cursor cursor = null;
        Long id = null;

        try {
            // Both path and display name must match. If several rows match, only the first is
            // used.
            cursor = contentResolver.query(imagesUri, new String[]{BaseColumns._ID}, MediaStore.Images.Media.DATA + "=? and " + MediaStore.Images.Media.DISPLAY_NAME + "=?", args, null);

            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(BaseColumns._ID);
                id = cursor.getLong(idColumn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        // Stays null when nothing matches or the query throws.
        return id;
    }

    /**
     * Set the DATE_TAKEN field for the image at path
     */
    public static int updateDateTaken(Context context, String path, long dateTaken) {
        // Returns the number of MediaStore rows changed, which is 0 when no image has this path.
        // Unlike the lookups above, exceptions are not caught here.
        ContentResolver contentResolver = context.getContentResolver();
        String[] args = {path};

        ContentValues values = new ContentValues();
        // "datetaken" is the DATE_TAKEN column, which MediaStore stores in milliseconds since the
        // epoch.
        values.put("datetaken", dateTaken);
        return contentResolver.update(imagesUri, values, MediaStore.Images.Media.DATA + "=?", args);
    }
}
