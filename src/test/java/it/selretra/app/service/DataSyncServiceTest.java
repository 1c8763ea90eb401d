/*
 * Drives DataSyncService end to end under Robolectric. Two photos are put into the MediaStore
 * provider and the service is started once; the test then polls the app database until both are
 * notes and calendar linking has been started. A third photo is added while the service is still
 * running, without a new start command, so its note can only come from the service reacting to the
 * provider change. Its media, date and note rows and its place in a TagSaveService intent are then
 * checked.
 */
package it.selretra.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.bean.Note;

/** MediaStore photos become media, note and date rows, then tagging and calendar linking start; a photo taken later becomes a note through the observer. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncServiceTest {

    @Test
    public void importsPhotosThenNewPhotoAndStartsCalendarLinking() throws Exception {
        SvcTestSupport.install();
        // One day in milliseconds; the two seeded photos are dated three and two days back, so
        // c.png, taken now, is the newest.
        long day = 24 * 3600 * 1000L;
        // Only this photo has a location; 0, 0 is how SvcTestSupport marks a photo with none.
        SvcTestSupport.addPhoto("a.png", System.currentTimeMillis() - 3 * day, "Camera", 41.9, 12.5);
        SvcTestSupport.addPhoto("b.png", System.currentTimeMillis() - 2 * day, "Camera", 0, 0);

        // The intent carries no extras; the import finishes after startCommand returns, which is
        // why every check below polls.
        Robolectric.buildService(DataSyncService.class, new Intent()).create().startCommand(0, 1);
        SvcTestSupport.waitFor("two notes", () -> SvcTestSupport.notes().size() == 2, 10000);
        SvcTestSupport.waitFor("calendar linking started", () -> !SvcTestSupport.started(CalendarEventsService.class).isEmpty(), 10000);
        // enqueueTagging's scan of all notes (the new database's own scan has no extras)
        assertTrue(SvcTestSupport.started(TagSaveService.class).stream().anyMatch(intent -> intent.hasExtra(
                TagSaveService.INTENT_EXTRA_NOTE_ID_KEY) && intent.getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY) == null));

        // The returned _id is the only link used to find this photo's note, so the list order of
        // notes does not matter.
        long newId = SvcTestSupport.addPhoto("c.png", System.currentTimeMillis(), "Camera", 0, 0);
        SvcTestSupport.waitFor("the new photo's note", () -> SvcTestSupport.notes().size() == 3, 10000);
        List<Note> notes = SvcTestSupport.notes();
        Note added = null;
        for (Note note : notes) {
            if (note.mediaId == newId) added = note;
        }
        assertTrue(added != null && added.imagePath.endsWith("c.png"));
        // Each of the three photos must give exactly one media row and one date row.
        assertEquals(3, SvcTestSupport.count("select count(*) from media"));
        assertEquals(3, SvcTestSupport.count("select count(*) from formated_date_time"));
        boolean tagged = false;
        for (Intent intent : SvcTestSupport.started(TagSaveService.class)) {
            List<String> ids = intent.getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY);
            // `|=` keeps the result true once any queued intent lists the new note's id.
            tagged |= ids != null && ids.contains(added.noteId);
        }
        assertTrue("the new note is queued for tagging", tagged);
    }
}
