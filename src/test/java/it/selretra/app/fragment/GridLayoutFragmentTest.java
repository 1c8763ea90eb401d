/*
 * Exercises the home grid in MainActivity. After photos are seeded and the activity launched, the
 * tests tap cells, turn on multi-select from the menu, and act on the selection through the deck
 * picker, the quick note panel or delete. Results are checked in DatabaseController and in the
 * notes the grid shows, mostly behind waitFor, since filing and deleting finish asynchronously.
 * Each test ends by pausing, stopping and destroying the activity. pickDeck works on whichever
 * dialog was shown last, so it is called right after the picker opens.
 */
package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.selretra.app.R;
import it.selretra.app.activity.DetailLayoutActivity;
import it.selretra.app.activity.HomeTestSupport;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.SvcTestSupport;

/** Tap and select on the home grid, then add to a deck or put a quick note on the selection. */
@RunWith(RobolectricTestRunner.class)
public class GridLayoutFragmentTest {

    @Test
    public void tapOpensTheNotesDetail() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(2);
        // Outside multi-select, a tap on cell 1 starts DetailLayoutActivity with position 1 and
        // data_source 0.
        HomeTestSupport.tap(main.get(), 1, false);

        Intent detail = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DetailLayoutActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("position", -1));
        assertEquals(0, detail.getIntExtra("data_source", -1));
        main.pause().stop().destroy();
    }

    @Test
    public void selectedPhotosAddedToADeckShowInThatDeck() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera", "c.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(3);
        final MainActivity home = main.get();
        // Trip is created empty, with no notes in it.
        Deck trip = HomeTestSupport.fileInNewDeck(home, "Trip");
        // The shown notes are kept in order so that cells 0 and 2 can be matched against the deck
        // later.
        List<Note> shown = HomeTestSupport.shownNotes(home);

        // Multi-select is switched on from the menu first; the two taps then select cells 0 and 2.
        HomeTestSupport.menu(home, R.id.item_mutli_select);
        HomeTestSupport.tap(home, 0, false);
        HomeTestSupport.tap(home, 2, false);
        HomeTestSupport.menu(home, R.id.item_home_deck);
        // Idling lets the deck picker show before pickDeck reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        pickDeck("Trip", false);
        final String firstId = shown.get(0).noteId;
        final String tripId = trip.deckId;
        // Filing finishes off the main path, so the wait ends once the first selected note lists
        // Trip among its decks.
        HomeTestSupport.waitFor("the photos filed", () -> {
            List<String> ids = DatabaseController.getDeckIds(home, firstId);
            return ids != null && ids.contains(tripId);
        });

        HomeTestSupport.openDeck(home, "Trip");
        // Opening Trip must show exactly the two selected notes and nothing else.
        HomeTestSupport.waitFor("the deck's photos", () -> HomeTestSupport.shownNotes(home).size() == 2);
        List<Note> inDeck = HomeTestSupport.shownNotes(home);
        assertTrue(inDeck.contains(shown.get(0)) && inDeck.contains(shown.get(2)));
        main.pause().stop().destroy();
    }

    @Test
    public void quickNoteTextAndDecksAreSavedOnTheSelectedNotes() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(2);
        final MainActivity home = main.get();
        final List<Note> shown = HomeTestSupport.shownNotes(home);

        HomeTestSupport.menu(home, R.id.item_mutli_select);
        HomeTestSupport.tap(home, 1, false);
        // The quick note panel opens for the single selected note, cell 1.
        home.findViewById(R.id.add_quick_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) home.findViewById(R.id.et_note)).setText("Lunch by the sea");
        // Trip is created after the panel has opened, and the panel's deck picker is expected to
        // list it.
        final Deck trip = HomeTestSupport.fileInNewDeck(home, "Trip");
        home.findViewById(R.id.ib_deck).performClick();
        pickDeck("Trip", false);
        // Done saves the text and the deck on the selected note and ends the selection.
        home.findViewById(R.id.tv_done).performClick();

        HomeTestSupport.waitFor("the note's text and deck", () -> {
            Note note = DatabaseController.getNote(SvcTestSupport.app(), shown.get(1).noteId);
            List<String> decks = DatabaseController.getDeckIds(home, shown.get(1).noteId);
            return note != null && "Lunch by the sea".equals(note.text) && decks != null && decks.contains(trip.deckId);
        });
        // The unselected note keeps no text, and the selection count returns to 0 after Done.
        assertEquals(null, DatabaseController.getNote(SvcTestSupport.app(), shown.get(0).noteId).text);
        assertEquals(0, ((GridLayoutFragment) home.getSupportFragmentManager().findFragmentById(R.id.main)).getSelectedCount());
        main.pause().stop().destroy();
    }

    @Test
    public void deletedPhotosLeaveTheGrid() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera", "c.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(3);
        final MainActivity home = main.get();
        final Note deleted = HomeTestSupport.shownNotes(home).get(1);

        HomeTestSupport.menu(home, R.id.item_mutli_select);
        HomeTestSupport.tap(home, 1, false);
        HomeTestSupport.menu(home, R.id.item_home_delete);
        HomeTestSupport.waitFor("the photo gone", () -> HomeTestSupport.shownNotes(home).size() == 2);
        assertTrue(!HomeTestSupport.shownNotes(home).contains(deleted));
        // getNote returns null for the deleted note, so it is gone from the database and not only
        // from the grid.
        assertEquals(null, DatabaseController.getNote(SvcTestSupport.app(), deleted.noteId));
        main.pause().stop().destroy();
    }

    @Test
    public void aPhotoArrivingDuringASelectionLeavesItOnThePickedPhoto() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(2);
        final MainActivity home = main.get();
        final Note picked = HomeTestSupport.shownNotes(home).get(0);

        HomeTestSupport.menu(home, R.id.item_mutli_select);
        HomeTestSupport.tap(home, 0, false);
        // A new photo with the current time arrives while cell 0 is selected. It takes position 0
        // in the grid and pushes the picked note down, as the next assertion checks.
        SvcTestSupport.addPhoto("c.png", System.currentTimeMillis(), "Camera", 0, 0);
        HomeTestSupport.waitFor("the new photo in the grid", () -> HomeTestSupport.shownNotes(home).size() == 3);
        assertTrue(!picked.equals(HomeTestSupport.shownNotes(home).get(0)));
        // Delete must remove the picked note, not whatever now sits at position 0; two notes
        // remain in all.
        HomeTestSupport.menu(home, R.id.item_home_delete);
        HomeTestSupport.waitFor("the picked photo gone", () -> HomeTestSupport.shownNotes(home).size() == 2);
        assertTrue(!HomeTestSupport.shownNotes(home).contains(picked));
        assertEquals(2, DatabaseController.getAllNotes(SvcTestSupport.app()).size());
        main.pause().stop().destroy();
    }

    @Test
    public void inADeckThePickerAlsoTakesThePhotosOut() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(2);
        final MainActivity home = main.get();
        final List<Note> shown = HomeTestSupport.shownNotes(home);
        // Both notes go into Trip, while Home is created empty to receive the moved note.
        HomeTestSupport.fileInNewDeck(home, "Trip", shown.get(0), shown.get(1));
        final Deck other = HomeTestSupport.fileInNewDeck(home, "Home");
        HomeTestSupport.openDeck(home, "Trip");
        HomeTestSupport.waitFor("the deck", () -> HomeTestSupport.shownNotes(home).size() == 2);
        final Note moved = HomeTestSupport.shownNotes(home).get(0);

        HomeTestSupport.menu(home, R.id.item_mutli_select);
        HomeTestSupport.tap(home, 0, false);
        HomeTestSupport.menu(home, R.id.item_home_deck);
        shadowOf(Looper.getMainLooper()).idle();
        // pickDeck ticks Home and also checks remove-from-current-deck, so the note ends up only
        // in Home.
        pickDeck("Home", true);
        HomeTestSupport.waitFor("the photo moved", () -> {
            List<String> ids = DatabaseController.getDeckIds(home, moved.noteId);
            return ids != null && ids.size() == 1 && ids.contains(other.deckId);
        });
        HomeTestSupport.openDeck(home, "Trip");
        HomeTestSupport.waitFor("the deck without it", () -> HomeTestSupport.shownNotes(home).size() == 1);
        main.pause().stop().destroy();
    }

    /** In the open MultipleDeckPicker: ticks the deck, optionally "remove from the current deck", then Done. */
    private static void pickDeck(String name, boolean removeFromCurrent) {
        // The latest dialog is taken to be the open picker.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ListView decks = (ListView) picker.findViewById(R.id.lv_decks);
        // Each row view is built from the adapter and clicked when its label equals the name,
        // which ticks that deck. Rows without a tv_deck_name are skipped.
        for (int i = 0; i < decks.getAdapter().getCount(); i++) {
            View row = decks.getAdapter().getView(i, null, decks);
            TextView label = (TextView) row.findViewById(R.id.tv_deck_name);
            if (label != null && name.contentEquals(label.getText())) {
                row.performClick();
            }
        }
        if (removeFromCurrent) {
            ((android.widget.CheckBox) picker.findViewById(R.id.cb_remove_current_deck)).setChecked(true);
        }
        // Done applies the ticked decks and, when the box is checked, also takes the notes out of
        // the open deck.
        picker.findViewById(R.id.tv_done).performClick();
    }
}
