/*
 * Checks that a place search shows only the photo near its coordinates and that tapping it opens
 * the detail screen. Two media photos are first imported by starting DataSyncService, and the test
 * waits on the notes table until both rows exist. SearchResultActivity is then built with lat/lng
 * extras, its grid is polled through HomeTestSupport, and the intent started by the tap is
 * inspected.
 */
package it.selretra.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.selretra.app.activity.DetailLayoutActivity;
import it.selretra.app.activity.HomeTestSupport;
import it.selretra.app.activity.SearchResultActivity;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.service.DataSyncService;
import it.selretra.app.service.SvcTestSupport;

/** The results grid shows SearchResultService's notes; a tap opens the detail on them (data_source 1). */
@RunWith(RobolectricTestRunner.class)
public class SearchResultGridLayoutFragmentTest {

    @Test
    public void placeResultsShowAndATapOpensTheirDetail() throws Exception {
        SvcTestSupport.install();
        long now = System.currentTimeMillis();
        SvcTestSupport.addPhoto("rome.png", now - 3600000L, "Camera", 41.9, 12.5);
        SvcTestSupport.addPhoto("oslo.png", now - 7200000L, "Camera", 59.9, 10.7);
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1. The import is then
        // awaited by polling the notes table for both rows, for up to 15000 ms.
        Robolectric.buildService(DataSyncService.class, new Intent()).create().startCommand(0, 1);
        SvcTestSupport.waitFor("the import", () -> {
            List<Note> notes = DatabaseController.getAllNotes(SvcTestSupport.app());
            return notes != null && notes.size() == 2;
        }, 15000);

        // The coordinates match rome.png exactly, while oslo.png lies far away, so the grid is
        // expected to hold that one photo.
        Intent search = new Intent(SvcTestSupport.app(), SearchResultActivity.class).putExtra("lat", 41.9).putExtra("lng", 12.5);
        final ActivityController<SearchResultActivity> results = Robolectric.buildActivity(SearchResultActivity.class, search).setup();
        HomeTestSupport.waitFor("the place's photo", () -> HomeTestSupport.shownNotes(results.get()).size() == 1);
        // The regex strips everything up to the last slash; for example "/x/y/rome.png" becomes
        // "rome.png".
        assertEquals("rome.png", HomeTestSupport.shownNotes(results.get()).get(0).imagePath.replaceAll(".*/", ""));

        HomeTestSupport.tap(results.get(), 0, false);
        Intent detail = shadowOf(results.get()).getNextStartedActivity();
        assertEquals(DetailLayoutActivity.class.getName(), detail.getComponent().getClassName());
        // The tapped cell is the first one, so position is 0; a -1 default would flag an absent
        // extra.
        assertEquals(0, detail.getIntExtra("position", -1));
        assertEquals(1, detail.getIntExtra("data_source", -1));
        // Takes the activity through its teardown so it does not outlive the test.
        results.pause().stop().destroy();
    }
}
