package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.TagManager;
import it.selretra.app.service.SearchResultService;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.service.TagSaveService;

/** J14: the selfie results show the selfies, and a photo taken while the screen was away joins them as a selfie. */
@RunWith(RobolectricTestRunner.class)
public class PhotolyticsSelfieSearchResultActivityTest {

    private final List<ServiceController<SearchResultService>> services = new ArrayList<>();

    @After
    public void stopServices() {
        for (ServiceController<SearchResultService> service : services) {
            service.destroy();
        }
    }

    @Test
    public void photoTakenWhileAwayIsTaggedAsSelfie() throws Exception {
        SvcTestSupport.install();
        Note selfie = SvcTestSupport.addNote("a.png", System.currentTimeMillis() - 1000, 0, 0);
        SQLiteDatabase db = DatabaseHelper.getInstance(SvcTestSupport.app()).getWritableDatabase();
        TagManager.addTagToNote(db, selfie, "Selfie", "exif", "camera", "en_US");
        ArrayList<Tag> tags = new ArrayList<Tag>();
        tags.add(DatabaseController.getTag(SvcTestSupport.app(), "Selfie", "exif", "camera", null));

        Intent intent = new Intent(SvcTestSupport.app(), PhotolyticsSelfieSearchResultActivity.class).putExtra("tags", tags);
        ActivityController<PhotolyticsSelfieSearchResultActivity> controller = Robolectric
                .buildActivity(PhotolyticsSelfieSearchResultActivity.class, intent).setup();
        SearchActivityTest.runSearch(services);
        assertEquals(Arrays.asList(selfie), SearchActivityTest.shownNotes(controller.get()));

        controller.pause().stop();
        Note taken = SvcTestSupport.addNote("b.png", System.currentTimeMillis(), 0, 0);
        controller.restart().start().resume();

        assertEquals(Arrays.asList(taken, selfie), SearchActivityTest.shownNotes(controller.get()));
        boolean queued = false;
        for (Intent tagging : SvcTestSupport.started(TagSaveService.class)) {
            List<String> ids = tagging.getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY);
            queued |= ids != null && ids.contains(taken.noteId)
                    && "Selfie".equals(tagging.getStringExtra(TagSaveService.INTENT_EXTRA_TAG_TERM_KEY));
        }
        assertTrue("the new photo is queued to be tagged Selfie", queued);
    }
}
