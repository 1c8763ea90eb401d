/*
 * Walks the avatar pick flow over three photos in the media store. The grid shows them newest
 * first in three columns, and the album drop-down narrows it to Camera. A tap then starts
 * PhotoCropActivity with the picture's path, and the crop result is passed straight back as this
 * screen's result. Grid items are cursors, so path reads their _data column to identify each one.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.selretra.app.R;
import it.selretra.app.service.SvcTestSupport;

/** The device's photos newest first, the album filter, pick then crop gives the result. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickActivityTest {

    @Test
    public void albumFilterThenPickAndCropReturnsTheCroppedAvatar() throws Exception {
        SvcTestSupport.install();
        // Two Camera photos bracket a Screenshots one, with timestamps rising from old to shot to
        // new.
        SvcTestSupport.addNote("old.png", 1431000000000L, 0, 0);
        SvcTestSupport.addPhoto("shot.png", 1432000000000L, "Screenshots", 0, 0);
        SvcTestSupport.addNote("new.png", 1433000000000L, 0, 0);

        PhotoPickActivity activity = Robolectric.buildActivity(PhotoPickActivity.class).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gv_images);
        SvcTestSupport.waitFor("every photo", () -> grid.getAdapter().getCount() == 3, 10000);
        assertEquals(3, grid.getNumColumns());
        assertTrue(path(grid, 0).endsWith("new.png"));

        activity.findViewById(R.id.layout_drop_down_menu).performClick();
        ListView albums = (ListView) activity.findViewById(R.id.lv_drop_down_menu);
        assertEquals(2, albums.getAdapter().getCount()); // all photos, then the Camera album
        albums.getAdapter().getView(1, null, albums).performClick();
        // The Camera filter drops the screenshot, leaving new then old.
        SvcTestSupport.waitFor("the Camera album only", () -> grid.getAdapter().getCount() == 2, 10000);
        assertTrue(path(grid, 1).endsWith("old.png"));

        // Row 1 of the filtered grid is the older Camera photo, whose path the crop request must
        // carry.
        grid.performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(activity);
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(PhotoCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(path(grid, 1), crop.getStringExtra("image_path"));

        Uri avatar = Uri.parse("file:///sdcard/.vibinavatar/.avatar.avatar");
        // The crop result's URI is relayed unchanged as this activity's result, and the picker
        // then finishes.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(avatar));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(avatar, shadow.getResultIntent().getData());
    }

    private static String path(GridView grid, int position) {
        Cursor cursor = (Cursor) grid.getAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex("_data"));
    }
}
