package it.selretra.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import it.selretra.app.bean.Note;
import it.selretra.app.util.Prefs;

/** J16: a note gets date and location (geocoder) tags; the "PhotoLytics ready" notification comes once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SvcTestSupport.DeviceGeocoder.class)
public class TagSaveServiceTest {

    @Test
    public void tagsDateAndPlaceThenNotifiesOnce() throws Exception {
        SvcTestSupport.install();
        Address rome = new Address(Locale.US);
        rome.setCountryName("Italy");
        rome.setCountryCode("IT");
        rome.setAdminArea("Lazio");
        rome.setLocality("Rome");
        rome.setAddressLine(0, "Piazza Navona, 00186 Rome, Italy");
        SvcTestSupport.DeviceGeocoder.addresses.clear();
        SvcTestSupport.DeviceGeocoder.addresses.add(rome);
        Calendar taken = Calendar.getInstance();
        taken.set(2019, Calendar.MAY, 4, 10, 30);
        final Note note = SvcTestSupport.addNote("a.png", taken.getTimeInMillis(), 41.8989, 12.4731);
        Prefs.saveBoolean(SvcTestSupport.app(), "check_photolytics_status", true);

        ArrayList<String> ids = new ArrayList<String>();
        ids.add(note.noteId);
        // Through onStartCommand, which puts the intent on the service's own queue.
        final ServiceController<TagSaveService> controller = Robolectric.buildService(TagSaveService.class,
                new Intent(SvcTestSupport.app(), TagSaveService.class).putExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY, ids));
        controller.create().startCommand(0, 1);
        SvcTestSupport.waitFor("the tagging run", () -> shadowOf(controller.get()).isStoppedBySelf(), 20000);
        assertTrue(SvcTestSupport.tagTerms(note.noteId, "location").contains("Rome"));
        assertTrue(SvcTestSupport.tagTerms(note.noteId, "location").contains("Italy"));
        assertTrue(SvcTestSupport.tagTerms(note.noteId, "date_taken").contains("2019"));

        controller.destroy();
        NotificationManager manager = (NotificationManager) SvcTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("photolytics_indicator", shadowOf(shadowOf(manager).getNotification(291).contentIntent)
                .getSavedIntent().getAction());
        Robolectric.buildIntentService(TagSaveService.class).create().destroy();
        assertEquals(1, shadowOf(manager).size());
    }
}
