/*
 * Stores places in the venue table and links them to notes through the note_venue table, where
 * each row pairs a note id string with a venue id. insertVenue writes a place and returns its row
 * id, which can then be passed to linkVenueToNote. getVenueByNoteId follows a note's link back to
 * its venue, and unlinkVenueFromNote removes the link and then the venue. Exceptions raised inside
 * each method's try block are caught and reported as -1, 0 or null instead of being thrown.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.selretra.app.bean.Venue;
import it.selretra.app.model.VenueModel;

public final class VenueDao {
    public static long insertVenue(SQLiteDatabase db, Venue venue) {
        long id = -1;
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", venue.name);
            cv.put("address", venue.address);
            cv.put("types", venue.types);
            cv.put("latitude", venue.latitude);
            cv.put("longitude", venue.longitude);
            cv.put("raw_response", venue.rawResponse);
            cv.put("place_id", venue.placeId);
            cv.put("icon", venue.icon);
            cv.put("phone_number", venue.phoneNumber);
            cv.put("website", venue.website);

            // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint of the table is
            // deleted and this one inserted, and the returned id is that of the inserted row; a
            // failure gives -1.
            id = db.insertWithOnConflict("venue", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // The id is written back onto the caller's Venue even when it is -1.
            venue.id = id;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return id;
    }

    public static long linkVenueToNote(SQLiteDatabase db, long venueId, String noteId) {
        long id = -1;
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("note_id", noteId);
            cv.put("venue_id", venueId);

            // insertOrThrow throws instead of returning -1; the catch below leaves id at -1 and
            // the transaction rolls back.
            id = db.insertOrThrow("note_venue", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return id;
    }

    public static int unlinkVenueFromNote(SQLiteDatabase db, long venueId, String noteId) {
        int id = -1;
        db.beginTransaction();
        try {
            String noteVenueWhere = String.format("%s = ?", "note_id");
            String[] noteVenueSelectionArgs = new String[] { noteId };
            // This removes every link of the note, whatever venueId is, and id holds the number of
            // link rows deleted.
            id = db.delete("note_venue", noteVenueWhere, noteVenueSelectionArgs);

            // The venue row is deleted only if a link was removed, and id then becomes the number
            // of venue rows deleted. For example, one link and one venue give 1, and a note with
            // no link gives 0.
            if (id > 0) {
                String venueWhere = String.format("%s = ?", "venue_id");
                String[] venueSelectionArgs = new String[] { String.valueOf(venueId) };
                id = db.delete("venue", venueWhere, venueSelectionArgs);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception skips setTransactionSuccessful, so the link delete is rolled back as
            // well, and the caller gets -1.
            id = -1;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return id;
    }

    public static Venue getVenueByNoteId(SQLiteDatabase db, String noteId) {
        String where = String.format("%s = ?", "note_id");
        String[] selectionArgs = new String[] { noteId };
        Cursor c = null;
        Venue venue = null;
        try {
            c = db.query("note_venue", null, where, selectionArgs, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Only the first link row is used, and its venue id is read as an int. An id of 0
                // or less skips the lookup and returns null.
                int venueId = c.getInt(c.getColumnIndexOrThrow("venue_id"));
                if (venueId > 0)
                    venue = getVenueById(db, venueId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return venue;
    }

    private static Venue getVenueById(SQLiteDatabase db, int id) {
        // The lookup matches the venue_id column of the venue table against the id taken from
        // note_venue.
        String where = String.format("%s = ?", "venue_id");
        String[] selectionArgs = new String[] { String.valueOf(id) };
        Cursor c = null;
        Venue venue = null;
        try {
            c = db.query("venue", VenueModel.venueProjection, where, selectionArgs, null, null, null);
            if (c != null && c.moveToFirst()) {
                venue = VenueModel.venueFromCursor(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return venue;
    }

    public static int countVenues(SQLiteDatabase db) {
        int count = 0;
        String where = null;
        String[] selectionArgs = null;
        Cursor c = null;
        try {
            c = db.query("venue", VenueModel.venueProjection, where, selectionArgs, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The result counts every row in the venue table, since there is no filter; an
                // empty table or a caught exception gives 0.
                count = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return count;
    }
}
