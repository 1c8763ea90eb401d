/*
 * Checks the database layer under Robolectric in three ways. Running the migration steps in order
 * on an empty in-memory database must produce every table and column listed in SCHEMA. An upgrade
 * from step 20 to 25 must add the tables that later steps introduce. NoteManager must turn a media
 * row into a note whose fields read back by id. setUp installs the test support and opens the
 * app's shared writable database, which only the note test uses; the two schema tests build their
 * own in-memory databases, so the helper's own creation path does not shape what they check.
 */
package it.selretra.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.selretra.app.bean.Note;
import it.selretra.app.bean.SelretraMedia;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.util.DatabaseMigrator;

/** The schema steps (and an upgrade), a note from a media row (a deck with a note: DatabaseControllerTest.decks). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /** Every table and column the data layer reads or writes. */
    private static final String[][] SCHEMA = {
            {"note", "note_id", "path", "title", "note", "ts_created", "ts_updated", "ts_deleted", "bucket_id",
                    "bucket_name", "media_id", "latitude", "longitude", "date_taken", "palette_color", "hide_decks_count"},
            {"deck", "deck_id", "deck_name", "color", "hide_status"},
            {"deck_note", "deck_id", "note_id"},
            {"address", "latitude", "longitude", "full_address", "language", "country", "locality"},
            {"tag", "tag_id", "term", "type", "subtype", "language", "show_status", "occurrences"},
            {"note_tag", "note_id", "tag_id"},
            {"note_tag_generated", "note_id", "type", "language", "ts_generated"},
            {"formated_date_time", "note_id", "_original_ts", "_year", "_month", "_day", "_hour", "_minute",
                    "_week_in_year", "_day_in_year", "_day_of_week"},
            {"calendar_events", "events_id", "allDay", "availability", "calendar_id", "description", "dtend",
                    "dtstart", "duration", "eventEndTimezone", "eventLocation", "eventTimezone",
                    "guestsCanInviteOthers", "guestsCanModify", "guestsCanSeeGuests", "organizer", "rdate", "rrule",
                    "title"},
            {"note_events", "events_id", "note_id"},
            {"exif_data", "note_id", "aperture", "date_time", "exposure_time", "flash_used", "focal_length", "make",
                    "model", "gps_time", "orientation", "width", "height", "ts_created"},
            {"media", "media_id", "path", "latitude", "longitude", "bucket", "date_added", "date_modified",
                    "date_taken", "height", "width", "size", "orientation"},
            {"moment", "_id", "title", "ts_start", "ts_end", "cover", "address", "viewed", "saved", "dismissed",
                    "expired"},
            {"share_event", "app_name", "share_count", "share_photo_count", "last_share_time"},
            {"venue", "venue_id", "place_id", "name", "address", "types", "latitude", "longitude", "raw_response",
                    "icon", "phone_number", "website"},
            {"note_venue", "note_id", "venue_id"},
            {"note_location", "note_id", "language", "formatted_address", "country", "locality", "sublocality",
                    "administrative_area_level_1", "administrative_area_level_2", "neighborhood", "route", "premise",
                    "airport", "natural_feature", "establishment", "postal_code", "point_of_interest", "park"},
    };

    /**
     * The helper's writable database, opened again in setUp before each test; only
     * noteManagerTurnsMediaRowIntoNote reads or writes it.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs first so that SvcTestSupport.app() is ready when the helper is asked for its
        // database on the next line.
        SvcTestSupport.install();
        db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
    }

    @Test
    public void migrationStepsBuildEveryTable() {
        // SQLiteDatabase.create(null) gives an in-memory database with no tables, so only the
        // migrator's steps shape it.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        // Each call runs a single step on the same connection, in ascending order, so a later step
        // sees what the earlier steps created.
        for (int step = 1; step <= 25; step++) {
            DatabaseMigrator.migrate(SvcTestSupport.app(), fresh, step);
        }
        for (String[] table : SCHEMA) {
            List<String> columns = new ArrayList<String>();
            Cursor cursor = fresh.rawQuery("PRAGMA table_info(" + table[0] + ")", null);
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
            cursor.close();
            // subList(1, length) skips element 0, which holds the table name; a failure message
            // names the missing table.column pair.
            for (String column : Arrays.asList(table).subList(1, table.length)) {
                assertTrue(table[0] + "." + column, columns.contains(column));
            }
        }
    }

    @Test
    public void upgradeRunsTheMissingSteps() {
        // Only steps 1 to 20 are applied, which leaves the schema as it stood at version 20.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        for (int step = 1; step <= 20; step++) {
            DatabaseMigrator.migrate(SvcTestSupport.app(), old, step);
        }
        // onUpgrade from 20 to 25 is expected to run the remaining steps on the database it is
        // given; the query below then finds the three tables those steps add.
        DatabaseHelper.getInstance(SvcTestSupport.app()).onUpgrade(old, 20, 25);
        // moment (step 21), formated_date_time (22) and note_location (24) are there now
        assertEquals(3, DatabaseUtils.longForQuery(old, "SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name IN ('moment', 'formated_date_time', 'note_location')", null));
    }

    @Test
    public void noteManagerTurnsMediaRowIntoNote() {
        // A media row as the media scan would give it, with a path, a bucket name and id, a taken
        // time and coordinates.
        SelretraMedia media = new SelretraMedia();
        media.id = 42;
        media.path = "/sdcard/DCIM/Camera/a.jpg";
        media.bucket = "Camera";
        media.bucketId = "7";
        media.date_taken = 1426000000000L;
        media.latitude = 45.46421;
        media.longitude = 9.19;

        // insertNoteFromMedia returns the created note; reading it back by noteId checks what was
        // actually stored rather than the returned object.
        Note created = NoteManager.insertNoteFromMedia(db, media);
        Note note = NoteManager.getNoteById(db, created.noteId);

        assertEquals("/sdcard/DCIM/Camera/a.jpg", note.imagePath);
        assertEquals(1426000000000L, note.dateTaken);
        assertEquals("Camera", note.bucketName);
        assertEquals(42, note.mediaId);
        // Coordinates are stored as integers: 45.46421 times 10000 is 454642.1, and the expected
        // 454642 is that value without its fraction.
        assertEquals(454642, note.latitude);
        // a second import of the same media gives the same note, not a new one
        assertEquals(created.noteId, NoteManager.insertNoteFromMedia(db, media).noteId);
        // There is still only one formated_date_time row after the two imports, so the repeated
        // import adds no second date row either.
        assertEquals(1, SvcTestSupport.count("SELECT count(1) FROM formated_date_time"));
    }
}
