package it.selretra.app.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.selretra.app.R;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.service.DataLoadingService;
import it.selretra.app.service.DataSyncService;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;

/** Starts the app as the launcher does, runs the services it starts, and reads what the home grid shows. */
public final class HomeTestSupport {

    private static int handled;
    private static Object handledApp;

    /** Fresh database and device stand-ins holding the given photos (name, bucket), one day apart. */
    public static void photos(String... nameAndBucket) throws Exception {
        SvcTestSupport.install();
        long day = 24 * 3600 * 1000L;
        for (int i = 0; i < nameAndBucket.length; i += 2) {
            SvcTestSupport.addPhoto(nameAndBucket[i], System.currentTimeMillis() - (10 - i) * day, nameAndBucket[i + 1], 0, 0);
        }
    }

    /** LaunchActivity, then MainActivity with the intent it started, then the import and the first load. */
    public static ActivityController<MainActivity> launch(final int photoCount) throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(SvcTestSupport.app()).getNextStartedActivity();
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor("the imported photos in the grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the same notes as the database holds (a list left by an earlier test does not count)
                List<Note> shown = shownNotes(main.get());
                List<Note> stored = DatabaseController.getAllNotes(SvcTestSupport.app());
                return shown.size() == photoCount && stored != null && stored.containsAll(shown);
            }
        });
        return main;
    }

    /** Runs the services the app has started since the last call (Robolectric only records them). */
    public static void runStartedServices() {
        if (handledApp != SvcTestSupport.app()) {
            handledApp = SvcTestSupport.app();
            handled = 0;
        }
        List<Intent> started = shadowOf(SvcTestSupport.app()).getAllStartedServices();
        for (; handled < started.size(); handled++) {
            Intent intent = started.get(handled);
            String name = intent.getComponent().getClassName();
            for (Class<? extends android.app.Service> service : new Class[] {DataSyncService.class,
                    DataLoadingService.class, SearchResultService.class}) {
                if (service.getName().equals(name)) {
                    Robolectric.buildService(service, intent).create().startCommand(0, handled + 1);
                }
            }
        }
    }

    /** Idles the main looper and runs started services until the condition holds. */
    public static void waitFor(String what, final Callable<Boolean> condition) throws Exception {
        SvcTestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                return condition.call();
            }
        }, 15000);
    }

    /** The notes the grid in R.id.main shows, in order. */
    public static List<Note> shownNotes(Activity activity) {
        List<Note> notes = new ArrayList<Note>();
        GridView grid = (GridView) activity.findViewById(R.id.gv_photos);
        ListAdapter adapter = grid == null ? null : grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Note) {
                notes.add((Note) adapter.getItem(i));
            }
        }
        return notes;
    }

    /** Taps the grid cell that shows the note at the given index. */
    public static void tap(Activity activity, int index, boolean longPress) {
        GridView grid = (GridView) activity.findViewById(R.id.gv_photos);
        Note note = shownNotes(activity).get(index);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (note.equals(grid.getAdapter().getItem(i))) {
                if (longPress) {
                    grid.getOnItemLongClickListener().onItemLongClick(grid, null, i, i);
                } else {
                    grid.performItemClick(null, i, i);
                }
                return;
            }
        }
    }

    /** A new deck holding the given notes. */
    public static Deck fileInNewDeck(Context context, String name, Note... notes) {
        Deck deck = new Deck();
        deck.deckName = name;
        deck.color = "RED";
        deck = DeckDao.insertDeck(DatabaseHelper.getInstance(context).getWritableDatabase(), deck);
        if (notes.length > 0) {
            DatabaseController.addNotesToDecks(context, new ArrayList<Note>(Arrays.asList(notes)),
                    new ArrayList<Deck>(Arrays.asList(deck)));
        }
        return deck;
    }

    /** Taps the deck's row in the drawer's deck list. */
    public static void openDeck(MainActivity home, String name) {
        home.deckListFragment.getDeckAdapter().reload();
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.all_photo_notes);
        list.expandGroup(0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int child = 0; child < adapter.getChildrenCount(0); child++) {
            Object deck = adapter.getChild(0, child);
            if (deck instanceof Deck && name.equals(((Deck) deck).deckName)) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), child);
                return;
            }
        }
        throw new AssertionError("no deck " + name + " in the drawer");
    }

    /**
     * Robolectric hands broadcasts to receivers whatever their category filter, so the home screen's
     * "Deck" receiver would take a note's "modify" for a deck's; a test that changes notes under a live
     * MainActivity stops it first (on a device the filter does this).
     */
    public static void stopDeckReceiver(MainActivity home) throws Exception {
        Field receiver = MainActivity.class.getDeclaredField("titleChangeReceiver");
        receiver.setAccessible(true);
        home.unregisterReceiver((BroadcastReceiver) receiver.get(home));
        receiver.set(home, null);
    }

    /** Picks a toolbar menu item. */
    public static void menu(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(itemId, 0);
    }
}
