/*
 * Supplies count projections and maps a cursor row of geocoded address parts to an AddressInfo.
 * Each part, from country down to premise, is copied as a string by column name. The same holds
 * for the place-type fields, postal code, formatted address and language.
 */
package it.selretra.app.model;

import android.database.Cursor;

import it.selretra.app.bean.AddressInfo;

public final class GeoAddressModel {
    /**
     * Both projections return every column alongside an SQL count aggregate.
     */
    public static final String[] countProjection = { "*", "count(0)" };

    public static final String[] countDistinctProjection = {"*",
            "count(distinct(4))" };

    /**
     * Every field is read with getColumnIndex and getString, so an SQL NULL part becomes null on
     * the AddressInfo. No field is skipped or given a default.
     */
    public static AddressInfo geoAddressFromCursor(final Cursor cursor) {
        final AddressInfo result = new AddressInfo();
        result.noteId = cursor.getString(cursor.getColumnIndex("note_id"));
        result.country = cursor.getString(cursor
                .getColumnIndex("country"));
        result.locality = cursor.getString(cursor
                .getColumnIndex("locality"));
        result.sublocality = cursor.getString(cursor
                .getColumnIndex("sublocality"));
        result.administrativeAreaLevel1 = cursor.getString(cursor
                .getColumnIndex("administrative_area_level_1"));
        result.administrativeAreaLevel2 = cursor.getString(cursor
                .getColumnIndex("administrative_area_level_2"));
        result.neighborhood = cursor.getString(cursor
                .getColumnIndex("neighborhood"));
        result.route = cursor.getString(cursor.getColumnIndex("route"));
        result.premise = cursor.getString(cursor.getColumnIndex("premise"));

        result.airport = cursor.getString(cursor.getColumnIndex("airport"));
        result.naturalFeature = cursor.getString(cursor.getColumnIndex("natural_feature"));
        result.establishment = cursor.getString(cursor.getColumnIndex("establishment"));
        result.postalCode = cursor.getString(cursor.getColumnIndex("postal_code"));
        result.pointOfInterest = cursor.getString(cursor.getColumnIndex("point_of_interest"));
        result.park = cursor.getString(cursor.getColumnIndex("park"));
        result.formattedAddress = cursor.getString(cursor.getColumnIndex("formatted_address"));

        result.language = cursor.getString(cursor.getColumnIndex("language"));
        return result;
    }
}
