/*
 * Drives MainActivity's left drawer under Robolectric through the HomeTestSupport helpers. Photos
 * are seeded and the activity is launched; the tests then click views built by the deck list's
 * adapter or found in the latest dialog. They check the outcome in DatabaseController, in Prefs,
 * in the next started activity or in the latest toast. Work is posted to the main looper, so each
 * click that changes state is followed by idling that looper or by waitFor before any assertion.
 * The home field holds the running test's activity and is read by the drawer helpers, so it must
 * be set before they are called.
 */
package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.selretra.app.R;
import it.selretra.app.activity.DeckManageActivity;
import it.selretra.app.activity.HelpSupportActivity;
import it.selretra.app.activity.HomeTestSupport;
import it.selretra.app.activity.PhotoCropActivity;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.activity.PhotoPickActivity;
import it.selretra.app.adapter.PhotosAndNotesAdapter;
import it.selretra.app.bean.Deck;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.util.Prefs;

/** The drawer as MainActivity shows it: create, hide and unhide a deck; avatar and profile name. */
@RunWith(RobolectricTestRunner.class)
public class DeckListFragmentTest {

    /**
     * Set by each test after launch, and again after recreate; deckList and drawerDeckNames both
     * read it.
     */
    private MainActivity home;

    private ExpandableListView deckList() {
        // The drawer's expandable list. Its adapter's first row is the profile header with the
        // avatar and name, and its last row is the footer with the create, manage and help links.
        return (ExpandableListView) home.findViewById(R.id.all_photo_notes);
    }

