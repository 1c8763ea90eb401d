/*
 * Checks that upgrading a database from version 20 starts MigrationService, and that handling that
 * service's intent rebuilds data derived from the notes. The current database gets two notes and
 * loses its date rows, and one note gets country and locality tags. A separate in-memory database
 * is brought through migration steps 1 to 20 so that onUpgrade(20, 25) has an old database to act
 * on. The intent it starts is then handled, and the test expects one date row per note and one
 * note_location row built from the tags.
 */
package it.selretra.app.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.bean.Note;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.util.DatabaseMigrator;

/** DatabaseHelper's upgrade from before 22 has MigrationService back-fill both the date rows (22) and the note locations (24). */
@RunWith(RobolectricTestRunner.class)
public class MigrationServiceTest {

    @Test
    public void upgradeFrom20RunsThe22And24BackFills() throws Exception {
        SvcTestSupport.install();
        Note placed = SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 86400000L, 41.9, 12.5);
        SvcTestSupport.addNote("b.png", System.currentTimeMillis(), 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        // The later count of 2 can only come from the back-fill, since this leaves the table
        // empty.
        db.delete("formated_date_time", null, null);
        TagManager.addTagToNote(db, placed, "Italy", "location", "country", "en_US");
        TagManager.addTagToNote(db, placed, "Rome", "location", "locality", "en_US");

        // The intent an upgrade of a version 20 database starts.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        for (int step = 1; step <= 20; step++) {
            DatabaseMigrator.migrate(SvcTestSupport.app(), old, step);
        }
        // `started(...).get(0)` relies on this call being the first in the test to start
        // MigrationService.
        DatabaseHelper.getInstance(SvcTestSupport.app()).onUpgrade(old, 20, 25);
        Intent migration = SvcTestSupport.started(MigrationService.class).get(0);

        Robolectric.buildIntentService(MigrationService.class, migration).create().handleIntent();
        // The location row appears after handleIntent returns, so it is polled for up to 10
        // seconds.
        SvcTestSupport.waitFor("the note location", () -> SvcTestSupport.count("select count(*) from note_location") == 1, 10000);
        assertEquals(2, SvcTestSupport.count("select count(*) from formated_date_time"));
        assertEquals(1, SvcTestSupport.count("select count(*) from note_location where note_id = ? and country = ?"
                + " and locality = ?", placed.noteId, "Italy", "Rome"));
    }
}
