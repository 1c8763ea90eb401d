package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;

/** J13: the results screen's sort and unfiled-only options, and a moment search without a moment. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private final List<ServiceController<SearchResultService>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<SearchResultService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void sortAndUnfiledOnlyChangeTheResults() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        Note old = SvcTestSupport.addNote("a.png", now - 3 * DAY, 0, 0);
        Note filed = SvcTestSupport.addNote("b.png", now - 2 * DAY, 0, 0);
        Note recent = SvcTestSupport.addNote("c.png", now - DAY, 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        for (Note note : Arrays.asList(old, filed, recent)) {
            TagManager.addTagToNote(db, note, "trip", "user_input", "name", "en_US");
        }
        Deck deck = new Deck();
        deck.deckName = "Holidays";
        deck = DeckDao.insertDeck(db, deck);
        DatabaseController.addNotesToDecks(SvcTestSupport.app(), new ArrayList<Note>(Arrays.asList(filed)),
                new ArrayList<Deck>(Arrays.asList(deck)));

        ArrayList<Tag> tags = new ArrayList<Tag>();
        tags.add(DatabaseController.getTag(SvcTestSupport.app(), "trip", "user_input", "name", "en_US"));
        Intent intent = new Intent(SvcTestSupport.app(), SearchResultActivity.class).putExtra("tags", tags).putExtra("title", "trip");
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        SearchActivityTest.runSearch(services);
        assertEquals(Arrays.asList(recent, filed, old), SearchActivityTest.shownNotes(activity));

        sortMenu(activity).getContentView().findViewById(R.id.rb_sort_by_oldest).performClick();
        assertEquals(Arrays.asList(old, filed, recent), SearchActivityTest.shownNotes(activity));

        sortMenu(activity).getContentView().findViewById(R.id.cb_unfiled_photos).performClick();
        assertEquals(Arrays.asList(old, recent), SearchActivityTest.shownNotes(activity));
    }

    @Test
    public void momentSearchWithoutMomentStopsTheScreen() throws Exception {
        SvcTestSupport.install();
        Intent intent = new Intent(SvcTestSupport.app(), SearchResultActivity.class).putExtra("search_for_moment", true);
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertTrue(SvcTestSupport.started(SearchResultService.class).isEmpty());
    }

    /** Opens the sort popup from the toolbar's item_menu. */
    private static PopupWindow sortMenu(SearchResultActivity activity) {
        activity.onMenuItemClick(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.tool_bar_search_result))
                .getMenu().findItem(R.id.item_menu));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(SvcTestSupport.app()).getLatestPopupWindow();
    }
}
