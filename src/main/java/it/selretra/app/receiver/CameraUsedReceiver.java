/*
 * Records photo-taking activity when a broadcast carrying an image URI arrives. The URI's last
 * path segment is used as a media store image id to look up the photo's bucket (folder) display
 * name, which is added to a stored set of seen bucket names. It also stamps the time of a photo
 * and asks NewPhotoTakenCheckService to schedule a check, but only when no time is stored yet or
 * no check is scheduled, so a run of photos keeps the first timestamp.
 */
package it.selretra.app.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;
import it.selretra.app.service.NewPhotoTakenCheckService;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class CameraUsedReceiver extends BroadcastReceiver {
    public CameraUsedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("CameraEventReceiver", "CameraEventReceiver.onReceive()");
        // The data URI may be null; handlePhotoTaken and readBucketName accept that, and then only
        // the timestamp step can do anything.
        Uri data = intent.getData();
        if (data != null) {
            Logger.logDebug("CameraEventReceiver", "uri >>> " + data.toString());
        }

        handlePhotoTaken(context, data);
    }

    /**
     * Returns null when the URI is null or empty, its last segment is empty, no row matches, or
     * the query throws; exceptions are printed, not rethrown.
     */
    private static String readBucketName(Context context, Uri uri) {
        String bucket = null;

            if (uri != null && ! TextUtils.isEmpty(uri.toString())) {
                String uriString = uri.toString();
                String id = uriString.substring(uriString.lastIndexOf("/") + 1, uriString.length());
                if (! TextUtils.isEmpty(id)) {
                    ContentResolver contentResolver = context.getContentResolver();
                    final String _ID = MediaStore.Images.Media._ID;
                    String where = String.format("%s = ?", _ID);
                    String[] whereArgs = new String[] {id};

                    Cursor cursor = null;
                    try {
                        // Queries the external images table for the one column, binding the id as
                        // an argument rather than pasting it into the selection.
                        cursor = contentResolver.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                                where, whereArgs, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            bucket = cursor.getString(
                                    cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        return bucket;
    }

    public static void handlePhotoTaken(Context context, Uri uri) {
        long lastPhotoTakenTime = Prefs.loadLong(context, "last_photo_taken_time", 0L);
        // The set is read through Prefs, copied (SharedPreferences keeps a set written back as the
        // same instance unchanged), and written back directly to the "user_activities" preferences.
        Set<String> bucketDisplaySet = new HashSet<String>(Prefs.loadStringSet(context, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new HashSet<String>()));
        Logger.logDebug("CameraEventReceiver", "lastPhotoTakenTime >>> " + lastPhotoTakenTime);

        String bucket = readBucketName(context, uri);
        // The set is written only when a new non-empty name appears, so repeated photos in the
        // same folder cause no write.
        if (! TextUtils.isEmpty(bucket) && ! bucketDisplaySet.contains(bucket)) {
            bucketDisplaySet.add(bucket);

            SharedPreferences.Editor savePrefs = context.getSharedPreferences("user_activities", Context.MODE_PRIVATE).edit();
            savePrefs.putStringSet(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucketDisplaySet).commit();
        }

        // The stored time resets when none exists (0) or the static checkScheduled flag is false;
        // while a check is pending, later photos keep the earlier time.
        if (lastPhotoTakenTime ==0 || !NewPhotoTakenCheckService.checkScheduled) {
            Prefs.saveLong(context, "last_photo_taken_time", Calendar.getInstance().getTimeInMillis());

            NewPhotoTakenCheckService.scheduleCheck(context);
            Logger.logDebug("CameraEventReceiver", "initial the time");
        }
    }
}
