/*
 * Exercises the home screen as HomeTestSupport launches it over imported photos. It covers the
 * grid order and the sort popup, the column count kept in preferences across launches, the album
 * and unfiled-only filters, and the chain of back presses from select mode out of the app. Filters
 * and sorts reload the grid later than the click, so the tests wait on shownNotes instead of
 * asserting at once. Each test tears its activity down at the end. The two names helpers reduce
 * literal file names and notes to the same list of strings, so expected and shown orders compare
 * directly.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.selretra.app.R;
import it.selretra.app.bean.Bucket;
import it.selretra.app.bean.Note;
import it.selretra.app.enums.DeckColor;
import it.selretra.app.fragment.GridLayoutFragment;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.util.PreferenceUtil;

/** The home grid as LaunchActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void importedPhotosShowInTheGridNewestFirstThenOldestFirst() throws Exception {
        // Photos are given as file name and album pairs: two in Camera and one in Screens.
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera", "c.png", "Screens");
        ActivityController<MainActivity> main = HomeTestSupport.launch(3);

        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.main) instanceof GridLayoutFragment);
        // With the default order the last photo added, c.png, comes first.
        assertEquals(names("c.png", "b.png", "a.png"), names(HomeTestSupport.shownNotes(main.get())));

        final MainActivity home = main.get();
        HomeTestSupport.menu(home, R.id.item_menu);
        // The sort options live in a popup opened by the menu item, reached here through the
        // application's latest popup window.
        shadowOf(SvcTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(R.id.rb_sort_by_oldest).performClick();
        // The reorder happens after the click returns, so the test waits until the shown names
        // match.
        HomeTestSupport.waitFor("oldest first", () -> names("a.png", "b.png", "c.png").equals(names(HomeTestSupport.shownNotes(home))));
        main.pause().stop().destroy();
    }

    @Test
    public void gridColumnsAreKeptInUserPrefLayout() throws Exception {
        HomeTestSupport.photos("a.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(1);
        main.get().findViewById(R.id.rb_grid7).performClick();
        // Idling the main looper runs the posted work from the click before the preference and
        // column count are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The seven-column choice is stored as layout value 2 under user_pref_layout.
        assertEquals(2, PreferenceUtil.getIntPref(main.get(), "user_pref_layout"));
        assertEquals(7, ((GridView) main.get().findViewById(R.id.gv_photos)).getNumColumns());
        main.pause().stop().destroy();

        // A fresh launch must read the saved preference back to restore seven columns.
        ActivityController<MainActivity> again = HomeTestSupport.launch(1);
        assertEquals(7, ((GridView) again.get().findViewById(R.id.gv_photos)).getNumColumns());
        again.pause().stop().destroy();
    }

    @Test
    public void albumFilterAndUnfiledOnlyNarrowTheGrid() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera", "c.png", "Screens");
        final ActivityController<MainActivity> main = HomeTestSupport.launch(3);
        final MainActivity home = main.get();

        home.findViewById(R.id.layout_drop_down_menu).performClick();
        ListView albums = (ListView) home.findViewById(R.id.lv_drop_down_menu);
        // The drop-down list mixes Bucket rows with other items, so rows are matched by type and
        // album name, and the matching row's view is built from the adapter and clicked.
        for (int i = 0; i < albums.getAdapter().getCount(); i++) {
            Object item = albums.getAdapter().getItem(i);
            if (item instanceof Bucket && "Screens".equals(((Bucket) item).name)) {
                albums.getAdapter().getView(i, null, albums).performClick();
            }
        }
        HomeTestSupport.waitFor("the Screens album", () -> HomeTestSupport.shownNotes(home).size() == 1);
        assertEquals(names("c.png"), names(HomeTestSupport.shownNotes(home)));

        // back to all photos, then one photo goes into a deck and "unfiled only" leaves it out
        home.findViewById(R.id.layout_drop_down_menu).performClick();
        // Row 0 of the album list is the all-photos entry.
        albums.getAdapter().getView(0, null, albums).performClick();
        HomeTestSupport.waitFor("all photos", () -> HomeTestSupport.shownNotes(home).size() == 3);
        // The first shown note, c.png as the newest, goes into a new deck named Trip.
        HomeTestSupport.fileInNewDeck(home, "Trip", HomeTestSupport.shownNotes(home).get(0));
        HomeTestSupport.menu(home, R.id.item_menu);
        PopupWindow sort = shadowOf(SvcTestSupport.app()).getLatestPopupWindow();
        ((CheckBox) sort.getContentView().findViewById(R.id.cb_unfiled_photos)).performClick();
        HomeTestSupport.waitFor("the unfiled photos", () -> HomeTestSupport.shownNotes(home).size() == 2);
        assertEquals(names("b.png", "a.png"), names(HomeTestSupport.shownNotes(home)));
        main.pause().stop().destroy();
    }

    @Test
    public void backLeavesSelectModeThenTheDeckThenAsksTwice() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera");
        ActivityController<MainActivity> main = HomeTestSupport.launch(2);
        final MainActivity home = main.get();
        // Filing the first note creates the Trip deck so that it can be opened.
        HomeTestSupport.fileInNewDeck(home, "Trip", HomeTestSupport.shownNotes(home).get(0));
        HomeTestSupport.openDeck(home, "Trip");
        HomeTestSupport.waitFor("the deck", () -> HomeTestSupport.shownNotes(home).size() == 1);
        View header = (View) home.findViewById(R.id.tv_deck_header_name).getParent();
        assertEquals("Trip", ((TextView) header.findViewById(R.id.tv_deck_header_name)).getText().toString());
        // The deck header takes its background from the deck's colour, which is red for the deck
        // created here.
        assertEquals(home.getResources().getColor(DeckColor.getColorRes(DeckColor.RED)),
                ((ColorDrawable) header.getBackground()).getColor());
        HomeTestSupport.menu(home, R.id.item_mutli_select);
        HomeTestSupport.tap(home, 0, false);
        assertEquals(1, ((GridLayoutFragment) home.getSupportFragmentManager().findFragmentById(R.id.main)).getSelectedCount());

        // The first back press only clears the selection; the deck stays open with its single
        // note.
        home.onBackPressed();
        assertEquals(0, ((GridLayoutFragment) home.getSupportFragmentManager().findFragmentById(R.id.main)).getSelectedCount());
        assertEquals(1, HomeTestSupport.shownNotes(home).size());
        // The second back press leaves the deck and reloads all photos.
        home.onBackPressed();
        HomeTestSupport.waitFor("all photos again", () -> HomeTestSupport.shownNotes(home).size() == 2);
        // At the top level, one back press does not finish the activity; a second one does.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
        main.pause().stop().destroy();
    }

    /**
     * Builds the expected list from literal file names.
     */
    static List<String> names(String... names) {
        List<String> list = new ArrayList<String>();
        for (String name : names) list.add(name);
        return list;
    }

    static List<String> names(List<Note> notes) {
        List<String> list = new ArrayList<String>();
        // Keeps the part after the last slash. A path with no slash gives lastIndexOf -1, so the
        // whole path is kept.
        for (Note note : notes) list.add(note.imagePath.substring(note.imagePath.lastIndexOf('/') + 1));
        return list;
    }
}
