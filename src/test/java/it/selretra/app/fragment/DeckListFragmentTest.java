package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import it.selretra.app.activity.HomeTestSupport;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.activity.PhotoPickActivity;
import it.selretra.app.adapter.PhotosAndNotesAdapter;
import it.selretra.app.bean.Deck;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.util.Prefs;

/** J5 and J8, the drawer as MainActivity shows it: create, hide and unhide a deck; avatar and profile name. */
@RunWith(RobolectricTestRunner.class)
public class DeckListFragmentTest {

    private MainActivity home;

    private ExpandableListView deckList() {
        return (ExpandableListView) home.findViewById(R.id.all_photo_notes);
    }

    private ArrayList<String> drawerDeckNames() {
        PhotosAndNotesAdapter adapter = ((DeckListFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.left_drawer)).getDeckAdapter();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            names.add(((Deck) adapter.getChild(0, i)).deckName);
        }
        return names;
    }

    private String submitNewDeck(Dialog create, String name) {
        ShadowToast.reset();
        ((EditText) create.findViewById(R.id.et_deck_name)).setText(name);
        create.findViewById(R.id.vtv_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deckMadeThroughCreateDeckDialogIsListed() throws Exception {
        HomeTestSupport.photos("a.png", "Camera");
        home = HomeTestSupport.launch(1).get();
        HomeTestSupport.fileInNewDeck(home, "Trip");

        ListAdapter rows = deckList().getAdapter();
        rows.getView(rows.getCount() - 1, null, deckList()).findViewById(R.id.tv_create_deck).performClick();
        ShadowDialog.getLatestDialog().dismiss(); // the first-deck tip, then the dialog itself
        shadowOf(Looper.getMainLooper()).idle();
        Dialog create = ShadowDialog.getLatestDialog();

        assertEquals(home.getString(R.string.deck_name_blank), submitNewDeck(create, "  "));
        assertEquals(home.getString(R.string.deck_already_exist), submitNewDeck(create, "Trip"));
        assertTrue(create.isShowing());

        assertNull(submitNewDeck(create, "Seaside"));
        HomeTestSupport.waitFor("the new deck in the drawer", () -> drawerDeckNames().contains("Seaside"));
        assertEquals(home.getString(R.string.all_decks), drawerDeckNames().get(0));
        assertTrue(drawerDeckNames().contains("Trip"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the header decodes the stored avatar with ImageDecoder
    public void chosenAvatarAndProfileNameAreKept() throws Exception {
        HomeTestSupport.photos("a.png", "Camera");
        ActivityController<MainActivity> controller = HomeTestSupport.launch(1);
        home = controller.get();
        View header = deckList().getAdapter().getView(0, null, deckList());
        header.findViewById(R.id.iv_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoPickActivity.class.getName(), pick.getComponent().getClassName());

        File avatar = new File(home.getCacheDir(), ".avatar.avatar");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(avatar));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(avatar)));
        assertEquals(Uri.fromFile(avatar).toString(), Prefs.loadString(home, "user_avatar_uri", ""));
        assertNotNull(((ImageView) header.findViewById(R.id.iv_avatar)).getDrawable());

        ((EditText) header.findViewById(R.id.et_set_profile)).setText("Ada");
        home = controller.recreate().get();
        header = deckList().getAdapter().getView(0, null, deckList());
        assertEquals("Ada", ((EditText) header.findViewById(R.id.et_set_profile)).getText().toString());
    }

    private void longPressFirstDeck() {
        deckList().getOnItemLongClickListener().onItemLongClick(deckList(), null, 0,
                ExpandableListView.getPackedPositionForChild(0, 1));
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

        longPressFirstDeck();
        assertEquals(1, DatabaseController.getDeckByName(home, "Trip").hideStatus);
        HomeTestSupport.waitFor("the hidden deck's photo gone", () -> HomeTestSupport.shownNotes(home).size() == 1);

        longPressFirstDeck();
        assertEquals(0, DatabaseController.getDeckByName(home, "Trip").hideStatus);
        HomeTestSupport.waitFor("the photo back", () -> HomeTestSupport.shownNotes(home).size() == 2);
    }
}
