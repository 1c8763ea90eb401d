/*
 * Opens the selfie results for one note tagged Selfie, stops the screen, adds a new photo, then
 * restarts the screen. On return, the new photo must appear first in the grid. A TagSaveService
 * start must also list the new photo's id with the Selfie term, which shows that photos taken
 * while the screen was away are queued for the selfie tag.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.selretra.app.bean.Note;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.service.TagSaveService;

/** The selfie results show the selfies, and a photo taken while the screen was away joins them as a selfie. */
@RunWith(RobolectricTestRunner.class)
public class PhotolyticsSelfieSearchResultActivityTest extends SearchResultTestCase {

    @Test
    public void photoTakenWhileAwayIsTaggedAsSelfie() throws Exception {
        SvcTestSupport.install();
        Note selfie = SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 1000, 0, 0);
        Intent intent = new Intent(SvcTestSupport.app(), PhotolyticsSelfieSearchResultActivity.class)
                .putExtra("tags", tag("Selfie", "exif", "camera", selfie));
        ActivityController<PhotolyticsSelfieSearchResultActivity> controller = Robolectric
                .buildActivity(PhotolyticsSelfieSearchResultActivity.class, intent).setup();
        runSearch();
        assertEquals(Arrays.asList(selfie), shownNotes(controller.get()));

        // Only pause and stop are called, not destroy, so restart, start and resume run on the
        // same activity instance that is read below.
        controller.pause().stop();
        Note taken = SvcTestSupport.addNote("b.png", System.currentTimeMillis(), 0, 0);
        controller.restart().start().resume();

        assertEquals(Arrays.asList(taken, selfie), shownNotes(controller.get()));
        boolean queued = false;
        for (Intent tagging : SvcTestSupport.started(TagSaveService.class)) {
            List<String> ids = tagging.getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY);
            // The null check skips TagSaveService starts that carry no note id list.
            queued |= ids != null && ids.contains(taken.noteId)
                    && "Selfie".equals(tagging.getStringExtra(TagSaveService.INTENT_EXTRA_TAG_TERM_KEY));
        }
        assertTrue("the new photo is queued to be tagged Selfie", queued);
    }
}
