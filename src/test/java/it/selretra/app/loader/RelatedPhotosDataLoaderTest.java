/*
 * Checks RelatedPhotosDataLoader's choice and order for one source note. One note sits next to the
 * source's coordinates but about 2000 days earlier. Ten more notes sit at 0,0 within ten minutes
 * of the source. After loading, a modified copy is passed to applyChange, and the changed text
 * should appear at the same index.
 */
package it.selretra.app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.selretra.app.bean.Note;
import it.selretra.app.model.Direction;
import it.selretra.app.service.SvcTestSupport;

/** Related photos: the notes taken nearby, filled up with the notes nearest in time; edits replace them. */
@RunWith(RobolectricTestRunner.class)
public class RelatedPhotosDataLoaderTest {

    @Test
    public void nearbyNotesComeFirstThenNearestInTimeAndModifyReplaces() throws Exception {
        SvcTestSupport.install();
        long day = 86400000L;
        // The source is placed a day back, so the ten time neighbours are all in the past relative
        // to now.
        long now = System.currentTimeMillis() - day;
        Note source = SvcTestSupport.addNote("source.png", now, 41.9, 12.5);
        // The offset of 0.0001 degrees keeps this note close to the source in place, while the
        // 2000-day gap puts it far away in time.
        Note nearby = SvcTestSupport.addNote("nearby.png", now - 2000 * day, 41.9001, 12.5001);
        for (int i = 1; i <= 10; i++) {
            SvcTestSupport.addNote("t" + i + ".png", now - i * 60000L, 0, 0);
        }

        RelatedPhotosDataLoader loader = new RelatedPhotosDataLoader();
        loader.load(SvcTestSupport.app(), source, Direction.DESC, false);
        ArrayList<Note> related = loader.getNotes();
        // There are eleven candidates besides the source (nearby plus ten), yet ten come back,
        // with the nearby note first.
        assertEquals(10, related.size());
        assertEquals(nearby, related.get(0));
        assertTrue(!related.contains(source));

        // The note as the "modify" broadcast brings it: another copy, with the new text.
        Note edited = SvcTestSupport.notes().get(SvcTestSupport.notes().indexOf(related.get(3)));
        edited.text = "at the beach";
        // A "modify" change returns true and replaces the entry in place, keeping index 3.
        assertTrue(loader.applyChange(SvcTestSupport.app(), "Note", "modify", edited));
        assertEquals("at the beach", loader.getNotes().get(3).text);
    }
}
