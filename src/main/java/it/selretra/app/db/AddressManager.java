package it.selretra.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import it.selretra.app.bean.AddressInfo;
import it.selretra.app.bean.Note;
import it.selretra.app.model.GeoAddressModel;
import it.selretra.app.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers over the "address" table (one reverse-geocoded address per coordinate and
 * language, coordinates in degrees x 10^4 as in note) and the "note_location" table (the address
 * parts of each note, per language). Addresses come from the platform Geocoder.
 */
public final class AddressManager {
    private static final String TAG = "AddressManager";

    /**
     * The address parts, in the column names both tables share.
     */
    private static final String PARTS = "country, locality, sublocality, administrative_area_level_1, "
            + "administrative_area_level_2, neighborhood, route, premise, airport, natural_feature, establishment, "
            + "postal_code, point_of_interest, park";
    private static final String WHERE_COORDINATES = "latitude = ? AND longitude = ? AND language = ?";

    /**
     * Set when the Geocoder failed (no network or no backend); cleared by resetState.
     */
    private static boolean geocoderFailed = false;

    /**
     * Stores the full address of a coordinate in one language, keeping any address parts already
     * stored for it.
     */
    public static void updateAddress(SQLiteDatabase db, long latitude, long longitude, String fullAddress, String language) {
        ContentValues values = new ContentValues();
        values.put("full_address", fullAddress);
        String[] args = {String.valueOf(latitude), String.valueOf(longitude), language};
        if (db.update("address", values, WHERE_COORDINATES, args) == 0) {
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("language", language);
            db.insert("address", null, values);
        }
    }

