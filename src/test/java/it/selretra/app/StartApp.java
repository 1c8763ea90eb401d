/*
 * Runs the app end to end under Robolectric with native graphics. Four solid-colour JPEGs are
 * written into album folders in the cache directory and registered with the media store provider.
 * MainActivity is launched through the test helpers, and the main looper is pumped for about two
 * seconds. The rendered decor view is then saved as a PNG, and the notes on the home grid are
 * printed. Nothing is asserted; the output is the file and the console listing.
 */
package it.selretra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import it.selretra.app.activity.HomeTestSupport;
import it.selretra.app.activity.MainActivity;
import it.selretra.app.bean.Note;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.stubs.MediaStoreStubProvider;

/**
 * The start command (README): LaunchActivity on a device stand-in holding a few photos, then MainActivity with
 * the intent it starts; DataSyncService imports the photos; the home screen is written to target/home.png and
 * what the grid shows is printed. Not a test of the suite: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        SvcTestSupport.install();
        int[] colours = {Color.rgb(200, 80, 60), Color.rgb(60, 140, 200), Color.rgb(90, 170, 90), Color.rgb(230, 190, 60)};
        String[] albums = {"Camera", "Camera", "Holidays", "Screenshots"};
        // One day in milliseconds; photo i is dated (4 - i) days back, so photo0 is the oldest at
        // four days and photo3 the newest at one day.
        long day = 24 * 3600 * 1000L;
        for (int i = 0; i < colours.length; i++) {
            File dir = new File(SvcTestSupport.app().getCacheDir(), "DCIM/" + albums[i]);
            dir.mkdirs();
            File file = new File(dir, "photo" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            write(bitmap, Bitmap.CompressFormat.JPEG, file);
            MediaStoreStubProvider.addImage(SvcTestSupport.app().getContentResolver(), file,
                    System.currentTimeMillis() - (colours.length - i) * day, albums[i], 0, 0);
        }
        ActivityController<MainActivity> main = HomeTestSupport.launch(colours.length);
        Activity activity = main.get();
        // Twenty rounds of idling the main looper with 100 ms sleeps give background work about
        // two seconds to post its results before the screenshot.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView().getRootView();
        // Math.max(1, …) keeps createBitmap from throwing if the root has not been laid out and
        // reports a width or height of 0.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/home.png");
        png.getParentFile().mkdirs();
        write(shot, Bitmap.CompressFormat.PNG, png);
        List<Note> shown = HomeTestSupport.shownNotes(activity);
        System.out.println("Home screen: " + activity.getClass().getSimpleName() + ", grid shows " + shown.size() + " notes:");
        for (Note note : shown) {
            System.out.println("  " + note.imagePath + " (taken " + new java.util.Date(note.dateTaken) + ")");
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void write(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 90, bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
    }
}
