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
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import it.selretra.app.R;

@RunWith(RobolectricTestRunner.class)
public class PhotoCropActivityTest {

    @Test
    public void doneSavesTheCircleAsTheAvatarAndDropsTheTempPicture() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), ".temp_avatar.avatar");
        Bitmap source = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        ActivityController<PhotoCropActivity> crop = Robolectric.buildActivity(PhotoCropActivity.class,
                new Intent().putExtra("image_path", picture.getAbsolutePath())).setup();
        crop.get().findViewById(R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        Uri avatar = shadowOf(crop.get()).getResultIntent().getData();
        Bitmap saved = BitmapFactory.decodeFile(avatar.getPath());
        assertTrue(saved.getWidth() > 0);
        assertEquals(saved.getWidth(), saved.getHeight());

        crop.pause().stop().destroy();
        assertFalse(picture.exists());
    }
}
