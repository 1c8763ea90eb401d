/*
 * Maps one cursor row of image metadata to a MomentDraft, using the column names in
 * exifProjection.
 */
package it.selretra.app.model;

import android.database.Cursor;

import it.selretra.app.bean.MomentDraft;

public final class ExifModel {
    public static final String[] exifProjection = new String[] {"note_id", "focal_length", "aperture",
            "ts_created", "flash_used", "make", "model", "exposure_time", "date_time",
            "gps_time", "orientation", "height", "width"};

    public static MomentDraft exifFromCursor(final Cursor cursor) {
        final MomentDraft result = new MomentDraft();
        result.noteId = cursor.getString(cursor.getColumnIndex("note_id"));
        result.focalLength = cursor.getString(cursor.getColumnIndex("focal_length"));
        result.aperture = cursor.getString(cursor.getColumnIndex("aperture"));
        // flash_used becomes a Boolean: 1 gives TRUE, and any other value, including 0, gives
        // FALSE.
        final Integer flashUsed = cursor.getInt(cursor.getColumnIndex("flash_used"));
        if (flashUsed != null) {
            result.flashUsed = flashUsed == 1 ? Boolean.TRUE : Boolean.FALSE;
        }
        result.noteId = cursor.getString(cursor.getColumnIndex("note_id"));
        result.make = cursor.getString(cursor.getColumnIndex("make"));
        result.model = cursor.getString(cursor.getColumnIndex("model"));
        // ts_created and gps_time are read as longs, while date_time and exposure_time stay
        // strings as stored.
        result.createdTime = cursor.getLong(cursor.getColumnIndex("ts_created"));
        result.exposureTime = cursor.getString(cursor.getColumnIndex("exposure_time"));
        result.dateTime = cursor.getString(cursor.getColumnIndex("date_time"));
        result.gpsTime = cursor.getLong(cursor.getColumnIndex("gps_time"));

        // width, orientation and height are read as ints. getColumnIndex is used unchecked here,
        // so each of these columns must be present in the cursor.
        result.width = cursor.getInt(cursor.getColumnIndex("width"));
        result.orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
        result.height = cursor.getInt(cursor.getColumnIndex("height"));
        return result;
    }
}
