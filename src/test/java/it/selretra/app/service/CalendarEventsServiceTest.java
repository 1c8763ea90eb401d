/*
 * Runs CalendarEventsService against a stub calendar provider and reads the note-event links back
 * from the app database. A note inside an event's time window gets linked, and is then queued for
 * TagSaveService with the calendar_events tag type. Events inserted while the service runs are
 * linked by its observer, except those of holiday calendars. A "delete" broadcast for a note
 * removes its links.
 */
package it.selretra.app.service;

import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.bean.Note;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.CalendarEventQueries;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.stubs.CalendarStubProvider;

/** Notes are linked to the calendar events in their time, then queued for calendar tags. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsServiceTest {

    @Test
    public void linksNotesToEventsAndNewEventsButNotHolidayCalendars() throws Exception {
        // install returns the resolver through which the stub calendars and events are added.
        ContentResolver resolver = SvcTestSupport.install();
        long hour = 3600 * 1000L;
        long taken = System.currentTimeMillis() - 48 * hour;
        final Note atParty = SvcTestSupport.addNote("a.png", taken, 0, 0);
        final Note later = SvcTestSupport.addNote("b.png", taken + 24 * hour, 0, 0);
        long calendar = CalendarStubProvider.addCalendar(resolver, "me@example.com");
        // The party spans one hour either side of atParty's time, so later (24 hours on) falls
        // outside it.
        final long party = CalendarStubProvider.addEvent(resolver, calendar, "Party", taken - hour, taken + hour);
        final SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getReadableDatabase();

        Robolectric.buildService(CalendarEventsService.class, new Intent()).create().startCommand(0, 1);
        SvcTestSupport.waitFor("the party note linked", () -> CalendarEventQueries.hasNoteEvent(db, atParty.noteId, party), 10000);
        assertFalse(CalendarEventQueries.hasNoteEvent(db, later.noteId, party));
        // Searches every TagSaveService start for one carrying the calendar_events type and
        // atParty's id. The null check skips starts that have no id list.
        SvcTestSupport.waitFor("calendar tagging queued", () -> {
            for (Intent intent : SvcTestSupport.started(TagSaveService.class)) {
                List<String> ids = intent.getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY);
                if ("calendar_events".equals(intent.getStringExtra(TagSaveService.INTENT_EXTRA_TAG_TYPE_KEY))
                        && ids != null && ids.contains(atParty.noteId)) return true;
            }
            return false;
        }, 10000);

        // Events added while the service runs: the observer links them, except those of holiday calendars.
        long holidays = CalendarStubProvider.addCalendar(resolver, "it.italian#holiday@group.v.calendar.google.com");
        final long holiday = CalendarStubProvider.addEvent(resolver, holidays, "Festa", taken + 23 * hour, taken + 25 * hour);
        // Runs one waitFor pass on a condition that is already true, which separates the holiday
        // insert from the meeting insert.
        SvcTestSupport.waitFor("the main looper", () -> true, 1000);
        // The meeting runs from taken + 23h to taken + 25h, so it covers later at taken + 24h. The
        // holiday event has the same window, so only its calendar sets them apart.
        final long meeting = CalendarStubProvider.addEvent(resolver, calendar, "Meeting", taken + 23 * hour, taken + 25 * hour);
        SvcTestSupport.waitFor("the later note linked", () -> CalendarEventQueries.hasNoteEvent(db, later.noteId, meeting), 10000);
        assertFalse(CalendarEventQueries.hasNoteEvent(db, later.noteId, holiday));

        // A deleted note loses its links.
        SvcTestSupport.app().sendBroadcast(new DBBroadcastIntent("delete", "Note", later));
        SvcTestSupport.waitFor("the links removed", () -> !CalendarEventQueries.hasNoteEvent(db, later.noteId, meeting), 10000);
    }
}
