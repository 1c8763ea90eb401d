/*
 * Robolectric tests of the note detail pager, each reached the way a user reaches it. setUp
 * imports two photos, gives the newer one a text and a deck, and launches the home screen.
 * openDetail then taps grid index 0 and builds DetailLayoutActivity from the intent MainActivity
 * started. The tests drive the page's views, popup menu and dialogs, then check the database, the
 * media store, started intents and the pager's fragments. Background work is awaited through
 * HomeTestSupport.waitFor, which also runs the services the app has started, since Robolectric
 * only records them.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import it.selretra.app.R;
import it.selretra.app.adapter.NotePagerAdapter;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.fragment.DetailFragment;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.stubs.CalendarStubProvider;

/** The note detail pager, opened by a tap on a home grid cell. */
@RunWith(RobolectricTestRunner.class)
public class DetailLayoutActivityTest {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms. The int part, 86,400, is multiplied by a long, so the
     * product is computed as long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Built in every setUp. It is the screen openDetail taps and the one whose deck receiver some
     * tests stop.
     */
    private ActivityController<MainActivity> main;
    /**
     * Stays null until openDetail runs, so tearDown must allow for a test that never opens the
     * pager.
     */
    private ActivityController<DetailLayoutActivity> detail;
    /**
     * Reassigned to the object insertDeck returns, so its deckId is the stored one that the
     * deck-id assertions compare against.
     */
    private Deck trips;
    /**
     * The newer photo's note, one day old. It is the page that page() looks up and most tests
     * inspect.
     */
    private Note note;

