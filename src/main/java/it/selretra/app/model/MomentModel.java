package it.selretra.app.model;

import android.database.Cursor;

import it.selretra.app.bean.Moment;

public final class MomentModel {
    public static final String[] momentProjection = new String[] {"_id", "title", "cover",
            "address", "ts_start", "ts_end", "viewed", "saved"};

    /**
     * Maps one row to a Moment. The cursor must be positioned on a row and include every
     * momentProjection column. viewed and saved stay as raw ints (viewStatus, hideStatus).
     */
    public static Moment momentFromCursor(final Cursor cursor) {
        final Moment result = new Moment();
        result.id = cursor.getLong(cursor.getColumnIndex("_id"));
        result.title = cursor.getString(cursor.getColumnIndex("title"));
        result.coverPath = cursor.getString(cursor.getColumnIndex("cover"));
        result.address = cursor.getString(cursor.getColumnIndex("address"));
        result.startTime = cursor.getLong(cursor.getColumnIndex("ts_start"));
        result.endTime = cursor.getLong(cursor.getColumnIndex("ts_end"));

        result.viewStatus = cursor.getInt(cursor.getColumnIndex("viewed"));
        result.hideStatus = cursor.getInt(cursor.getColumnIndex("saved"));
        return result;
    }
}
