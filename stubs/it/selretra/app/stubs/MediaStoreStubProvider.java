/*
 * Stand-in for the device's MediaStore images provider (authority "media"), which the host has not.
 * It serves content://media/external/images/media from an in-memory SQLite table holding the columns
 * the app reads; rows come from image files handed in through insert (or addImage). Selections and
 * sort orders are run as given; insert, update and delete notify the observers of the images URI.
 * Install (Robolectric): Robolectric.setupContentProvider(MediaStoreStubProvider.class, "media").
 */
package it.selretra.app.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaStoreStubProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
                + " width INTEGER, height INTEGER, latitude REAL, longitude REAL, orientation INTEGER DEFAULT 0,"
                + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    /** Adds an image file as a MediaStore row through the resolver (observers are told) and returns its _id. */
    public static long addImage(ContentResolver resolver, File file, long dateTaken, String bucketName,
                                double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put(Images.Media.DATA, file.getAbsolutePath());
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.BUCKET_DISPLAY_NAME, bucketName);
        values.put(Images.Media.LATITUDE, latitude);
        values.put(Images.Media.LONGITUDE, longitude);
        return ContentUris.parseId(resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** The selection of the URI: the whole table, or one row for .../media/ID. */
    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
        if (id == null) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(id);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A fixed dir type for every URI, including .../media/ID. The platform's media provider
        // gives the row's own mime type for a single image.
        return "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        ContentValues values = new ContentValues(given);
        String path = values.getAsString(Images.Media.DATA);
        if (path != null) {
            File file = new File(path);
            File folder = file.getParentFile();
            putIfAbsent(values, Images.Media.DISPLAY_NAME, file.getName());
            putIfAbsent(values, Images.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            putIfAbsent(values, Images.Media.SIZE, file.length());
            putIfAbsent(values, Images.Media.BUCKET_DISPLAY_NAME, folder == null ? "" : folder.getName());
            putIfAbsent(values, Images.Media.BUCKET_ID,
                    String.valueOf(folder == null ? 0 : folder.getAbsolutePath().toLowerCase().hashCode()));
            putIfAbsent(values, Images.Media.DATE_TAKEN, file.lastModified());
            putIfAbsent(values, Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (IOException e) {
                // not readable: no size
            }
            putIfAbsent(values, Images.Media.WIDTH, bounds.outWidth);
            putIfAbsent(values, Images.Media.HEIGHT, bounds.outHeight);
            putIfAbsent(values, Images.Media.MIME_TYPE, bounds.outMimeType == null ? "image/jpeg" : bounds.outMimeType);
        }
        putIfAbsent(values, Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert("images", null, values);
        notifyChange();
        return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (values.get(key) == null) {
            if (value instanceof Long) values.put(key, (Long) value);
            else if (value instanceof Integer) values.put(key, (Integer) value);
            else values.put(key, (String) value);
        }
    }

    /** MediaStore.scanFile (the platform asks it when a file:// output goes to the camera): the file gets a row. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            ContentValues values = new ContentValues();
            values.put(Images.Media.DATA, arg);
            out.putParcelable(Intent.EXTRA_STREAM, insert(Images.Media.EXTERNAL_CONTENT_URI, values));
        }
        return out;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the row is removed and the image file on disk stays. The platform's media provider
        // also deletes the file that a removed image row points to.
        int count = db.delete("images", where(uri, selection), selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("images", values, where(uri, selection), selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Images.Media.EXTERNAL_CONTENT_URI, null);
    }
}
