/*
 * Checks how DefaultDataLoader handles a newly created note under three sources: all photos
 * (null), a deck, and an album (Bucket). One note is filed into a deck through the DAO before
 * loading. A newer note is then offered through applyChange, which should accept it only for the
 * all-photos source.
 */
package it.selretra.app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.bean.Bucket;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.NoteManager;
import it.selretra.app.model.Direction;
import it.selretra.app.service.SvcTestSupport;

/** A photo taken while the home list shows joins all photos and its album, not a deck or another album. */
@RunWith(RobolectricTestRunner.class)
public class DefaultDataLoaderTest {

    @Test
    public void newPhotoJoinsAllPhotosButNoDeckOrOtherAlbum() throws Exception {
        SvcTestSupport.install();
        Note filed = SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 60000L, 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        Deck trips = new Deck();
        trips.deckName = "Trips";
        // insertDeck's return value replaces the local deck, and that returned object is what the
        // note is assigned to and what the loader is later given.
        trips = DeckDao.insertDeck(db, trips);
        NoteManager.assignNoteToDeck(db, filed, trips);
        DefaultDataLoader loader = new DefaultDataLoader();
        // A null source with DESC is the all-photos list, newest first.
        loader.load(SvcTestSupport.app(), null, Direction.DESC, false);
        Note taken = SvcTestSupport.addNote("b.png", System.currentTimeMillis(), 0, 0);

        // applyChange returns true when the note is taken into the list. Being the newest, it
        // lands at index 0.
        assertTrue(loader.applyChange(SvcTestSupport.app(), "Note", "create", taken));
        assertEquals(taken, loader.getNotes().get(0));
        loader.reload(SvcTestSupport.app(), trips, Direction.DESC, false);
        // With the deck as source, the new note, which belongs to no deck, is refused.
        assertFalse(loader.applyChange(SvcTestSupport.app(), "Note", "create", taken));
        Bucket screenshots = new Bucket();
        screenshots.id = 2;
        loader.reload(SvcTestSupport.app(), screenshots, Direction.DESC, false);
        assertFalse(loader.applyChange(SvcTestSupport.app(), "Note", "create", taken));
        // The album view holds none of the seeded notes, and the refused change adds none.
        assertEquals(0, loader.getNotes().size());
    }
}