    /**
     * Returns null when the coordinate has no address in that language.
     */
    public static String getFullAddress(SQLiteDatabase db, long latitude, long longitude, String language) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = db.query("address", new String[] {"full_address"}, WHERE_COORDINATES,
                    new String[] {String.valueOf(latitude), String.valueOf(longitude), language}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True once the Geocoder has given the address parts of this coordinate in this language.
     */
    public static boolean isGeocoded(SQLiteDatabase db, long latitude, long longitude, String language) {
        return DatabaseUtils.queryNumEntries(db, "address", WHERE_COORDINATES + " AND country IS NOT NULL",
                new String[] {String.valueOf(latitude), String.valueOf(longitude), language}) > 0;
    }

    public static boolean isReverseGeocodingAvailable(Context context) {
        return !geocoderFailed && Geocoder.isPresent();
    }

    public static void resetState() {
        geocoderFailed = false;
    }

    /**
     * Reverse-geocodes the note's coordinates in the given language (for example "en_US") and
     * stores the result as the coordinate's address and as the note's location.
     */
    public static void performGeocode(Context context, SQLiteDatabase db, Note note, String language) {
        if (note == null || !note.hasLocation() || TextUtils.isEmpty(language)) {
            return;
        }
        String[] parts = language.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        List<Address> addresses;
        try {
            addresses = new Geocoder(context, locale).getFromLocation(note.latitude / 10000d,
                    note.longitude / 10000d, 1);
        } catch (IOException e) {
            Logger.logWarn(TAG, "performGeocode: " + e);
            geocoderFailed = true;
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        Address address = addresses.get(0);
        ContentValues values = new ContentValues();
        values.put("country", address.getCountryName());
        values.put("locality", address.getLocality());
        values.put("sublocality", address.getSubLocality());
        values.put("administrative_area_level_1", address.getAdminArea());
        values.put("administrative_area_level_2", address.getSubAdminArea());
        values.put("route", address.getThoroughfare());
        values.put("premise", address.getPremises());
        values.put("postal_code", address.getPostalCode());
        if (!TextUtils.equals(address.getFeatureName(), address.getSubThoroughfare())) {
            values.put("point_of_interest", address.getFeatureName());
        }
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }

        db.beginTransaction();
        try {
            String[] args = {String.valueOf(note.latitude), String.valueOf(note.longitude), language};
            // A full address already stored (a picked place) is kept.
            if (db.update("address", values, WHERE_COORDINATES, args) == 0) {
                ContentValues addressValues = new ContentValues(values);
                addressValues.put("latitude", note.latitude);
                addressValues.put("longitude", note.longitude);
                addressValues.put("language", language);
                addressValues.put("full_address", TextUtils.join(", ", lines));
                db.insert("address", null, addressValues);
            }
            values.put("note_id", note.noteId);
            values.put("language", language);
            values.put("formatted_address", getFullAddress(db, note.latitude, note.longitude, language));
            insertNoteLocation(db, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The address parts stored for a full address in one language, or null.
     */
    public static AddressInfo getNoteLocation(SQLiteDatabase db, String fullAddress, String language) {
        AddressInfo info = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT NULL AS note_id, full_address AS formatted_address, language, " + PARTS
                    + " FROM address WHERE full_address = ? AND language = ?", new String[] {fullAddress, language});
            if (cursor != null && cursor.moveToFirst()) {
                info = GeoAddressModel.geoAddressFromCursor(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * Stores a note's location in one language, replacing the one stored before.
     */
    public static long insertNoteLocation(SQLiteDatabase db, ContentValues values) {
        return db.insertWithOnConflict("note_location", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A null language deletes the note's locations in every language.
     */
    public static void deleteNoteLocations(SQLiteDatabase db, String noteId, String language) {
        if (language == null) {
            db.delete("note_location", "note_id = ?", new String[] {noteId});
        } else {
            db.delete("note_location", "note_id = ? AND language = ?", new String[] {noteId, language});
        }
    }

    /**
     * The country names of the notes' locations, in every language stored.
     */
    public static List<String> getCountries(SQLiteDatabase db) {
        List<String> countries = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT DISTINCT country FROM note_location WHERE country <> ''", null);
            while (cursor != null && cursor.moveToNext()) {
                countries.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countries;
    }

    /**
     * One location per country in the given language; its noteId is one of the country's notes.
     */
    public static List<AddressInfo> getCountries(SQLiteDatabase db, String language) {
        return queryLocations(db, "SELECT * FROM note_location WHERE language = ? AND country <> '' GROUP BY country",
                language);
    }

    /**
     * One location per area and locality of the country.
     */
    public static List<AddressInfo> getNoteLocationsByCountry(SQLiteDatabase db, String country) {
        return queryLocations(db, "SELECT * FROM note_location WHERE country = ? "
                + "GROUP BY administrative_area_level_1, locality", country);
    }

    /**
     * A sub-SELECT of the ids of the notes taken in the country, for NoteManager.getNotesByIds.
     */
    public static String buildNoteIdQueryByCountry(String country) {
        return "SELECT note_id FROM note_location WHERE country = " + DatabaseUtils.sqlEscapeString(country);
    }

    /**
     * A sub-SELECT of the ids of the notes taken in the area and locality (either may be null).
     */
    public static String buildNoteIdQueryByArea(String adminArea, String locality) {
        return "SELECT note_id FROM note_location WHERE administrative_area_level_1 IS "
                + (adminArea == null ? "NULL" : DatabaseUtils.sqlEscapeString(adminArea))
                + " AND locality IS " + (locality == null ? "NULL" : DatabaseUtils.sqlEscapeString(locality));
    }

    /**
     * The number of cities (localities) the notes were taken in.
     */
    public static int countNoteLocations(SQLiteDatabase db) {
        return (int) DatabaseUtils.longForQuery(db, "SELECT count(DISTINCT locality) FROM note_location", null);
    }

    public static int countNoteLocationsByLanguage(SQLiteDatabase db, String language) {
        return (int) DatabaseUtils.longForQuery(db,
                "SELECT count(DISTINCT locality) FROM note_location WHERE language = ?", new String[] {language});
    }

    private static List<AddressInfo> queryLocations(SQLiteDatabase db, String sql, String arg) {
        List<AddressInfo> infos = new ArrayList<AddressInfo>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[] {arg});
            while (cursor != null && cursor.moveToNext()) {
                infos.add(GeoAddressModel.geoAddressFromCursor(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return infos;
    }
}
