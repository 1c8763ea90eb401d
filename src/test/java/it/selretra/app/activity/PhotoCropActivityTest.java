/*
 * Checks the avatar crop screen on a solid red 400 by 400 PNG written to a cache file and handed
 * to the screen by path. Pressing done should return RESULT_OK with a URI to a square image that
 * is still red at its centre. Pressing back should return RESULT_CANCELED, and once the activity
 * is destroyed, no picture may be left at that path.
 */
package it.selretra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import it.selretra.app.R;
import it.selretra.app.service.SvcTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PhotoCropActivityTest {

    /**
     * The same cache file is written by cropRedPicture and checked by the back test after destroy.
     */
    private final File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".temp_avatar.avatar");

    private ActivityController<PhotoCropActivity> cropRedPicture() throws Exception {
        Bitmap source = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // With a single colour, any area cut from the picture is red, so the centre-pixel check
        // does not depend on where the circle falls.
        source.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Robolectric.buildActivity(PhotoCropActivity.class,
                new Intent().putExtra("image_path", picture.getAbsolutePath())).setup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the avatar is cut from what the screen draws
    public void doneSavesThePictureUnderTheCircleAndReturnsItsUri() throws Exception {
        ActivityController<PhotoCropActivity> crop = cropRedPicture();
        ImageView shown = crop.get().findViewById(R.id.iv_picture);
        SvcTestSupport.waitFor("the picture", () -> shown.getDrawable() != null, 5000); // the loader decodes on its own thread
        crop.get().findViewById(R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(crop.get()).getResultIntent().getData().getPath());
        // The saved avatar must be square, whatever the shape of the screen it was cut from.
        assertEquals(saved.getWidth(), saved.getHeight());
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The thresholds leave room for scaling and blending rather than requiring exact red.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 50);
    }

    @Test
    public void backCancelsAndDropsTheTempPicture() throws Exception {
        ActivityController<PhotoCropActivity> crop = cropRedPicture();
        crop.get().onBackPressed();

        assertTrue(crop.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop.get()).getResultCode());
        crop.pause().stop().destroy();
        // This check runs after destroy, the step at which the screen removes the temp picture.
        assertFalse(picture.exists());
    }
}