    /** Two photos on the home grid; the newest (index 0) has a text and the deck "Trips". */
    @Before
    public void setUp() throws Exception {
        // With no arguments this only resets the database and device state; the notes are added
        // one by one below.
        HomeTestSupport.photos();
        trips = new Deck();
        trips.deckName = "Trips";
        trips.color = "RED";
        trips = DeckDao.insertDeck(db(), trips);
        // a.png is two days old and b.png one, so newest-first ordering puts b.png at index 0 and
        // a.png at index 1, which the paging and related-photo tests rely on.
        SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 2 * DAY, 0, 0);
        note = SvcTestSupport.addNote("b.png", System.currentTimeMillis() - DAY, 0, 0);
        note.text = "Lunch by the lake";
        // Stores the text set on the object just above, so the detail page has something to show
        // in its note field.
        DatabaseController.saveNote(SvcTestSupport.app(), note, null);
        ArrayList<Note> notes = new ArrayList<Note>();
        notes.add(note);
        ArrayList<Deck> decks = new ArrayList<Deck>();
        decks.add(trips);
        DatabaseController.addNotesToDecks(SvcTestSupport.app(), notes, decks);
        // launch returns once the grid shows two notes that the database also holds. Ordering is
        // checked separately below.
        main = HomeTestSupport.launch(2);
        // openDetail always taps index 0, so every test depends on that cell being this note.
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
        // Destroys detail before main, skipping any controller that is null or already destroyed
        // by the test itself.
        for (ActivityController<?> screen : new ActivityController<?>[] {detail, main}) {
            if (screen != null && !screen.get().isDestroyed()) {
                screen.destroy();
            }
        }
    }

    @Test
    public void pageShowsTheNotesTextTimeDecksAndCalendarEvent() throws Exception {
        ContentResolver resolver = SvcTestSupport.app().getContentResolver();
        // An event from one hour before to one hour after the photo's time (dateTaken ± 3,600,000
        // ms), so the photo falls inside it.
        CalendarStubProvider.addEvent(resolver, CalendarStubProvider.addCalendar(resolver, "me@example.com"), "Picnic",
                note.dateTaken - 3600000L, note.dateTaken + 3600000L);
        final View page = page(openDetail()).getView();
        assertEquals("Lunch by the lake", ((EditText) page.findViewById(R.id.et_note)).getText().toString());
        assertFalse(TextUtils.isEmpty(((TextView) page.findViewById(R.id.tv_create_time)).getText()));
        assertEquals("Picnic", ((TextView) page.findViewById(R.id.vtv_calendar_title)).getText().toString());
        // The chips are filled after the page is built, so the test polls for them instead of
        // reading them at once.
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
        // The click comes before the text is set, as a user tap would.
        text.performClick();
        text.setText("Lunch by the lake, then a swim");
        // Nothing is saved while the page is active; pausing and stopping the screen is what
        // writes the edited text to the database.
        detail.pause().stop();
        assertEquals("Lunch by the lake, then a swim", DatabaseController.getNote(SvcTestSupport.app(), note.noteId).text);
    }

    @Test
    public void deleteAfterConfirmationRemovesNoteFileAndMediaRow() throws Exception {
        openDetail();
        // Without this, the delete's broadcast would reach the home screen's deck receiver under
        // Robolectric.
        HomeTestSupport.stopDeckReceiver(main.get());
        File file = new File(note.imagePath);
        assertTrue(file.exists());

        menuItem(R.id.tv_action_delete_card);
        // The delete menu item opens a confirmation first. The positive button is the one that
        // removes the note.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removal finishes in the background, so the test waits until DataLoadingService's note
        // list no longer holds the id.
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
        // Looks the note's mediaId up in the media store; zero rows means the image row was
        // removed along with the file.
        Cursor media = SvcTestSupport.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media._ID + "=?", new String[] {String.valueOf(note.mediaId)}, null);
        assertEquals(0, media.getCount());
        media.close();
    }

    @Test
    public void shareThroughAnAppCountsAShareEvent() throws Exception {
        Intent sent = shareToMailer(AlertDialog.BUTTON_NEGATIVE); // "photo only"
        // The app name is the label shareToMailer gives the registered activity; one row with
        // count 1 means this share was counted once.
        Cursor events = db().rawQuery("SELECT share_count FROM share_event WHERE app_name = ?", new String[] {"Mailer"});
        assertTrue(events.moveToFirst());
        assertEquals(1, events.getInt(0));
        events.close();
        // With "photo only", the stream extra points at the original image file.
        assertEquals(note.imagePath, ((android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void shareAsACardSendsARenderedImage() throws Exception {
        // The card is rendered to a new file, which needs external storage to read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String card = ((android.net.Uri) shareToMailer(AlertDialog.BUTTON_POSITIVE).getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        // A card is a different, non-empty file rather than the photo itself.
        assertFalse(note.imagePath.equals(card));
        assertTrue(new File(card).length() > 0);
    }

    @Test
    public void pagingShowsTheNextNote() throws Exception {
        openDetail();
        ViewPager pager = (ViewPager) detail.get().findViewById(R.id.vp_cards);
        // Index 1 holds the older note, a.png, following the grid order set up in setUp.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DataLoadingService.getLoadingState());
        // instantiateItem returns the fragment for position 1, and its "note" argument tells which
        // note that page shows.
        Note shown = ((DetailFragment) pager.getAdapter().instantiateItem(pager, 1)).getArguments().getParcelable("note");
        assertEquals("a.png", new File(shown.imagePath).getName());
    }

    @Test
    public void decksChangedInThePicker() throws Exception {
        // A second deck, so the note starts in both Trips and Walks and unticking Trips leaves
        // exactly one.
        Deck walks = new Deck();
        walks.deckName = "Walks";
        walks.color = "BLUE";
        DatabaseController.addNotesToDecks(SvcTestSupport.app(), new ArrayList<Note>(Arrays.asList(note)),
                new ArrayList<Deck>(Arrays.asList(DeckDao.insertDeck(db(), walks))));
        final View page = page(openDetail()).getView();
        // The deck change sends a broadcast that the home screen's deck receiver would otherwise
        // take.
        HomeTestSupport.stopDeckReceiver(main.get());
        page.findViewById(R.id.rl_deck_list).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView decks = (ListView) picker.findViewById(R.id.lv_decks);
        decks.getAdapter().getView(0, null, decks).performClick(); // "Trips", ticked: untick it
        picker.findViewById(R.id.tv_done).performClick();
        // Trips was unticked, so Walks alone must remain, both right after Done and after the
        // later text save.
        List<String> left = Arrays.asList(walks.deckId);
        assertEquals(left, DatabaseController.getDeckIds(SvcTestSupport.app(), note.noteId));
        // the page's deck follows: a text saved afterwards does not put the note back in "Trips"
        ((EditText) page.findViewById(R.id.et_note)).setText("Dinner");
        detail.pause().stop();
        assertEquals(left, DatabaseController.getDeckIds(SvcTestSupport.app(), note.noteId));
    }

    @Test
    public void setAsOffersTheCurrentPhoto() throws Exception {
        openDetail();
        menuItem(R.id.tv_action_set_as);
        // Set as is started through a chooser that carries the ACTION_ATTACH_DATA intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(detail.get()).getNextStartedActivity();
        Intent setAs = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(note.imagePath, setAs.getData().getPath());
    }

    @Test
    public void editorResultBecomesANewNoteWithTheTextAndDecks() throws Exception {
        // The editor writes its output to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openDetail();
        HomeTestSupport.stopDeckReceiver(main.get());

        // The edit button starts the editor for a result; building that activity from the recorded
        // intent runs it.
        detail.get().findViewById(R.id.iv_aviary_edit).performClick();
        Intent edit = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        // The path the editor was told to write to; noteAt looks the new note up by it.
        final String output = ((android.net.Uri) edit.getParcelableExtra("output")).getPath();
        // the new image reaches the app as a new media row, which the sync turns into a note
        HomeTestSupport.waitFor("the note of the edited photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noteAt(output) != null;
            }
        });
        // The result is delivered only once the new note exists, so the detail screen can find it
        // and copy the old note's text and deck onto it.
        shadowOf(detail.get()).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        Note edited = noteAt(output);
        assertFalse(note.noteId.equals(edited.noteId));
        assertEquals("Lunch by the lake", edited.text);
        // The edited photo's note must be a new one in the same first deck as the original.
        assertEquals(trips.deckId, DatabaseController.getDeckIds(SvcTestSupport.app(), edited.noteId).get(0));
    }

    @Test
    public void fullScreenOnAndOff() throws Exception {
        View page = page(openDetail()).getView();
        // A tap on the image hides both the top bar and the page's content. A tap on the
        // full-screen picture brings both back.
        page.findViewById(R.id.iv_image).performClick();
        assertEquals(View.GONE, detail.get().findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.sv_content).getVisibility());
        page.findViewById(R.id.iv_picture).performClick();
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.sv_content).getVisibility());
    }

    @Test
    public void paletteColoursAreStoredWithTheNote() throws Exception {
        openDetail();
        // The colours are worked out after the page loads and written to the note later, so the
        // test polls the stored note.
        HomeTestSupport.waitFor("the page's colours stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !TextUtils.isEmpty(DatabaseController.getNote(SvcTestSupport.app(), note.noteId).paletteColor);
            }
        });
    }

    @Test
    public void addANoteFromTheMenuFocusesTheEditor() throws Exception {
        openDetail();
        menuItem(R.id.tv_action_add_note);
        // Advancing the looper by 200 ms lets focus requests posted with a delay run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(page(detail).getView().findViewById(R.id.et_note).isFocused());
    }

    /**
     * The README's screen, where the field first shows cut at the bottom, so taking focus scrolls the page.
     * NATIVE also gives it a sandbox of its own, so DetailFragment's static sizes are this screen's.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void addANoteFocusesTheEditorOnTheReadmeScreen() throws Exception {
        // Same steps as the test above; only the screen size and graphics mode differ.
        openDetail();
        menuItem(R.id.tv_action_add_note);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(page(detail).getView().findViewById(R.id.et_note).isFocused());
    }

    @Test
    public void relatedPhotoOpensItsNotesInThePager() throws Exception {
        final View page = page(openDetail()).getView();
        final RecyclerView strip = (RecyclerView) page.findViewById(R.id.recyclerview_relative_photos);
        HomeTestSupport.waitFor("the related photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scrolls down on every poll so the strip at the bottom of the page gets laid out
                // and binds its children.
                page.findViewById(R.id.sv_content).scrollTo(0, 1000);
                return strip.getChildCount() > 0;
            }
        });
        strip.getChildAt(0).findViewById(R.id.iv_relatedphoto).performClick();
        ViewPager pager = (ViewPager) detail.get().findViewById(R.id.vp_cards);
        // After the tap, position 0 of the pager holds a.png's note, the photo that was tapped.
        assertEquals("a.png", new File(((NotePagerAdapter) pager.getAdapter()).getNote(0).imagePath).getName());
    }

    /** Picks an item of the top bar's 3-dot menu. */
    private void menuItem(int id) {
        // The 3-dot button opens a popup window, and the item is looked up in the content of the
        // latest popup shown.
        detail.get().findViewById(R.id.iv_option).performClick();
        shadowOf(SvcTestSupport.app()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Shares the note with a mail app, answering the options dialog with the given button; returns what was sent. */
    private Intent shareToMailer(int button) throws Exception {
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
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets work posted by the choice run before the badge dialog is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        // the first share shows a badge before the app list
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_apps);
        // Taps the first row of the app list. The assertions below confirm it started the
        // registered mail activity.
        list.performItemClick(null, 0, 0);
        Intent sent = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mailer, sent.getComponent());
        return sent;
    }

    private ActivityController<DetailLayoutActivity> openDetail() {
        // Index 0 is the newest note. The intent MainActivity started is checked to target
        // DetailLayoutActivity, then used to build and fully set up the detail screen.
        HomeTestSupport.tap(main.get(), 0, false);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DetailLayoutActivity.class.getName(), intent.getComponent().getClassName());
        detail = Robolectric.buildActivity(DetailLayoutActivity.class, intent).setup();
        return detail;
    }

    /** The pager's page that shows the note of the test. */
    private DetailFragment page(ActivityController<DetailLayoutActivity> detail) {
        // The pager keeps neighbouring pages as fragments too, so the page is matched by the note
        // id in its "note" argument; its view must already exist.
        for (Fragment fragment : detail.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DetailFragment
                    && note.noteId.equals(((Note) fragment.getArguments().getParcelable("note")).noteId)) {
                assertNotNull(fragment.getView());
                return (DetailFragment) fragment;
            }
        }
        // Reached only when no fragment shows the test's note.
        throw new AssertionError("no page for " + note.noteId);
    }

    /**
     * Returns the text of each child of the page's deck row, in order, treating every child as a
     * TextView.
     */
    private static List<String> chips(View page) {
        List<String> names = new ArrayList<String>();
        LinearLayout row = (LinearLayout) page.findViewById(R.id.ll_deck_list);
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /**
     * Returns null when no note row has this path, otherwise the full note loaded through
     * DatabaseController.
     */
    private static Note noteAt(String path) {
        Cursor cursor = db().rawQuery("SELECT note_id FROM note WHERE path = ?", new String[] {path});
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return id == null ? null : DatabaseController.getNote(SvcTestSupport.app(), id);
    }

    /**
     * Goes through DatabaseHelper's getInstance for the test application, so the tests and the app
     * share one helper.
     */
    private static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
    }
}