    private ArrayList<String> drawerDeckNames() {
        // Deck names come from the DeckListFragment's own adapter, group 0. The tests expect the
        // "all decks" entry at index 0, followed by the decks themselves.
        PhotosAndNotesAdapter adapter = ((DeckListFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.left_drawer)).getDeckAdapter();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            names.add(((Deck) adapter.getChild(0, i)).deckName);
        }
        return names;
    }

    /**
     * Resets the toasts first so that the returned text belongs to this submission only. A null
     * result means no toast was shown, which the tests take as the name being accepted.
     */
    private String submitNewDeck(Dialog create, String name) {
        ShadowToast.reset();
        ((EditText) create.findViewById(R.id.et_deck_name)).setText(name);
        create.findViewById(R.id.vtv_done).performClick();
        // Idling the main looper runs the posted work, including the toast, before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deckMadeThroughCreateDeckDialogIsListed() throws Exception {
        HomeTestSupport.photos("a.png", "Camera");
        home = HomeTestSupport.launch(1).get();
        // A deck named Trip exists beforehand, so the duplicate-name check has a name to collide
        // with.
        HomeTestSupport.fileInNewDeck(home, "Trip");

        ListAdapter rows = deckList().getAdapter();
        // The create link lives in the footer, which the adapter builds as its last row.
        rows.getView(rows.getCount() - 1, null, deckList()).findViewById(R.id.tv_create_deck).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the first-deck tip, then the dialog itself
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog left after the tip is the create dialog, and that same dialog is submitted
        // for every name below.
        Dialog create = ShadowDialog.getLatestDialog();

        // A name made only of spaces is refused as blank, and Trip is refused as already existing.
        // In both cases the dialog stays open, so the same dialog can be submitted again.
        assertEquals(home.getString(R.string.deck_name_blank), submitNewDeck(create, "  "));
        assertEquals(home.getString(R.string.deck_already_exist), submitNewDeck(create, "Trip"));
        assertTrue(create.isShowing());

        // No toast means success. The drawer refreshes asynchronously, so the new name is awaited
        // rather than asserted at once.
        assertNull(submitNewDeck(create, "Seaside"));
        HomeTestSupport.waitFor("the new deck in the drawer", () -> drawerDeckNames().contains("Seaside"));
        assertEquals(home.getString(R.string.all_decks), drawerDeckNames().get(0));
        assertTrue(drawerDeckNames().contains("Trip"));

        // A fresh footer view is built from the adapter. Its clicks start activities, which
        // getNextStartedActivity returns one at a time in start order.
        View footer = rows.getView(rows.getCount() - 1, null, deckList());
        footer.findViewById(R.id.tv_manage_deck).performClick();
        assertEquals(DeckManageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        footer.findViewById(R.id.tv_help_feedback).performClick();
        assertEquals(HelpSupportActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renamedOrDeletedDeckInViewFollowsInTheDrawerAndTheGrid() throws Exception {
        HomeTestSupport.photos("a.png", "Camera");
        ActivityController<MainActivity> controller = HomeTestSupport.launch(1);
        home = controller.get();
        // Trip gets the first shown note, so opening the deck shows a header carrying its name.
        Deck trip = HomeTestSupport.fileInNewDeck(home, "Trip", HomeTestSupport.shownNotes(home).get(0));
        HomeTestSupport.openDeck(home, "Trip");

        // The rename goes straight through DatabaseController rather than the UI, to check that
        // the drawer and the open deck's header follow a change made elsewhere.
        trip.deckName = "Seaside";
        DatabaseController.updateDeck(home, trip);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawerDeckNames().contains("Seaside"));
        assertEquals("Seaside", ((TextView) home.findViewById(R.id.tv_deck_header_name)).getText().toString());
        home.onProgress(0); // the header scrolled away: the toolbar shows the deck's name
        assertEquals("Seaside", ((Toolbar) home.findViewById(R.id.tool_bar)).getTitle().toString());

        // After the delete, the drawer drops the name once the looper has run. selectedDeck and
        // the header only clear after the pause and resume below.
        DatabaseController.deleteDeck(home, trip);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawerDeckNames().contains("Seaside"));
        controller.pause().resume(); // back from DeckManageActivity: the grid leaves the deleted deck
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.selectedDeck);
        assertNull(home.findViewById(R.id.tv_deck_header_name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the header decodes the stored avatar with ImageDecoder
    public void chosenAvatarIsKeptThenDeletedProfileNameIsKeptAndATakenOneGoesToTheCrop() throws Exception {
        HomeTestSupport.photos("a.png", "Camera");
        ActivityController<MainActivity> controller = HomeTestSupport.launch(1);
        home = controller.get();
        // The header is the adapter's row 0, and this same view object is clicked and checked
        // until the activity is recreated.
        View header = deckList().getAdapter().getView(0, null, deckList());
        header.findViewById(R.id.iv_avatar).performClick();
        // Choose in the avatar dialog starts PhotoPickActivity; its Intent is kept so the result
        // can be delivered against it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoPickActivity.class.getName(), pick.getComponent().getClassName());

        File avatar = new File(home.getCacheDir(), ".avatar.avatar");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(avatar));
        // An 8x8 PNG in the cache directory is returned as the pick result. The activity stores
        // its Uri under user_avatar_uri, and the header then shows a drawable.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(avatar)));
        assertEquals(Uri.fromFile(avatar).toString(), Prefs.loadString(home, "user_avatar_uri", ""));
        assertNotNull(((ImageView) header.findViewById(R.id.iv_avatar)).getDrawable());

        // delete: the file and the stored Uri go
        header.findViewById(R.id.iv_avatar).performClick();
        // Delete resets the stored Uri to the empty string and removes the file itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        assertEquals("", Prefs.loadString(home, "user_avatar_uri", ""));
        assertFalse(avatar.exists());

        ((EditText) header.findViewById(R.id.et_set_profile)).setText("Ada");
        // recreate builds a new activity, so the header view is fetched again; the name typed
        // earlier must come back from storage.
        home = controller.recreate().get();
        header = deckList().getAdapter().getView(0, null, deckList());
        assertEquals("Ada", ((EditText) header.findViewById(R.id.et_set_profile)).getText().toString());

        // take: the camera's picture goes to the crop (the platform hands the camera a MediaStore row of the file)
        HomeTestSupport.stopDeckReceiver(home); // the new media row's note broadcast (see there)
        header.findViewById(R.id.iv_avatar).performClick();
        // Take starts ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT set to a MediaStore Uri. Querying
        // that Uri's DATA column gives the file path the camera would write to.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take).performClick();
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Cursor row = home.getContentResolver().query((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        // Writing a PNG at that path gives the camera's picture before the OK result is delivered.
        File taken = new File(row.getString(0));
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(taken));
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // On RESULT_OK the activity starts PhotoCropActivity, passing the taken file's absolute
        // path in image_path.
        Intent crop = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(taken.getAbsolutePath(), crop.getStringExtra("image_path"));
    }

    /**
     * Long-presses child 1 of group 0, which is the first deck after the all-decks entry, then
     * confirms the dialog. The test calls it twice: first to hide the deck, then to unhide it.
     */
    private void longPressFirstDeck() {
        deckList().getOnItemLongClickListener().onItemLongClick(deckList(), null, 0,
                ExpandableListView.getPackedPositionForChild(0, 1));
        confirm();
    }

    /**
     * The latest dialog may be either a platform or a support AlertDialog, so the cast is chosen
     * by type. The main looper is idled afterwards so the change lands before the asserts run.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hideAndUnhideChangeWhatTheGridShows() throws Exception {
        HomeTestSupport.photos("a.png", "Camera", "b.png", "Camera");
        home = HomeTestSupport.launch(2).get();
        HomeTestSupport.fileInNewDeck(home, "Trip", HomeTestSupport.shownNotes(home).get(0));

        // Hiding sets hideStatus to 1, and the grid then drops the hidden deck's one photo,
        // leaving 1 of the 2.
        longPressFirstDeck();
        assertEquals(1, DatabaseController.getDeckByName(home, "Trip").hideStatus);
        HomeTestSupport.waitFor("the hidden deck's photo gone", () -> HomeTestSupport.shownNotes(home).size() == 1);

        longPressFirstDeck();
        assertEquals(0, DatabaseController.getDeckByName(home, "Trip").hideStatus);
        HomeTestSupport.waitFor("the photo back", () -> HomeTestSupport.shownNotes(home).size() == 2);

        // in the deck, its menu's switch hides it too: the first time only once the tip is confirmed
        HomeTestSupport.openDeck(home, "Trip");
        HomeTestSupport.menu(home, R.id.item_menu);
        shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cb_unfiled_photos).performClick();
        // Still 0 at this point: the tap on the switch only brought up the tip dialog.
        assertEquals(0, DatabaseController.getDeckByName(home, "Trip").hideStatus);
        confirm();
        assertEquals(1, DatabaseController.getDeckByName(home, "Trip").hideStatus);
    }
}
