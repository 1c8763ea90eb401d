/*
 * Checks the Explore screen's local tab. Notes are seeded through SvcTestSupport and given date
 * and place tags via TagManager. ExplorePhotosActivity is then built, and the tests wait up to ten
 * seconds for its grid or card list to load before clicking and reading the Intent it starts. One
 * test calls ExploreHelper.buildTagGroups directly to check a group's note count and time span
 * without the UI.
 */
package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.R;
import it.selretra.app.activity.ExplorePhotosActivity;
import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.TagGroup;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.util.ExploreHelper;

/** Local tab: a tag-pair group's or the around-me card's tap opens the search results; pull to refresh reloads. */
@RunWith(RobolectricTestRunner.class)
public class ExploreLocalFragmentTest {

    /**
     * Gives the note three tags, all in the default locale's language string: a year and a month
     * of type date_taken, and a category of type place.
     */
    private static void tag(Note note, String year, String month, String category) {
        String language = Locale.getDefault().toString();
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        TagManager.addTagToNote(db, note, year, "date_taken", "year", language);
        TagManager.addTagToNote(db, note, month, "date_taken", "month", language);
        TagManager.addTagToNote(db, note, category, "place", "category", language);
    }

    @Test
    public void tagGroupTapOpensResultsForItsTags() throws Exception {
        SvcTestSupport.install();
        tag(SvcTestSupport.addNote("a.png", 1431000000000L, 0, 0), "2015", "May", "Beach");
        tag(SvcTestSupport.addNote("b.png", 1463000000000L, 0, 0), "2016", "July", "Food");

        ExplorePhotosActivity activity = Robolectric.buildActivity(ExplorePhotosActivity.class).setup().get();
        // The tab's grid is a ListView; its header views come before the tag-group rows.
        final ListView grid = (ListView) activity.findViewById(R.id.staggered_gridview);
        // Random pairs of each note's tags; with no card around here or for today, one pair becomes the header card.
        SvcTestSupport.waitFor("the tag groups", () -> grid.getAdapter() != null
                && grid.getAdapter().getCount() > grid.getHeaderViewsCount(), 10000);

        ListAdapter rows = grid.getAdapter();
        // The first row after the header views holds a group's cards, and clicking its first child
        // opens that group.
        ViewGroup row = (ViewGroup) rows.getView(grid.getHeaderViewsCount(), null, grid);
        row.getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        String title = intent.getStringExtra("title");
        List<String> terms = new ArrayList<String>();
        // The tags extra is a serialized List<Tag>, read with an unchecked cast.
        for (Tag tag : (List<Tag>) intent.getSerializableExtra("tags")) {
            terms.add(tag.term);
        }
        // A group is a pair of tags, and the title is made of their terms separated by spaces.
        assertEquals(2, terms.size());
        assertTrue(terms.containsAll(Arrays.asList(title.split(" "))));
        // Both terms must come from a single note's tags: if any of the first note's terms is
        // present, the pair must lie within that note's set, otherwise within the second note's.
        List<String> note = terms.contains("2015") || terms.contains("May") || terms.contains("Beach")
                ? Arrays.asList("2015", "May", "Beach") : Arrays.asList("2016", "July", "Food");
        assertTrue(note.containsAll(terms));
    }

    @Test
    public void tagGroupSpansItsOldestToNewestPhoto() throws Exception {
        SvcTestSupport.install();
        tag(SvcTestSupport.addNote("a.png", 1431000000000L, 0, 0), "2015", "May", "Beach");
        tag(SvcTestSupport.addNote("b.png", 1432000000000L, 0, 0), "2015", "May", "Beach");
        // Both notes carry the same three tags, so every group built from them covers both notes:
        // a count of 2, with first and last taken times equal to the two notes' times.
        List<TagGroup> groups = ExploreHelper.buildTagGroups(SvcTestSupport.app());
        assertFalse(groups.isEmpty());
        for (TagGroup group : groups) {
            assertEquals(2, group.noteCount);
            assertEquals(1431000000000L, group.firstNoteTakenTime);
            assertEquals(1432000000000L, group.lastNoteTakenTime);
        }
    }

    @Test
    public void aroundMeCardComesWithTheDevicesPlaceOnRefreshAndOpensItsResults() throws Exception {
        SvcTestSupport.install();
        // One note lies at the place the device will later report, and the other at 0,0.
        SvcTestSupport.addNote("here.png", 1431000000000L, 41.9, 12.5);
        SvcTestSupport.addNote("far.png", 1432000000000L, 0, 0);
        ExplorePhotosActivity activity = Robolectric.buildActivity(ExplorePhotosActivity.class).setup().get();
        final ListView grid = (ListView) activity.findViewById(R.id.staggered_gridview);
        final RecyclerView cards = (RecyclerView) activity.findViewById(R.id.recyclerview_around_photos);
        SvcTestSupport.waitFor("the first load", () -> grid.getAdapter() != null, 10000);
        assertNull(cards.getAdapter()); // no location yet, no tags: no card

        // A network location matching the first note is set as the last known location, then
        // onRefresh is called on the local tab just as a pull would call it.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.9);
        here.setLongitude(12.5);
        shadowOf((LocationManager) SvcTestSupport.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ExploreLocalFragment) ((ExploreLocalFragment) tab).onRefresh(); // pull to refresh
        }
        SvcTestSupport.waitFor("the around-me card", () -> cards.getAdapter() != null, 10000);
        // Exactly one card is expected. It is created, bound and clicked directly through the
        // adapter.
        assertEquals(1, cards.getAdapter().getItemCount());
        RecyclerView.ViewHolder card = cards.getAdapter().onCreateViewHolder(cards, 0);
        cards.getAdapter().onBindViewHolder(card, 0);
        card.itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        // The card's Intent carries the device's coordinates as lat and lng, with the around-me
        // hint as its title.
        assertEquals(41.9, intent.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(12.5, intent.getDoubleExtra("lng", 0), 1e-9);
        assertEquals(activity.getString(R.string.around_me_hint), intent.getStringExtra("title"));
    }
}
