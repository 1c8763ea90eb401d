package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.NoteManager;
import it.selretra.app.fragment.DetailFragment;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.service.SvcTestSupport;

/** J9: the note detail pager, opened by a tap on a home grid cell. */
@RunWith(RobolectricTestRunner.class)
public class DetailLayoutActivityTest {

    private static final long DAY = 24 * 3600 * 1000L;

    private ActivityController<MainActivity> main;
    private ActivityController<DetailLayoutActivity> detail;
    private Deck trips;
    private Note note;

    /** Two photos on the home grid; the newest (index 0) has a text and the deck "Trips". */
    @Before
    public void setUp() throws Exception {
        HomeTestSupport.photos();
        trips = new Deck();
        trips.deckName = "Trips";
        trips.deckDescription = "RED";
        trips = DeckDao.insertDeck(db(), trips);
        SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 2 * DAY, 0, 0);
        note = SvcTestSupport.addNote("b.png", System.currentTimeMillis() - DAY, 0, 0);
        note.modelId = "Lunch by the lake";
        DatabaseController.saveNote(SvcTestSupport.app(), note, null);
        ArrayList<Note> notes = new ArrayList<Note>();
        notes.add(note);
        ArrayList<Deck> decks = new ArrayList<Deck>();
        decks.add(trips);
        DatabaseController.addNotesToDecks(SvcTestSupport.app(), notes, decks);
        main = HomeTestSupport.launch(2);
        HomeTestSupport.waitFor("the newest note first on the grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return note.noteId.equals(HomeTestSupport.shownNotes(main.get()).get(0).noteId);
            }
        });
    }

    /** Closes both screens, so their listeners on the services' static lists go with them. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : new ActivityController<?>[] {detail, main}) {
            if (screen != null && !screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
    }

    @Test
    public void pageShowsTheNotesTextAndDecks() throws Exception {
        final View page = page(openDetail()).getView();
        assertEquals("Lunch by the lake", ((EditText) page.findViewById(R.id.et_note)).getText().toString());
        HomeTestSupport.waitFor("the deck chips", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chips(page).contains("Trips");
            }
        });
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_deck_list).getVisibility());
    }

    @Test
    public void editedTextIsSavedOnLeaving() throws Exception {
        openDetail();
        EditText text = (EditText) page(detail).getView().findViewById(R.id.et_note);
        text.performClick();
        text.setText("Lunch by the lake, then a swim");
        detail.pause().stop();
        assertEquals("Lunch by the lake, then a swim", DatabaseController.getNote(SvcTestSupport.app(), note.noteId).modelId);
    }

    @Test
    public void deleteAfterConfirmationRemovesNoteFileAndMediaRow() throws Exception {
        openDetail();
        main.pause().stop().destroy(); // under Robolectric MainActivity's deck receiver also gets note broadcasts
        File file = new File(note.front);
        assertTrue(file.exists());

        detail.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        HomeTestSupport.waitFor("the note gone from the home list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Note left : DataLoadingService.getNotes()) {
                    if (left.noteId.equals(note.noteId)) return false;
                }
                return true;
            }
        });
        assertFalse(file.exists());
        Cursor media = SvcTestSupport.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media._ID + "=?", new String[] {String.valueOf(note.interval)}, null);
        assertEquals(0, media.getCount());
        media.close();
    }

    @Test
    public void shareThroughAnAppCountsAShareEvent() throws Exception {
        ComponentName mailer = new ComponentName("org.example.mail", "org.example.mail.Compose");
        ActivityInfo info = shadowOf(SvcTestSupport.app().getPackageManager()).addActivityIfNotPresent(mailer);
        info.nonLocalizedLabel = "Mailer";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(SvcTestSupport.app().getPackageManager()).addIntentFilterForActivity(mailer, filter);
        openDetail();

        detail.get().findViewById(R.id.iv_share).performClick();
        // the note has a text: first the choice "photo and note" / "photo only"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the first share shows a badge before the app list
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog apps = ShadowDialog.getLatestDialog();
        ListView list = (ListView) apps.findViewById(R.id.lv_apps);
        list.performItemClick(null, 0, 0);

        Cursor events = db().rawQuery("SELECT share_count FROM share_event WHERE app_name = ?", new String[] {"Mailer"});
        assertTrue(events.moveToFirst());
        assertEquals(1, events.getInt(0));
        events.close();
        Intent sent = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mailer, sent.getComponent());
        assertEquals(note.front, ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void editorResultBecomesANewNoteWithTheTextAndDecks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openDetail();
        main.pause().stop().destroy(); // under Robolectric MainActivity's deck receiver also gets note broadcasts

        detail.get().findViewById(R.id.iv_aviary_edit).performClick();
        Intent edit = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        final String output = ((android.net.Uri) edit.getParcelableExtra("output")).getPath();
        // the new image reaches the app as a new media row, which the sync turns into a note
        HomeTestSupport.waitFor("the note of the edited photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noteAt(output) != null;
            }
        });
        shadowOf(detail.get()).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        Note edited = noteAt(output);
        assertFalse(note.noteId.equals(edited.noteId));
        assertEquals("Lunch by the lake", edited.modelId);
        assertEquals(trips.deckId, DatabaseController.getDeckIds(SvcTestSupport.app(), edited.noteId).get(0));
    }

    private ActivityController<DetailLayoutActivity> openDetail() {
        HomeTestSupport.tap(main.get(), 0, false);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DetailLayoutActivity.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(DetailLayoutActivity.class, intent).setup();
        return detail;
    }

    /** The pager's page that shows the note of the test. */
    private DetailFragment page(ActivityController<DetailLayoutActivity> detail) {
        for (Fragment fragment : detail.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DetailFragment
                    && note.noteId.equals(((Note) fragment.getArguments().getParcelable("note")).noteId)) {
                assertNotNull(fragment.getView());
                return (DetailFragment) fragment;
            }
        }
        throw new AssertionError("no page for " + note.noteId);
    }

    private static List<String> chips(View page) {
        List<String> names = new ArrayList<String>();
        LinearLayout row = (LinearLayout) page.findViewById(R.id.ll_deck_list);
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static Note noteAt(String path) {
        Cursor cursor = db().rawQuery("SELECT note_id FROM note WHERE path = ?", new String[] {path});
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return id == null ? null : DatabaseController.getNote(SvcTestSupport.app(), id);
    }

    private static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
    }
}
