/*
 * Drives DeckManageActivity through its deck list, starting from the two decks Trip and Family
 * created in setUp. Each test clicks a view inside a list row through clickInRow and answers the
 * dialog that opens. It then idles the main looper so posted work runs, and checks both the
 * database, through DatabaseController, and the adapter's rows.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.SvcTestSupport;

/** Rename (blank, same or existing name refused), recolour, and delete after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class DeckManageActivityTest {

    private DeckManageActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        SvcTestSupport.install();
        HomeTestSupport.fileInNewDeck(SvcTestSupport.app(), "Trip");
        HomeTestSupport.fileInNewDeck(SvcTestSupport.app(), "Family");
        activity = Robolectric.buildActivity(DeckManageActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.lv_decks);
    }

    /** Clicks the view with this id in the row of the named deck. */
    private void clickInRow(String deckName, int viewId) {
        // Builds rows fresh from the adapter instead of reading the on-screen ListView, so every
        // deck can be reached even if its row is not laid out; each target view carries its Deck
        // as its tag.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View target = row.findViewById(viewId);
            if (deckName.equals(((Deck) target.getTag()).deckName)) {
                target.performClick();
                return;
            }
        }
        // Fails when no row's tag names the deck, instead of silently clicking nothing.
        throw new AssertionError("no row for " + deckName);
    }

    private String rename(String from, String to) {
        // Resets first so a toast from an earlier rename is not taken for this one; a null result
        // then means no toast was shown.
        ShadowToast.reset();
        clickInRow(from, R.id.tv_deck_name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_deck_name)).setText(to);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void renameRefusesDuplicateBlankAndSameNameThenRenames() {
        String exists = activity.getString(R.string.deck_already_exist);
        // " trip " is refused as an existing name too, so names are compared after trimming and
        // without regard to case, even against the deck's own name; after all three refusals Trip
        // must still exist.
        assertEquals(exists, rename("Trip", "Family"));
        assertEquals(exists, rename("Trip", " trip "));
        assertEquals(activity.getString(R.string.deck_name_blank), rename("Trip", "   "));
        assertNotNull(DatabaseController.getDeckByName(activity, "Trip"));

        // A successful rename shows no toast, drops the old name, keeps the colour RED and leaves
        // two decks in the list.
        assertNull(rename("Trip", "Holidays"));
        assertNull(DatabaseController.getDeckByName(activity, "Trip"));
        assertEquals("RED", DatabaseController.getDeckByName(activity, "Holidays").color);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void recolourSavesThePickedColour() {
        clickInRow("Trip", R.id.iv_color);
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView colours = (GridView) picker.findViewById(R.id.gv_note_color);
        // Position 3 of the colour grid is expected to be YELLOW, as the assertion below checks.
        colours.performItemClick(null, 3, 3);
        picker.findViewById(R.id.tv_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("YELLOW", DatabaseController.getDeckByName(activity, "Trip").color);
        // Only Trip changes and Family stays RED, which shows the adapter was refreshed with the
        // saved colour.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Deck shown = (Deck) list.getAdapter().getItem(i);
            assertEquals("Trip".equals(shown.deckName) ? "YELLOW" : "RED", shown.color);
        }
    }

    @Test
    public void deleteAfterConfirmationRemovesTheDeck() throws Exception {
        clickInRow("Family", R.id.iv_delete);
        // The negative button cancels, so the deck must still exist afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(DatabaseController.getDeckByName(activity, "Family"));

        clickInRow("Family", R.id.iv_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion completes later, so the test polls until the list shrinks to one row (limit
        // 10000) before it checks the database.
        SvcTestSupport.waitFor("the deck gone from the list", () -> list.getAdapter().getCount() == 1, 10000);
        assertNull(DatabaseController.getDeckByName(activity, "Family"));
        assertEquals("Trip", ((Deck) list.getAdapter().getItem(0)).deckName);
    }
}
