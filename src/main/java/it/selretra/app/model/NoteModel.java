/*
 * Defines the note query columns and two sort clauses, and maps a cursor row to a Note.
 * orderByUpdatedDesc resolves to "ts_updated DESC" and orderByMediaIdAsc to "media_id ASC".
 */
package it.selretra.app.model;

import android.database.Cursor;

import it.selretra.app.bean.Note;
import it.selretra.app.util.Logger;

public final class NoteModel {
    public static final String[] noteProjection = new String[] { "note_id",
            "path", "title", "note", "ts_created",
            "ts_updated", "bucket_id", "bucket_name",
            "media_id", "latitude", "longitude",
            "date_taken", "palette_color", "hide_decks_count"};

    public static final String orderByUpdatedDesc = String.format("%s DESC",
            "ts_updated");

    public static final String orderByMediaIdAsc = String.format("%s ASC", "media_id");

    public static Note noteFromCursor(final Cursor cursor) {
        final Note result = new Note();
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so every
        // column read below must be in the cursor. That includes full_address, which
        // noteProjection does not list, so a query using that projection alone must add it.
        result.noteId = cursor.getString(cursor.getColumnIndexOrThrow("note_id"));
        result.imagePath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        result.text = cursor.getString(cursor.getColumnIndexOrThrow("note"));
        result.mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("media_id"));

        result.latitude = cursor.getLong(cursor.getColumnIndexOrThrow("latitude"));
        result.longitude = cursor.getLong(cursor.getColumnIndexOrThrow("longitude"));
        result.bucketId = cursor.getString(cursor.getColumnIndexOrThrow("bucket_id"));
        result.bucketName = cursor.getString(cursor.getColumnIndexOrThrow("bucket_name"));

        result.createdTime = cursor.getLong(cursor.getColumnIndexOrThrow("ts_created"));
        result.modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow("ts_updated"));
        // ts_created, ts_updated and date_taken are read as longs into createdTime, modifiedTime
        // and dateTaken.
        result.dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow("date_taken"));
        result.address = cursor.getString(cursor.getColumnIndexOrThrow("full_address"));

        result.paletteColor = cursor.getString(cursor.getColumnIndexOrThrow("palette_color"));
        result.hideDecksCount = cursor.getInt(cursor.getColumnIndexOrThrow("hide_decks_count"));

        Logger.logDebug("NoteModel","id = " + result.noteId + ", path = " + result.imagePath + ", mediaId = " + result.mediaId);
        return result;
    }
}
