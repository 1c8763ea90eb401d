/*
 * Maps a cursor row of tag columns to a Tag, with an optional cover path.
 */
package it.selretra.app.model;

import android.database.Cursor;

import it.selretra.app.bean.Tag;

public final class TagModel {

    public static final String[] tagProjection = new String[] {"tag_id", "term", "type",
            "occurrences", "subtype"};

    public static Tag tagFromCursor(final Cursor cursor) {
        final Tag result = new Tag();
        // tag_id and occurrences are read as longs, while term, type and subtype stay strings.
        result.id = cursor.getLong(cursor.getColumnIndex("tag_id"));
        result.term = cursor.getString(cursor.getColumnIndex("term"));
        result.occurrences = cursor.getLong(cursor.getColumnIndex("occurrences"));
        result.type = cursor.getString(cursor.getColumnIndex("type"));
        result.subtype = cursor.getString(cursor.getColumnIndex("subtype"));
        // the cover path is only present when the query joined the notes table
        if (cursor.getColumnIndex("path") >= 0) {
            result.coverPath = cursor.getString(cursor.getColumnIndex("path"));
        }
        return result;
    }
}
