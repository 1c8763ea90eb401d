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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.SvcTestSupport;

/** J11, suggestions tab: moments of 4 or more photos; dismiss with undo; save as a deck with undo. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionFragmentTest {

    private static final long START = 1431000000000L;
    private ExplorePhotosActivity activity;
    private ListView list;
    private List<Note> photos = new ArrayList<Note>();
    private Moment moment;

    @Before
    public void setUp() throws Exception {
        SvcTestSupport.install();
        for (int i = 0; i < 4; i++) {
            photos.add(SvcTestSupport.addNote("m" + i + ".png", START + i * 60000L, 0, 0));
        }
        SvcTestSupport.app().getSharedPreferences("user_activities", Context.MODE_PRIVATE).edit()
                .putStringSet("bucket_display_name", new HashSet<String>(Collections.singleton("Camera"))).commit();
        Moment m = new Moment();
        m.title = "2015-05-07";
        m.startTime = START;
        m.endTime = START + 3 * 60000L;
        moment = DatabaseController.saveMoment(SvcTestSupport.app(), m);

        activity = Robolectric.buildActivity(ExplorePhotosActivity.class,
                new Intent().putExtra("view_suggestion", true)).setup().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.explore_view_pager)).getCurrentItem());
        list = (ListView) activity.findViewById(R.id.lv_suggestion);
        SvcTestSupport.waitFor("the moment listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
    }

    private View row(int id) {
        return list.getAdapter().getView(0, null, list).findViewById(id);
    }

    private void undo() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dismissedMomentIsBackAfterUndo() {
        row(R.id.iv_explore_suggestion_menu).performClick();
        shadowOf(SvcTestSupport.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.vtv_dismiss_explore_photos).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertNull(DatabaseController.getMoments(activity));

        undo();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(moment.id, DatabaseController.getMoments(activity).get(0).id);
    }

    @Test
    public void momentSavedAsDeckMakesThatDeckWithItsPhotos() throws Exception {
        row(R.id.vtv_save_to_deck).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the first-deck tip, then the dialog itself
        shadowOf(Looper.getMainLooper()).idle();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.et_deck_name)).setText("Seaside");
        create.findViewById(R.id.vtv_done).performClick();

        SvcTestSupport.waitFor("the photos in the new deck", () -> {
            Deck deck = DatabaseController.getDeckByName(activity, "Seaside");
            return deck != null && DatabaseController.getDeckIds(activity, photos.get(3).noteId).contains(deck.deckId);
        }, 10000);
        String deckId = DatabaseController.getDeckByName(activity, "Seaside").deckId;
        for (Note photo : photos) {
            assertTrue(DatabaseController.getDeckIds(activity, photo.noteId).contains(deckId));
        }
        assertEquals("Seaside", DatabaseController.getMoment(activity, moment.id).title);
        assertEquals("Seaside", ((Moment) list.getAdapter().getItem(0)).title);

        undo();
        assertNull(DatabaseController.getDeckByName(activity, "Seaside"));
        assertNotNull(DatabaseController.getMoment(activity, moment.id));
        assertEquals("2015-05-07", ((Moment) list.getAdapter().getItem(0)).title);
    }
}
