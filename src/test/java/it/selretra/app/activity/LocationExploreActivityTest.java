/*
 * Drives the place search screen through Robolectric. Each test opens LocationExploreActivity with
 * an intent, types a query into its search field and waits for the result list to reach an
 * expected size, then taps a row and reads the Venue it returns. The helpers must run in the order
 * open, type, pick, because type and pick use the activity and list that open stores in the
 * fields. One test starts the screen from a note's detail page and feeds the result back, so that
 * the venue, coordinates, address, holiday tag and location tagging request can be checked on the
 * note. The other two check empty results and a place with no phone or address.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.GregorianCalendar;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Venue;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.service.TagSaveService;

@RunWith(RobolectricTestRunner.class)
public class LocationExploreActivityTest {

    /**
     * Set by open and read by type and pick. JUnit makes a new test instance for each test, so
     * every test works on the screen it opened itself.
     */
    private LocationExploreActivity activity;
    private ListView results;

    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(LocationExploreActivity.class, intent).setup().get();
        results = (ListView) activity.findViewById(R.id.lv_venue_search_result);
        // Typing needs the search field, and the activity has not created it yet when setup
        // returns; without this wait, type would dereference null.
        SvcTestSupport.waitFor("the search field", () -> activity.searchAutoComplete != null, 5000);
    }

    private void type(String text, int expectedCount) throws Exception {
        activity.searchAutoComplete.setText(text);
        // The list fills later than setText returns, so the exact count is awaited rather than
        // asserted. An expected count of 0 passes once the list has been emptied.
        SvcTestSupport.waitFor(expectedCount + " suggestions", () -> results.getAdapter().getCount() == expectedCount, 5000);
    }

    private Venue pick(int position) throws Exception {
        results.performItemClick(null, position, position);
        // Picking a row finishes the activity once the place is chosen, so waiting for finishing
        // means the result code and intent are already set.
        SvcTestSupport.waitFor("the picked place", () -> activity.isFinishing(), 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen place comes back as a serialized Venue under the "venue" extra.
        return (Venue) shadowOf(activity).getResultIntent().getSerializableExtra("venue");
    }

    @Test
    public void placePickedFromTheDetailPageIsSavedOnTheNote() throws Exception {
        HomeTestSupport.photos();
        // The timestamp is picked so that placing the note yields the "Christmas Day" holiday tag
        // asserted further down.
        final Note note = SvcTestSupport.addNote("b.png", new GregorianCalendar(2015, 11, 25, 12, 0).getTimeInMillis(), 0, 0);
        ActivityController<MainActivity> main = HomeTestSupport.launch(1);
        HomeTestSupport.tap(main.get(), 0, false);
        final ActivityController<DetailLayoutActivity> detail = Robolectric.buildActivity(DetailLayoutActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // Robolectric hands broadcasts to receivers whatever their category filter: the home
        // screen's "Deck" receiver would take the note's "modify" for a deck's
        Field deckReceiver = MainActivity.class.getDeclaredField("titleChangeReceiver");
        deckReceiver.setAccessible(true);
        // The field is private, hence the reflection. Removing it here, before the detail page
        // broadcasts anything, is what keeps the home screen from acting on the note's change.
        main.get().unregisterReceiver((BroadcastReceiver) deckReceiver.get(main.get()));

        detail.get().findViewById(R.id.tv_location).performClick();
        // The same request intent is kept so that receiveResult below can match it to the detail
        // page's pending request.
        Intent request = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        open(request);
        type("colos", 1);
        // The first suggestion for "colos" carries its place types joined by '|'.
        assertEquals("museum|point_of_interest", pick(0).types);
        // Handing the result back to the detail page is what stores the venue on the note; the
        // database reads below depend on it.
        shadowOf(detail.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());

        Venue saved = DatabaseController.getVenue(SvcTestSupport.app(), note.noteId);
        assertEquals("Colosseum", saved.name);
        Note placed = DatabaseController.getNote(SvcTestSupport.app(), note.noteId);
        assertEquals(418902, placed.latitude);
        assertEquals(124922, placed.longitude);
        assertEquals("Piazza del Colosseo, 1, 00184 Roma RM, Italy", placed.address);
        assertEquals(Collections.singletonList("Christmas Day"), SvcTestSupport.tagTerms(note.noteId, "holiday"));
        HomeTestSupport.waitFor("the address on the location card", () -> {
            // the card is filled once the page is scrolled towards it
            detail.get().findViewById(R.id.sv_content).scrollTo(0, 1000);
            return ((TextView) detail.get().findViewById(R.id.vtv_address)).getText().toString().startsWith("Piazza del Colosseo");
        });

        // and the note is queued for its location tags
        boolean tagging = false;
        // Any TagSaveService start counts if it asks for the location tag type and lists this
        // note's id. The |= keeps a match from being overwritten by a later, unrelated start.
        for (Intent started : SvcTestSupport.started(TagSaveService.class)) {
            tagging |= "location".equals(started.getStringExtra(TagSaveService.INTENT_EXTRA_TAG_TYPE_KEY))
                    && started.getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY).contains(note.noteId);
        }
        assertTrue(tagging);
    }

    @Test
    public void queryMatchingNothingOrEmptyClearsTheListAndSaysSo() throws Exception {
        // An empty intent opens the screen on its own, with no note to place.
        open(new Intent());
        type("colos", 1);
        // A query that matches nothing must empty the list, and the prompt message then becomes
        // visible.
        type("zzzz", 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vtv_prompt_msg).getVisibility());
        type("colos", 1);
        // Clearing the field after a match must also empty the list.
        type("", 0);
    }

    @Test
    public void placeWithoutPhoneOrAddressIsReturned() throws Exception {
        open(new Intent());
        // This place has no phone number or address, so picking it checks that the pick still
        // succeeds and leaves both fields null.
        type("golden gate", 1);
        Venue venue = pick(0);
        assertEquals("Golden Gate Bridge", venue.name);
        assertNull(venue.phoneNumber);
        assertNull(venue.address);
    }
}
