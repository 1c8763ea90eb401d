/*
 * Loads the image named by the first argument through the shared ImageLoader on a background
 * thread, blurs it with radius 5, then puts it into the given image view and makes the reveal view
 * visible.
 */
package it.selretra.app.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import it.selretra.app.util.BitmapBlur;

class ImageBlurUIAsynTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView imageView;
    private View revealView;

    @Override
    protected Bitmap doInBackground(String... url) {
        String newUrl = ImageDownloader.Scheme.FILE.b(url[0]);

        ImageSize mTargetSize = new ImageSize(200, 200);
        // loadImageSync blocks until decoding ends, which is why it runs in doInBackground; the
        // 200x200 ImageSize is the decode target.
        Bitmap loadedImage = ImageLoader.getInstance().loadImageSync(newUrl, mTargetSize);

        // A null or recycled bitmap yields null, so onPostExecute then clears the image view but
        // still shows the reveal view.
        if (loadedImage != null && !loadedImage.isRecycled()) {
            loadedImage = BitmapBlur.blur(loadedImage, 5);
        } else {
            return null;
        }

        return loadedImage;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        imageView.setImageBitmap(result);
        revealView.setVisibility(View.VISIBLE);
    }

    public ImageBlurUIAsynTask(ImageView imageView, View revealView) {
        this.imageView = imageView;
        this.revealView = revealView;
    }
}
