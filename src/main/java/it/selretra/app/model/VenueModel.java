/*
 * Maps a cursor row holding all eleven venueProjection columns to a Venue.
 */
package it.selretra.app.model;

import android.database.Cursor;
import android.text.TextUtils;

import it.selretra.app.bean.Venue;

public final class VenueModel {
    public static final String[] venueProjection = new String[] {"venue_id", "place_id",
            "latitude", "longitude", "name", "types", "raw_response",
            "address", "phone_number", "icon", "website"};

    public static Venue venueFromCursor(final Cursor cursor) {
        final Venue result = new Venue();
        // getColumnIndexOrThrow throws IllegalArgumentException for any missing column, so the
        // cursor must carry every projection column.
        result.id = cursor.getLong(cursor.getColumnIndexOrThrow("venue_id"));
        result.placeId = cursor.getString(cursor.getColumnIndexOrThrow("place_id"));

        result.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        result.address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        result.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        result.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));

        // raw_response is copied as stored, without parsing.
        result.rawResponse = cursor.getString(cursor.getColumnIndexOrThrow("raw_response"));

        // types is assigned only when non-empty, so an SQL NULL or empty string leaves the Venue's
        // default for that field.
        final String types = cursor.getString(cursor.getColumnIndexOrThrow("types"));
        if (!TextUtils.isEmpty(types)) {
            result.types = types;
        }

        result.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        result.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
        result.website = cursor.getString(cursor.getColumnIndexOrThrow("website"));
        return result;
    }
}
