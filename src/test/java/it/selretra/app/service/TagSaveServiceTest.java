/*
 * Runs TagSaveService on notes made through SvcTestSupport, with Geocoder replaced by
 * SvcTestSupport.DeviceGeocoder so reverse look-ups return whatever addresses the test loads. The
 * first test starts the service with one note id, then delivers a second intent that adds a camera
 * term, waits for that term, and checks the location, date, holiday and deck tags. It then expects
 * notification 291 after destroy, and none from a second service's destroy. The second test feeds
 * two notes in turn with different geocoder answers, so the second note's country is met only
 * after the first run.
 */
package it.selretra.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.NoteManager;
import it.selretra.app.util.Prefs;

/** A note gets date, location (geocoder), holiday, deck and selfie tags; the "PhotoLytics ready" notification comes once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SvcTestSupport.DeviceGeocoder.class)
public class TagSaveServiceTest {

    @Test
    public void tagsTheNoteThenNotifiesOnce() throws Exception {
        SvcTestSupport.install();
        // getFromLocation returns a sublist of the shared list, so after the clear below Rome is
        // the answer for any coordinates.
        Address rome = new Address(Locale.US);
        rome.setCountryName("Italy");
        rome.setCountryCode("IT");
        rome.setAdminArea("Lazio");
        rome.setLocality("Rome");
        rome.setAddressLine(0, "Piazza Navona, 00186 Rome, Italy");
        // The address list is static and outlives each test, so it is emptied before loading.
        SvcTestSupport.DeviceGeocoder.addresses.clear();
        SvcTestSupport.DeviceGeocoder.addresses.add(rome);
        Calendar taken = Calendar.getInstance();
        // 25 December 2019 at 10:30 local time; the seconds left from the current time do not
        // change the day. It should give the year term 2019 and the holiday Christmas Day.
        taken.set(2019, Calendar.DECEMBER, 25, 10, 30);
        final Note note = SvcTestSupport.addNote("a.png", taken.getTimeInMillis(), 41.8989, 12.4731);
        Deck trips = new Deck();
        trips.deckName = "Trips";
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        // Putting the note into the deck named Trips is what the user_input check below expects to
        // see.
        NoteManager.assignNoteToDeck(db, note, DeckDao.insertDeck(db, trips));
        // The notification check at the end of this test runs with this preference set to true.
        Prefs.saveBoolean(SvcTestSupport.app(), "check_photolytics_status", true);

        ArrayList<String> ids = new ArrayList<String>();
        ids.add(note.noteId);
        // Through onStartCommand, which puts the intent on the service's own queue: all tag types, then the selfie term.
        final ServiceController<TagSaveService> controller = Robolectric.buildService(TagSaveService.class,
                new Intent(SvcTestSupport.app(), TagSaveService.class).putExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY, ids));
        controller.create().startCommand(0, 1);
        // Robolectric only records this start; the recorded intent is read back and delivered to
        // the same controller as start id 2.
        TagSaveService.enqueueTagTerm(SvcTestSupport.app(), ids, "exif", "camera", "Selfie");
        List<Intent> queued = SvcTestSupport.started(TagSaveService.class);
        controller.withIntent(queued.get(queued.size() - 1)).startCommand(0, 2);
        // The selfie term was queued after the full tagging intent, so once it is stored the
        // checks below expect the first intent's tags too; up to 20 seconds are allowed.
        SvcTestSupport.waitFor("the selfie tag", () -> SvcTestSupport.tagTerms(note.noteId, "exif").contains("Selfie"), 20000);
        assertTrue(SvcTestSupport.tagTerms(note.noteId, "location").contains("Rome"));
        assertTrue(SvcTestSupport.tagTerms(note.noteId, "location").contains("Italy"));
        assertTrue(SvcTestSupport.tagTerms(note.noteId, "date_taken").contains("2019"));
        // A singleton list means exactly one holiday tag, not just one among several.
        assertEquals(Collections.singletonList("Christmas Day"), SvcTestSupport.tagTerms(note.noteId, "holiday"));
        assertTrue(SvcTestSupport.tagTerms(note.noteId, "user_input").contains("Trips"));

        // Once the queue is done: the notification, once only.
        controller.destroy();
        // notified() returns the intent saved in the notification's tap intent; its action
        // identifies the ready indicator.
        assertEquals("photolytics_indicator", SvcTestSupport.notified(291).getAction());
        NotificationManager manager = (NotificationManager) SvcTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // After clearing every notification, destroying a fresh service must not post 291 again,
        // so the count stays 0.
        manager.cancelAll();
        Robolectric.buildIntentService(TagSaveService.class).create().destroy();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aNoteFromACountryNotSeenBeforeGetsItsHolidays() throws Exception {
        SvcTestSupport.install();
        Calendar boxingDay = Calendar.getInstance();
        boxingDay.set(2024, Calendar.DECEMBER, 26, 10, 30);
        final Note rome = SvcTestSupport.addNote("a.png", boxingDay.getTimeInMillis(), 41.8989, 12.4731);
        final Note london = SvcTestSupport.addNote("b.png", boxingDay.getTimeInMillis(), 51.5007, -0.1246);
        // install() cleared TagSaveService.holidayCache, and one controller takes both intents, so
        // the second run sees a service that has already handled the Italian note.
        ServiceController<TagSaveService> controller = Robolectric.buildService(TagSaveService.class).create();

        // One photo from Italy is tagged first, then one from the United Kingdom.
        SvcTestSupport.DeviceGeocoder.addresses.clear();
        SvcTestSupport.DeviceGeocoder.addresses.add(country("Italy", "IT"));
        controller.withIntent(tagAll(rome)).startCommand(0, 1);
        SvcTestSupport.waitFor("the note in Italy", () -> SvcTestSupport.tagTerms(rome.noteId, "location").contains("Italy"), 20000);
        // Replacing the only entry makes every later look-up answer the United Kingdom.
        SvcTestSupport.DeviceGeocoder.addresses.set(0, country("United Kingdom", "GB"));
        controller.withIntent(tagAll(london)).startCommand(0, 2);
        // 26 December 2024 should give Boxing Day to the London note only if the new country's
        // holidays are loaded.
        SvcTestSupport.waitFor("Boxing Day", () -> SvcTestSupport.tagTerms(london.noteId, "holiday").contains("Boxing Day"), 20000);
    }

    /**
     * Only the country name and code are set, so these notes get no locality or admin-area terms
     * from the geocoder.
     */
    private static Address country(String name, String code) {
        Address address = new Address(Locale.US);
        address.setCountryName(name);
        address.setCountryCode(code);
        return address;
    }

    /**
     * A fresh ArrayList, since putStringArrayListExtra takes an ArrayList and
     * Collections.singletonList is not one.
     */
    private static Intent tagAll(Note note) {
        return new Intent(SvcTestSupport.app(), TagSaveService.class).putStringArrayListExtra(
                TagSaveService.INTENT_EXTRA_NOTE_ID_KEY, new ArrayList<String>(Collections.singletonList(note.noteId)));
    }
}
