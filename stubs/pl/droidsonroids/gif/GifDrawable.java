/*
 * Stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose decoder is native
 * Android code that cannot load on the JVM. Only the members the app calls. It accepts GIF data
 * only (anything else throws IOException, as the library does), decodes it with the platform's
 * BitmapFactory and shows its first frame.
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {

    private boolean playing = true;

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, decode(res.openRawResource(id)));
    }

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        super(null, decode(resolver.openInputStream(uri)));
    }

    private static Bitmap decode(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no input");
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("not a GIF");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("undecodable GIF");
        }
        return bitmap;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isRunning() {
        return playing;
    }

    @Override
    public void start() {
        // Only the flag changes here. The library's start and stop resume and pause frame
        // rendering, while this stub never animates and always draws the first frame.
        playing = true;
    }

    @Override
    public void stop() {
        playing = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (getBitmap() != null && !getBitmap().isRecycled()) {
            super.draw(canvas);
        }
    }

    public void recycle() {
        playing = false;
        if (getBitmap() != null) {
            getBitmap().recycle();
        }
    }
}
