/*
 * Gives a pinch-zoom ImageViewTouch the same GIF-first loading as the plain GIF view: inflation
 * attributes and the resource, background and URI setters each try a GifDrawable and fall back to
 * the superclass loader on failure. Both constructors read the attributes first and then fix the
 * display type. On detach, a GIF image that is still playing is stopped and recycled.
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

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.selretra.app.util.Logger;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Zoomable ImageViewTouch that uses the same GIF loading and fallback as SelretraGifImageView. It
 * always displays fit-to-screen.
 */
public class SelretraGifImageViewTouch extends ImageViewTouch {
    private static final File externalStorageDir = Environment.getExternalStorageDirectory();
	
	public SelretraGifImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadDrawableAttributes(attrs, getResources());
		// Set in both constructors, so the display type does not depend on which constructor
		// inflation uses.
		setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
	}

	public SelretraGifImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDrawableAttributes(attrs, getResources());
		setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
	}

	@Override
	public void setImageResource(int resId) {
		// Image resources go through the GIF attempt, and non-GIF ids fall back to
		// ImageViewTouch's own loading.
		applyGifDrawable(true, resId, getResources());
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}
	
	@Override
	public void setBackgroundResource(int resId) {
		// The background uses the same GIF attempt as the image, with isSource false.
		applyGifDrawable(false, resId, getResources());
	}

	/**
	 * Re-applies android:src and android:background as GIFs, and skips preview mode. A value of -1
	 * or less means the attribute is missing or not a reference, and non-drawable types are left
	 * as the superclass set them.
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
	 * A decode failure (IOException or missing id) calls the superclass setter directly, so the
	 * fallback does not re-enter this override.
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
		// A null URI and a URI that is not a GIF both end in super.setImageURI.
		if (uri != null) {
			try {
                final GifDrawable gifDrawable = new GifDrawable(getContext().getContentResolver(), uri);
				setImageDrawable(gifDrawable);
				return;
			} catch (IOException e) {
				// fall through
			}
		}
		super.setImageURI(uri);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Drawable d = this.getDrawable();
		// Stop and recycle both run only while the GIF is still playing; a GIF that was already
		// stopped is left as it is.
		if(d != null && d instanceof GifDrawable){
			final GifDrawable gif = (GifDrawable) d;
			if(gif.isPlaying()){
				gif.stop();
				gif.recycle();
				Logger.logDebug("GifImageView", "===destoryed===");
			}
		}
	}
	
	
	
}
