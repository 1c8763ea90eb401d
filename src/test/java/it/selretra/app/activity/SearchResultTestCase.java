package it.selretra.app.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import it.selretra.app.R;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.widgets.MultipleDeckPicker;

/**
 * Shared by the search and PhotoLytics result tests: tags and places notes, runs SearchResultService on the
 * intent a screen started it with (stopped after each test), and reads the results grid.
 */
public abstract class SearchResultTestCase {

    private final List<ServiceController<SearchResultService>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<SearchResultService> service : services) {
            service.destroy();
        }
    }

    /** Tags the notes in the device's language; returns the stored tag in a list, as the screens take it. */
    protected static ArrayList<Tag> tag(String term, String type, String subtype, Note... notes) {
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        for (Note note : notes) {
            TagManager.addTagToNote(db, note, term, type, subtype, Locale.getDefault().toString());
        }
        ArrayList<Tag> tags = new ArrayList<Tag>();
        tags.add(DatabaseController.getTag(SvcTestSupport.app(), term, type, subtype, null));
        return tags;
    }

    /** Stores the note's place (country and city) and tags it with both, as TagSaveService does. */
    protected static void locate(Note note, String country, String city) {
        tag(country, "location", "country", note);
        tag(city, "location", "locality", note);
        ContentValues location = new ContentValues();
        location.put("note_id", note.noteId);
        location.put("language", Locale.getDefault().toString());
        location.put("country", country);
        location.put("locality", city);
        AddressManager.insertNoteLocation(DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase(), location);
    }

    /** Runs SearchResultService on the last intent a screen started it with. */
    protected void runSearch() {
        List<Intent> started = SvcTestSupport.started(SearchResultService.class);
        services.add(Robolectric.buildService(SearchResultService.class, started.get(started.size() - 1)).create()
                .startCommand(0, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notes the results grid (gv_photos) of the screen shows, in order. */
    protected static List<Note> shownNotes(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return HomeTestSupport.shownNotes(screen);
    }

    /** Picks a toolbar menu item of a results screen. */
    protected static void menu(Activity screen, int toolbarId, int itemId) {
        ((Toolbar.OnMenuItemClickListener) screen).onMenuItemClick(
                ((Toolbar) screen.findViewById(toolbarId)).getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the sort popup from the toolbar's item_menu. */
    protected static PopupWindow sortMenu(Activity screen, int toolbarId) {
        menu(screen, toolbarId, R.id.item_menu);
        return shadowOf(SvcTestSupport.app()).getLatestPopupWindow();
    }

    /**
     * The select-mode actions of a results screen that shows the two notes: add to decks opens the deck
     * picker, the quick note goes on both selected notes, then delete takes the older one out of the grid.
     */
    protected static void selectAddToDeckNoteAndDelete(final Activity screen, int toolbarId, final Note newer,
            final Note older) throws Exception {
        menu(screen, toolbarId, R.id.item_mutli_select);
        HomeTestSupport.tap(screen, 0, false);
        menu(screen, toolbarId, R.id.item_home_deck);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MultipleDeckPicker);
        HomeTestSupport.tap(screen, 1, false);
        screen.findViewById(R.id.add_quick_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.et_note)).setText("Lunch");
        screen.findViewById(R.id.tv_done).performClick();
        SvcTestSupport.waitFor("the quick note", () -> "Lunch".equals(DatabaseController.getNote(screen, newer.noteId).text)
                && "Lunch".equals(DatabaseController.getNote(screen, older.noteId).text), 10000);

        menu(screen, toolbarId, R.id.item_mutli_select);
        HomeTestSupport.tap(screen, shownNotes(screen).indexOf(older), false);
        menu(screen, toolbarId, R.id.item_home_delete);
        SvcTestSupport.waitFor("the deleted note gone", () -> shownNotes(screen).equals(Arrays.asList(newer)), 10000);
    }
}
