/*
 * Exercises the Explore screen's suggestions tab on moments saved straight into the database.
 * setUp seeds four photos in one moment and three in another, sets the album preference, and opens
 * MainActivity. It checks the drawer indicator and follows Explore into ExplorePhotosActivity. It
 * waits until the list holds the one qualifying moment and keeps that activity and list for the
 * tests. The tests use the row, dismiss and undo helpers, which build row 0 from the adapter, open
 * its popup menu, and press the snackbar action while idling the main looper around each step.
 */
package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.selretra.app.R;
import it.selretra.app.activity.ExplorePhotosActivity;
import it.selretra.app.activity.HomeTestSupport;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.activity.SearchActivity;
import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.util.DateFormatUtil;

/** Suggestions tab (reached from the drawer's indicator and the new-moment notification): moments of 4 or more
 * photos; a tap shows their photos; dismiss with undo; save as a deck with undo; the tab switch and the search item. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionFragmentTest {

    /**
     * The base time for the suggested moment. The expected title after undo is this instant
     * formatted as yyyy-MM-dd.
     */
    private static final long START = 1431000000000L;
    /**
     * The second moment is one day after START.
     */
    private static final long LATER = START + 86400000L;
    private ExplorePhotosActivity activity;
    private ListView list;
    /**
     * Holds the four notes of the suggested moment, which the tap and deck tests check against.
     */
    private List<Note> photos = new ArrayList<Note>();
    private Moment moment;

    @Before
    public void setUp() throws Exception {
        SvcTestSupport.install();
        // Four notes a minute apart from START form the suggested moment. Three notes at LATER go
        // into a separate moment that stays below the four-photo threshold.
        for (int i = 0; i < 4; i++) {
            photos.add(SvcTestSupport.addNote("m" + i + ".png", START + i * 60000L, 0, 0));
            if (i < 3) SvcTestSupport.addNote("s" + i + ".png", LATER + i * 60000L, 0, 0);
        }
        // commit() writes the album set synchronously, before any activity is built.
        SvcTestSupport.app().getSharedPreferences("user_activities", Context.MODE_PRIVATE).edit()
                .putStringSet("bucket_display_name", new HashSet<String>(Collections.singleton("Camera"))).commit();
        moment = saveMoment(START);
        saveMoment(LATER); // 3 photos: not suggested

        // the drawer shows the indicator for new moments, and its Explore opens on them
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_indicator).getVisibility());
        main.findViewById(R.id.tv_explore_photos).performClick();
        activity = Robolectric.buildActivity(ExplorePhotosActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.explore_view_pager)).getCurrentItem());
        list = (ListView) activity.findViewById(R.id.lv_suggestion);
        // The list fills asynchronously. A count of exactly 1 shows that the three-photo moment
        // was left out.
        SvcTestSupport.waitFor("the moment listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        assertEquals(moment.id, ((Moment) list.getAdapter().getItem(0)).id);
    }

    private static Moment saveMoment(long start) {
        // The moment spans three minutes from start, ending at the fourth note's time (start + 3 ×
        // 60000), with its title set to the date of start.
        Moment m = new Moment();
        m.title = DateFormatUtil.formatDate("yyyy-MM-dd", start);
        m.startTime = start;
        m.endTime = start + 3 * 60000L;
        return DatabaseController.saveMoment(SvcTestSupport.app(), m);
    }

    private View row(int id) {
        // Builds row 0 fresh from the adapter with no convertView. Clicks on it reach the
        // adapter's listeners, but it is not the view shown in the ListView.
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    private void undo() {
        // Idling first lets the posted snackbar appear. Idling after the click runs the work the
        // undo posts.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dismiss() {
        row(R.id.iv_explore_suggestion_menu).performClick();
        // The row's menu icon opens a popup window, and its dismiss entry is clicked from
        // Robolectric's latest popup.
        shadowOf(SvcTestSupport.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.vtv_dismiss_explore_photos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newMomentNotificationOpensTheSuggestionsTab() {
        // An intent with the action "photo_taken_check" is what this test launches MainActivity
        // with, and it expects an immediate hop to Explore.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("photo_taken_check")).setup().get();
        Intent explore = shadowOf(main).getNextStartedActivity();
        assertEquals(ExplorePhotosActivity.class.getName(), explore.getComponent().getClassName());
        assertTrue(explore.getBooleanExtra("view_suggestion", false));
    }

    @Test
    public void momentTapShowsItsPhotosInTheResults() throws Exception {
        // performItemClick with a null view still reaches the list's item listener for position 0.
        list.performItemClick(null, 0, 0);
        final SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        HomeTestSupport.waitFor("the moment's photos", () -> HomeTestSupport.shownNotes(results).size() == 4);
        assertTrue(HomeTestSupport.shownNotes(results).containsAll(photos));
    }

    @Test
    public void dismissedMomentIsBackAfterUndo() {
        dismiss();
        assertEquals(0, list.getAdapter().getCount());
        // After the dismissal, getMoments returns null, not an empty list.
        assertNull(DatabaseController.getMoments(activity));

        undo();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(moment.id, DatabaseController.getMoments(activity).get(0).id);
    }

    @Test
    public void theExploreTabClosesTheUndoAndSearchOpensSearch() {
        dismiss();
        assertNotNull(activity.findViewById(R.id.snackbar_action));
        ((ViewPager) activity.findViewById(R.id.explore_view_pager)).setCurrentItem(0);
        // Idling one second of looper time lets the snackbar finish closing after the tab switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.snackbar_action));

        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void momentSavedAsDeckMakesThatDeckWithItsPhotos() throws Exception {
        row(R.id.vtv_save_to_deck).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the first-deck tip, then the dialog itself
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the tip and idling the looper lets the create dialog appear, so
        // getLatestDialog now returns that dialog.
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.et_deck_name)).setText("Seaside");
        create.findViewById(R.id.vtv_done).performClick();

        // Deck writes are asynchronous. The wait ends once the fourth photo is in the deck, and
        // the loop then checks all four.
        SvcTestSupport.waitFor("the photos in the new deck", () -> {
            Deck deck = DatabaseController.getDeckByName(activity, "Seaside");
            return deck != null && DatabaseController.getDeckIds(activity, photos.get(3).noteId).contains(deck.deckId);
        }, 10000);
        String deckId = DatabaseController.getDeckByName(activity, "Seaside").deckId;
        for (Note photo : photos) {
            assertTrue(DatabaseController.getDeckIds(activity, photo.noteId).contains(deckId));
        }
        // Saving renames the moment to the deck name, both in the database and in the list
        // adapter.
        assertEquals("Seaside", DatabaseController.getMoment(activity, moment.id).title);
        assertEquals("Seaside", ((Moment) list.getAdapter().getItem(0)).title);

        // Undo removes the deck but keeps the moment, and the list title returns to the date text
        // of START.
        undo();
        assertNull(DatabaseController.getDeckByName(activity, "Seaside"));
        assertNotNull(DatabaseController.getMoment(activity, moment.id));
        assertEquals("2015-05-07", ((Moment) list.getAdapter().getItem(0)).title);
    }
}
