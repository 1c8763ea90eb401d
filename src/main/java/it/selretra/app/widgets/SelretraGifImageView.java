/*
 * Shows drawable resources and content URIs as animated GIFs when they decode as GIFs, and
 * otherwise falls back to ordinary ImageView loading. XML inflation (android:src and
 * android:background) and the setImageResource, setBackgroundResource and setImageURI overrides
 * all go through the same attempt: build a GifDrawable, or hand the id or URI to the superclass if
 * that throws. When the view leaves the window, a GifDrawable held as its image is stopped and
 * recycled.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.selretra.app.util.Logger;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class SelretraGifImageView extends ImageView {
    private static final File externalStorageDir = Environment.getExternalStorageDirectory();
	
	private ProgressBar progressBar = null;
	
	public SelretraGifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadDrawableAttributes(attrs, getResources());
	}

	public SelretraGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDrawableAttributes(attrs, getResources());
	}

	@Override
	public void setImageResource(int resId) {
		// Goes through the GIF attempt with isSource true, so a non-GIF id still displays through
		// the superclass fallback in applyGifDrawable.
		applyGifDrawable(true, resId, getResources());
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}
	
	@Override
	public void setBackgroundResource(int resId) {
		// Same as setImageResource, but the result becomes the background.
		applyGifDrawable(false, resId, getResources());
	}

	/**
	 * Re-applies android:src and android:background through the GIF attempt, and does nothing in
	 * layout-editor preview. The -1 default and the > 0 check skip attributes that are absent or
	 * not resource references. The type-name check skips non-drawable resources such as colors,
	 * leaving them as the superclass set them.
	 */
	@SuppressLint("NewApi")
	private void loadDrawableAttributes(AttributeSet attrs, Resources resources) {
		if (attrs == null || resources == null) return;
		if (isInEditMode()) return;
		int viewResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
		if (viewResId > 0 && "drawable".equals(resources.getResourceTypeName(viewResId))) {
			applyGifDrawable(true, viewResId, resources);
		}
		int bkgResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
		if (bkgResId > 0 && "drawable".equals(resources.getResourceTypeName(bkgResId)))
			applyGifDrawable(false, bkgResId, resources);
	}

	/**
	 * Decodes resId as a GIF and installs it as image or background according to isSource. On
	 * IOException (the data is not a GIF) or a missing id, it calls the superclass setter
	 * directly, which bypasses this class's overrides and so cannot loop back here.
	 */
	private void applyGifDrawable(boolean isSource, int resId, Resources resources) {
		try {
            final GifDrawable gifDrawable = new GifDrawable(resources, resId);
			if (isSource) {
				setImageDrawable(gifDrawable);
			} else {
				setBackgroundDrawable(gifDrawable);
			}
		} catch (IOException | Resources.NotFoundException e) {
			if (isSource) {
				super.setImageResource(resId);
			} else {
				super.setBackgroundResource(resId);
			}
		}
	}
	
	@Override
	public void setImageURI(Uri uri) {
		// A null URI skips decoding and goes straight to the superclass.
		if (uri != null) {
			try {
                final GifDrawable gifDrawable = new GifDrawable(getContext().getContentResolver(), uri);
				setImageDrawable(gifDrawable);
				return;
			} catch (IOException e) {
				// fall through
			}
		}
		// Reached both for a null URI and for any URI whose content the GIF decoder could not
		// read.
		super.setImageURI(uri);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Logger.logDebug("GifImageView", "");
		super.onDetachedFromWindow();
		// Only the image drawable is examined here; a GIF installed as background is not touched.
		Drawable d = this.getDrawable();
		boolean isGif = d instanceof GifDrawable;
		boolean isNormal = d instanceof Drawable;
		Logger.logDebug("GifImageView", "===isGif===" + isGif + "===isNormal===" + isNormal);
		if(d != null && d instanceof GifDrawable){
			final GifDrawable gif = (GifDrawable) d;
			if(gif.isPlaying()){
				gif.stop();
			}
			// Recycled whether or not it was playing, which releases the decoder's native memory.
			gif.recycle();
			Logger.logDebug("GifImageView", "===destoryed GifDrawable===");
		}
	}
	
}
