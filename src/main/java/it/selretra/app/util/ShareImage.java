/*
 * Renders shareable images on Android canvases and writes them to external storage.
 * renderPhotoNoteCard stacks a photo, an optional note block colored from the photo's vibrant
 * Palette swatch, and an optional map with an address band. createProfileBanner builds a banner
 * from a center-cropped background, a tint, an optional foreground resource, text lines and, when
 * one is stored in Prefs, a circular avatar. Both scale every dp and sp size by the output width
 * over the ScreenUtils.getScreenWidth value, so sizes keep their on-screen proportion to the
 * width. saveBitmapToShareUri turns either result into a JPEG file URI.
 */
package it.selretra.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.graphics.Palette;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.androidquery.AQuery;

import it.selretra.app.bean.Note;
import it.selretra.app.bean.Venue;
import it.selretra.app.framework.util.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public final class ShareImage {
	
	/**
	 * These sizes are static and shared across calls; renderPhotoNoteCard reassigns every one of
	 * them at its start, so their values only mean anything during a call.
	 */
	private static float sourceWidth;
	
	/**
	 * Holds the ScreenUtils.getScreenWidth value, the divisor that turns on-screen pixel sizes
	 * into sizes proportional to sourceWidth.
	 */
	private static float displayDensity;
	
	private static float captionSize;
	
	private static float titleSize;
	
	private static float bodySize;
	
	private static float smallPadding;
	
	private static float sidePadding;
	
	private static float mapHeight;
	
	private static float gapSize;
	
	private static float footerOffset;

	/**
	 * Returns null for a null or recycled source, otherwise a new RGB_565 bitmap as wide as the
	 * source. A map is added only if aquery.getCachedImage returns a usable bitmap for the built
	 * URL.
	 */
	public static Bitmap renderPhotoNoteCard(
			final Context context, 
			final Bitmap sourceBitmap, 
			final Venue venue, 
			final Note note) {
		
		Bitmap targetBitmap;
		
		if (sourceBitmap == null || sourceBitmap.isRecycled()) {
			
			return null;
		}
		
		sourceWidth = sourceBitmap.getWidth();
		
		displayDensity = ScreenUtils.getScreenWidth(context);
		
		// Each size is its on-screen pixel size scaled by sourceWidth / displayDensity. For
		// example, with a 2160-pixel-wide photo, displayDensity 1080 and 16sp converting to 48 px,
		// bodySize is 2160 * 48 / 1080 = 96.
		captionSize = sourceWidth * ScreenUtils.spToPx(context, 12.0f) / displayDensity;
		
		titleSize = sourceWidth * ScreenUtils.spToPx(context, 14.0f) / displayDensity;
		
		bodySize = sourceWidth * ScreenUtils.spToPx(context, 16.0f) / displayDensity;
		
		smallPadding = sourceWidth * ScreenUtils.dpToPx(context, 8.0f) / displayDensity;
		
		sidePadding = sourceWidth * ScreenUtils.dpToPx(context, 16.0f) / displayDensity;
		
		mapHeight = sourceWidth * ScreenUtils.dpToPx(context, 186.0f) / displayDensity;
		
		gapSize = sourceWidth * ScreenUtils.dpToPx(context, 16.0f) / displayDensity;
		
		footerOffset = sourceWidth * ScreenUtils.dpToPx(context, 24.0f) / displayDensity;
		
		// Create bitmap config.
		final Bitmap.Config TARGET_BITMAP_CONFIG = Bitmap.Config.RGB_565;
		
		// Note layout parameters.
		float noteBodyHeight = 0.0f;
		
		float noteBodyX = sidePadding;
		
		// The note body starts footerOffset below the bottom edge of the photo.
		float noteBodyY = sourceBitmap.getHeight() + footerOffset;
		
		float noteTitleX = 0.0f;
		
		float noteTitleY = 0.0f;
		
		float noteSubtitleX = 0.0f;
		
		float noteSubtitleY = 0.0f;
		
		// True if needs body and draw title.
		boolean needsBodyAndTitle = false;
		
		// Paint
		TextPaint bodyPaint = null;
		
		TextPaint titlePaint = null;
		
		TextPaint subtitlePaint = null;
		
		int titleColorWithAlpha = Color.argb(32, 255, 255, 255);
		
		int captionColorWithAlpha = Color.argb(132, 255, 255, 255);
		
		// Create note layout.
		StaticLayout noteBodyLayout = null;
		
		StaticLayout noteTitleLayout = null;
		
		StaticLayout noteSubtitleLayout = null;
		
		// All three text layouts are built only when the note has text, so the title and date are
		// never drawn without a body. Each wraps to the photo width minus both side paddings.
		if (TextUtils.isEmpty(note.text) == false) {
			
			needsBodyAndTitle = true;
		
			// Note body.
			bodyPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			
			bodyPaint.setColor(Color.rgb(0, 0, 0));
			
			bodyPaint.setTextSize(bodySize);
			
			noteBodyLayout = new StaticLayout(
					note.text,
					bodyPaint, 
					(int) (sourceBitmap.getWidth() - 2 * sidePadding),
					Layout.Alignment.ALIGN_NORMAL, 
					1.0f, 
					0.0f, 
					false);
			
			noteBodyHeight = noteBodyLayout.getHeight();
			
			// Note title.
			titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			
			// The colors set on the body, title and date paints here are replaced before drawing.
			// Only size, typeface and alignment affect the layouts measured here.
			titlePaint.setColor(Color.WHITE);
			
			titlePaint.setAlpha(1);
			
			titlePaint.setTextSize(titleSize);
			
			titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

			// With Paint.Align.RIGHT each line extends leftward from the layout origin. This is
			// why the title and date are later translated to the right padding edge.
			titlePaint.setTextAlign(Paint.Align.RIGHT);
			
			noteTitleLayout = new StaticLayout(
					"Photo Notes", 
					titlePaint, 
					(int) (sourceBitmap.getWidth() - 2 * sidePadding),
					Layout.Alignment.ALIGN_NORMAL, 
					1.0f, 
					0.0f, 
					false);
			
			// Note subtitle.
			subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			
			subtitlePaint.setColor(Color.WHITE);
			
			subtitlePaint.setAlpha(40);
			
			subtitlePaint.setTextSize(captionSize);
			
			subtitlePaint.setTextAlign(Paint.Align.RIGHT);
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy, h:mm a");
			
			// SimpleDateFormat built from a pattern alone uses the default locale and time zone.
			String formattedTime = simpleDateFormat.format(Long.valueOf(note.dateTaken)); 
			
			noteSubtitleLayout = new StaticLayout(
					formattedTime, 
					subtitlePaint, 
					(int) (sourceBitmap.getWidth() - 2 * sidePadding),
					Layout.Alignment.ALIGN_NORMAL, 
					1.0f, 
					0.0f, 
					false);
			
			// Note positions.
			noteTitleX = sourceBitmap.getWidth() - sidePadding;
			
			// The title sits gapSize below the body, and the date sits directly under the title.
			noteTitleY = noteBodyY + noteBodyHeight + gapSize;
			
			noteSubtitleX = sourceBitmap.getWidth() - sidePadding; 
			
			noteSubtitleY = noteTitleY + noteTitleLayout.getHeight();
		}
		
		// Calculate canvas size.
		float canvasHeight = sourceBitmap.getHeight();
		
		float canvasWidth = sourceBitmap.getWidth();
		
		// Without note text the canvas is just the photo. With text it is photo + footerOffset +
		// body + gap + title + date + gap; for example 1000 + 48 + 200 + 32 + 40 + 30 + 32 = 1382.
		if (needsBodyAndTitle == true) {
			
			canvasHeight = sourceBitmap.getHeight() + footerOffset;// caption margin.
			
			canvasHeight += noteBodyHeight; // note body height.
			
			canvasHeight += gapSize; // gap.
			
			canvasHeight += noteTitleLayout.getHeight();
			
			canvasHeight += noteSubtitleLayout.getHeight();
			
			canvasHeight += gapSize; // gap;
		}
		
		// The height reached here, before any map, is kept as noteAreaHeight. The colored note
		// background is filled only down to it.
		Logger.logDebug("SZ", "1. canvasHeight size is >>>>>" + canvasHeight);
		
		// Bottom of the note area, without the map.
		float noteAreaHeight = canvasHeight;

		// get static map.
		double mapLatitude = note.latitude / 10000.0;
		
		double mapLongitude = note.longitude / 10000.0; 
		
		AQuery aquery = new AQuery(context);
		
		String mapImageUrl = MapUrlBuilder.buildStaticMapUrl(mapLatitude, mapLongitude);
		
		Logger.logDebug("SZ", "mapImageUrl====>" + mapImageUrl);
		
		Bitmap mapBitmap = null;
		
		if (TextUtils.isEmpty(mapImageUrl) == false) {
		
			mapBitmap = aquery.getCachedImage(mapImageUrl);
		}
		
		// Without a usable map, mapHeight is zeroed and no space is reserved. Otherwise the canvas
		// grows by the map plus one gap above and one below it.
		if (mapBitmap == null || mapBitmap.isRecycled() == true) {
			
			mapHeight = 0;
			
			Logger.logDebug("SZ", ">>>no static map<<<");
			
		} else {
			
			canvasHeight += mapHeight + gapSize * 2;
			
			Logger.logDebug("SZ", ">>>has static map<<<");
		}
		
		// Create target bitmap and palette.
		targetBitmap = Bitmap.createBitmap((int) canvasWidth, (int) canvasHeight, TARGET_BITMAP_CONFIG);
		
		// The Palette is taken from an RGB_565 copy, and that copy, not sourceBitmap, is drawn at
		// the top.
		Bitmap picture = sourceBitmap.copy(TARGET_BITMAP_CONFIG, true);

		Palette palette = Palette.generate(picture);
		
		int swatchColor = Color.rgb(255, 255, 255);
		
		int textColor = Color.rgb(0, 0, 0);

		// The defaults are a white note area, black text, and white-based translucent title and
		// date colors. A vibrant swatch replaces them with its color and its body text color,
		// keeping alpha 32 for the title and 132 for the date.
		if (palette != null) {
			
			Palette.Swatch paletteSwatch = palette.getVibrantSwatch();
			
			if (paletteSwatch != null) {
				
				swatchColor = paletteSwatch.getRgb();
				
				textColor = paletteSwatch.getBodyTextColor();
				
				titleColorWithAlpha = Color.argb(32, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
				
				captionColorWithAlpha = Color.argb(132, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
			}
		}
		
		// Create canvas
		Canvas canvas = new Canvas(targetBitmap);
		
		// SRC fills every pixel, including the margins around the map that nothing else covers.
		canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);

		Paint paint = new Paint();

		canvas.drawBitmap(picture, 0, 0, paint);
		
		// Draw body background.
		Paint backgroundPaint = new Paint();
		
		backgroundPaint.setColor(swatchColor);
		
		// Fills from the bottom of the photo to noteAreaHeight. When the note has no text these
		// are equal and nothing is filled.
		canvas.drawRect(0, picture.getHeight(), canvasWidth, noteAreaHeight, backgroundPaint);
		
		if (needsBodyAndTitle == true) {
			
			// Draw note.
			bodyPaint.setColor(textColor);
			
			titlePaint.setColor(titleColorWithAlpha);
			
			subtitlePaint.setColor(captionColorWithAlpha);
			
			// Draw text body.
			canvas.save();
			
			canvas.translate(noteBodyX, noteBodyY);
			
			noteBodyLayout.draw(canvas);
			
			canvas.restore();
			
			// Draw text title
			canvas.save();
			
			canvas.translate(noteTitleX, noteTitleY);
			
			noteTitleLayout.draw(canvas);
			
			canvas.restore();
			
			// Draw subbody.
			canvas.save();
			
			canvas.translate(noteSubtitleX, noteSubtitleY);
			
			noteSubtitleLayout.draw(canvas);
			
			canvas.restore();
		}
		
		// Draw map.
		int clipBoxLeft = 0;
		
		int clipBoxTop = 0;
		
		int clipBoxWidth = 0;
		
		int clipBoxHeight = 0;
		
		if (mapBitmap != null && mapBitmap.isRecycled() == false) {
			
			clipBoxLeft = 0;
			
			clipBoxTop = 0;
			
			clipBoxWidth = mapBitmap.getWidth();
			
			clipBoxHeight = mapBitmap.getHeight();
			
			// clipBox covers the whole map bitmap. The reused variables then become the
			// destination's left, top, right and bottom edges, since Rect takes edges rather than
			// width and height.
			Rect clipBox = new Rect(clipBoxLeft, clipBoxTop, clipBoxWidth, clipBoxHeight);
			
			// The map is stretched into a band that ends gapSize above the canvas bottom and is
			// inset smallPadding on both sides. Example: a 1500 by 2000 canvas with mapHeight 372,
			// gap 32 and smallPadding 16 gives the destination (16, 1596, 1484, 1968).
			clipBoxLeft = (int) smallPadding;
					
			clipBoxTop = (int) (canvasHeight - mapHeight - gapSize);// gap.
			
			clipBoxWidth = (int) (canvasWidth - smallPadding);
					
			clipBoxHeight = (int) (canvasHeight - gapSize);// gap.
			
			Rect targetRect = new Rect(clipBoxLeft, clipBoxTop, clipBoxWidth, clipBoxHeight);
			
			canvas.drawBitmap(mapBitmap, clipBox, targetRect, new Paint());
			
			if (venue != null && TextUtils.isEmpty(venue.address) == false) {
				
				// addrPaint.
				TextPaint addrPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
				
				addrPaint.setColor(Color.rgb(0xff, 0xff, 0xff));
				
				addrPaint.setTextSize(bodySize);
				
				// The text starts at 2 * smallPadding, so a width of sourceWidth minus 4 *
				// smallPadding ends it smallPadding inside the band's right edge.
				int maxTextWidth = (int) (sourceWidth - 2 * smallPadding - 2 * smallPadding);
				
				StaticLayout addrTextLayout = new StaticLayout(
						venue.address,
						addrPaint,
						maxTextWidth,
						Layout.Alignment.ALIGN_NORMAL, 
						1.2f, 
						0.0f, 
						false);
				
				int addressBgLeft = (int) smallPadding;
				
				// The translucent band ends at the map's bottom edge and is the text height plus 2
				// * gapSize tall. Drawn at addressBgTop + gapSize, the text keeps gapSize of band
				// above and below it.
				int addressBgTop = (int) (canvasHeight - addrTextLayout.getHeight() - gapSize - 2 * gapSize);
				
				int addressBgRight = (int) (sourceWidth - smallPadding);
				
				int addressBgBottom = (int) (canvasHeight - gapSize);
				
				Paint addrBgPaint = new Paint();
				
				addrBgPaint.setColor(Color.rgb(0, 0, 0));
				
				addrBgPaint.setAlpha(127);
				
				canvas.drawRect(addressBgLeft, addressBgTop, addressBgRight, addressBgBottom, addrBgPaint);
				
				int addrTextX = addressBgLeft * 2;
				
				int addrTextY = (int) (addressBgTop + gapSize);
				
				canvas.save();
				
				canvas.translate(addrTextX, addrTextY);
				
				addrTextLayout.draw(canvas);
				
				canvas.restore();
			}
		}
		
		return targetBitmap;

	}

	/**
	 * Scales bitmap to fill the whole canvas, cropping equally from both ends of the dimension
	 * that is relatively too long so the aspect ratio is kept. It then recycles bitmap, so callers
	 * must not use it afterwards. Example: a 1000x500 bitmap on a 400x400 canvas has ratios 2.5
	 * and 1.25, so the width is cropped to 400 * 500 / 400 = 500 and the source rect is (250, 0,
	 * 750, 500).
	 */
	private static void drawCenterCrop(Canvas canvas, Bitmap bitmap, Paint paint) {
		
		int canvasWidth = canvas.getWidth();
		
		int canvasHeight = canvas.getHeight();
		
		int bitmapWidth = bitmap.getWidth();
		
		int bitmapHeight = bitmap.getHeight();

		int dstLeft = 0;
		
		int dstTop = 0;

		int srcLeft = 0;
		
		int srcTop = 0;
		
		int srcRight = bitmapWidth;
		
		int srcBottom = bitmapHeight;

		float dstWidthRadio = (float) bitmapWidth / canvasWidth;
		
		float dstHeightRatio = (float) bitmapHeight / canvasHeight;
		
		if (dstHeightRatio < dstWidthRadio) {
			
			// The product and quotient are int arithmetic, so the kept size is rounded down before
			// it becomes a float.
			float scaleWidth = canvasWidth * bitmapHeight / canvasHeight;
			
			float clipArea = (bitmapWidth - scaleWidth) / 2.0f;
			
			srcRight = (int) (bitmapWidth - clipArea);
			
			srcLeft = (int) (srcLeft + clipArea);
			
		} else if (dstHeightRatio > dstWidthRadio) {
			
			float scaleHeight = canvasHeight * bitmapWidth / canvasWidth;
			
			float clipArea = (bitmapHeight - scaleHeight) / 2.0f;
			
			srcTop = (int) (srcTop + clipArea);
			
			srcBottom = (int) (bitmapHeight - clipArea);
		} 
			
		Rect src = new Rect(srcLeft, srcTop, srcRight, srcBottom);
		
		Logger.logDebug("FG", String.format("(%d, %d, %d, %d)", srcLeft, srcTop, srcRight, srcBottom));
		
		Rect dst = new Rect(dstLeft, dstTop, canvasWidth, canvasHeight);
		
		canvas.drawBitmap(bitmap, src, dst, paint);
		
		if (bitmap != null && bitmap.isRecycled() == false) {
			
			bitmap.recycle();
		}
	}

	/**
	 * The output width is the foreground resource's width when it decodes, otherwise the screen
	 * width value; the height is 280dp scaled by the same ratio. The background is recycled by
	 * drawCenterCrop, so callers must not reuse it. line3 and the user name appear only when the
	 * avatar from Prefs loads; without an avatar, line1 and line2 are centered vertically.
	 */
	public static Bitmap createProfileBanner(
			Context context,
			final Bitmap background, 
			int backgroundColor, 
			int foreground, 
			String line1,
			String line2, 
			String line3) {
		
		Bitmap fg = null;
		
		// A foreground id of 0 means no foreground resource.
		if (foreground != 0) {
			
			fg = BitmapFactory.decodeResource(context.getResources(), foreground);  
		}
		
		float displayDensity = ScreenUtils.getScreenWidth(context);
		
		float unitaryWidth;
		
		if (fg == null || fg.isRecycled() == true) {
			
			unitaryWidth = displayDensity;
			
		} else {
			
			unitaryWidth = fg.getWidth();
		}
		
		// Every size is its on-screen pixel value times unitaryWidth / displayDensity. With no
		// foreground the ratio is 1, so sizes equal screen pixels.
		float subCaptionSize =ScreenUtils.spToPx(context, 14.0f) * unitaryWidth / displayDensity;
		
		float captionSize = ScreenUtils.spToPx(context, 16.0f) * unitaryWidth / displayDensity;
		
		float titleSize = ScreenUtils.spToPx(context, 24.0f) * unitaryWidth / displayDensity;
		
		float smallPadding = ScreenUtils.dpToPx(context, 8.0f) * unitaryWidth / displayDensity;

		float gapSize = ScreenUtils.dpToPx(context, 20.0f) * unitaryWidth / displayDensity;
		
		float textTop = ScreenUtils.dpToPx(context, 60.0f) * unitaryWidth / displayDensity;
		
		float textSidePadding = ScreenUtils.dpToPx(context, 30.0f) * unitaryWidth / displayDensity;
		
		float avatarSize = ScreenUtils.dpToPx(context, 52.0f) * unitaryWidth / displayDensity;
		
		float borderSize = ScreenUtils.dpToPx(context, 2.0f) * unitaryWidth / displayDensity;
		
		float outputWidth = unitaryWidth;
		
		float outputHeight = ScreenUtils.dpToPx(context, 280.0f) * unitaryWidth / displayDensity;
		
		TextPaint line1Paint = new TextPaint();
		
		line1Paint.setAntiAlias(true);
		
		TextPaint line2Paint = new TextPaint();
		
		line2Paint.setAntiAlias(true);
		
		TextPaint line3Paint = new TextPaint();
		
		line3Paint.setAntiAlias(true);
		
		// Create layout.
		StaticLayout line1Layout = null;
		
		if (TextUtils.isEmpty(line1) == false) {
			
			line1Paint.setColor(Color.rgb(255, 255, 255));
			
			line1Paint.setTextSize(titleSize);

			line1Layout = new StaticLayout(
					line1,
					line1Paint, 
					(int) (outputWidth - 2 * textSidePadding),
					Layout.Alignment.ALIGN_CENTER, 
					1.0f, 
					0.0f, 
					false);
		}
		
		StaticLayout line2Layout = null;
		
		if (TextUtils.isEmpty(line2) == false) {
			
			line2Paint.setColor(Color.rgb(255, 255, 255));
			
			line2Paint.setTextSize(captionSize);
			
			line2Layout = new StaticLayout(
					line2,
					line2Paint, 
					(int) (outputWidth - 2 * textSidePadding),
					Layout.Alignment.ALIGN_CENTER, 
					1.0f, 
					0.0f, 
					false);
		}

		StaticLayout line3Layout = null;
		
		if (TextUtils.isEmpty(line3) == false) {
			
			line3Paint.setColor(Color.rgb(255, 255, 255));
			
			line3Paint.setTextSize(subCaptionSize);
			
			line3Layout = new StaticLayout(
					line3,
					line3Paint, 
					(int) (outputWidth - 2 * textSidePadding),
					Layout.Alignment.ALIGN_CENTER, 
					1.0f, 
					0.0f, 
					false);
		}
		
		// Create bitmap containing the background.
		Bitmap.Config TARGET_BITMAP_CONFIG = Bitmap.Config.RGB_565;
		
		Bitmap outputBitmap = Bitmap.createBitmap((int) outputWidth, (int) outputHeight, TARGET_BITMAP_CONFIG);

		Canvas canvas = new Canvas(outputBitmap);
		
		if (background != null && background.isRecycled() == false) {
			
			drawCenterCrop(canvas, background, new Paint(Paint.ANTI_ALIAS_FLAG));
		}

		// Tint the whole banner with the given color.
		Paint paint = new Paint();
		
		paint.setColor(backgroundColor);
		
		// setAlpha after setColor overrides the color's own alpha, so the tint always covers at
		// 230 and leaves the background faintly visible.
		paint.setAlpha(230);

		canvas.drawRect(new RectF(0f, 0f, outputWidth, outputHeight), paint);

		if (fg != null && fg.isRecycled() == false) {
			
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			paint.setColor(Color.WHITE);
			
			fg.setHasAlpha(true);
			
			// drawCenterCrop recycles fg, which this method decoded itself.
			drawCenterCrop(canvas, fg, paint);
		}
		
		// Load user avatar.
		String strAvatarUri = Prefs.loadString(context, "user_avatar_uri", "");
		
		Bitmap userAvatar = null;
		
		if (TextUtils.isEmpty(strAvatarUri) == false) {
			
			Uri avatarUri = Uri.parse(strAvatarUri);
			
			// Only the path of the stored URI is decoded. If decoding fails, userAvatar stays null
			// and the text-only layout is used.
			userAvatar = BitmapFactory.decodeFile(avatarUri.getPath());
		}
		
		// Output the text to bitmap.
		if (userAvatar == null || userAvatar.isRecycled() == true) {
			
			// Calculate the top location.
			float targetY = 0.0f;
			
			if (line1Layout != null) {
				
				targetY += line1Layout.getHeight();
			}
			
			if (line2Layout != null) {
				
				if (targetY > 0) {
					
					targetY += smallPadding;
				}
				targetY += line2Layout.getHeight();
			}
			
			// Centers the stack of line1, smallPadding and line2 vertically. Example: outputHeight
			// 560, line1 60, padding 16 and line2 40 give a 116-pixel stack starting at (560 -
			// 116) / 2 = 222.
			if (targetY > 0) {
				
				targetY = (outputHeight - targetY) / 2;
				
			} else {
				
				targetY = outputHeight / 2;
			}
			
			// Output.
			if (line1Layout != null) {
				
				canvas.save();
				
				canvas.translate(0 + textSidePadding, targetY);
				
				line1Layout.draw(canvas);
				
				canvas.restore();
				
				targetY += line1Layout.getHeight();
			}
			
			if (line2Layout != null) {
				
				canvas.save();
				
				canvas.translate(0 + textSidePadding, targetY + smallPadding);
				
				line2Layout.draw(canvas);
				
				canvas.restore();
				
				targetY += line2Layout.getHeight();
			}
			
		} else {
		
			// Add the text layout.
			float arrowY = textTop;
			
			// With an avatar, the text starts at textTop in the order line1, line3, line2, each
			// later line smallPadding below the previous one. arrowY tracks the bottom of what has
			// been drawn.
			if (line1Layout != null) {
				
				canvas.save();
				
				canvas.translate(0 + textSidePadding, textTop);
				
				line1Layout.draw(canvas);
				
				canvas.restore();
				
				arrowY += line1Layout.getHeight();
			}
			
			if (line3Layout != null) {
				
				canvas.save();
				
				canvas.translate(0 + textSidePadding, arrowY + smallPadding);
				
				line3Layout.draw(canvas);
				
				canvas.restore();
				
				arrowY += smallPadding + line3Layout.getHeight();
			}
			
			if (line2Layout != null) {
				
				canvas.save();
				
				canvas.translate(0 + textSidePadding, arrowY + smallPadding);
				
				line2Layout.draw(canvas);
				
				canvas.restore();
				
				arrowY += smallPadding + line2Layout.getHeight();
			}

			// Draw the avatar.
			float avatarY = arrowY + gapSize;
			
			// The avatar is horizontally centered, and its ring's outer edge starts gapSize below
			// the text; adding borderSize to centerY makes the ring's top touch avatarY.
			float avatarX = outputWidth / 2;
			
			float centerX = avatarX;
			
			float centerY = avatarY + avatarSize / 2 + borderSize;
			
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			int initialLeft = 0;
			
			int initialTop = 0;
			
			int initialRight = userAvatar.getWidth();
			
			int initialBottom = userAvatar.getHeight();
			
			// Crops the avatar to a centered square. Example: a 400x300 image gives left 50 and
			// right 350, a 300x300 source.
			if (initialRight > initialBottom) {
				
				initialLeft = (initialRight - initialBottom) / 2;
				
				initialRight = initialRight - initialLeft;
				
			} else if (initialBottom > initialRight) {
				
				initialTop = (initialBottom - initialRight) / 2;
				
				initialBottom = initialBottom - initialTop;
			}
			
			Rect src = new Rect(
					initialLeft, 
					initialTop,
					initialRight,
					initialBottom);
			
			Rect dst = new Rect(
					(int) (centerX - avatarSize / 2),
					(int) (centerY - avatarSize / 2),
					(int) (centerX + avatarSize / 2),
					(int) (centerY + avatarSize / 2)
					);
			
			Path avatarPath = new Path();
			
			canvas.save();

			avatarPath.addCircle(centerX, centerY, avatarSize / 2, Path.Direction.CW);
			
			// Clipping to the circle makes the square image round. restore removes the clip before
			// the ring is drawn.
			canvas.clipPath(avatarPath);
			
			canvas.drawBitmap(userAvatar, src, dst, paint);
			
			canvas.restore();
			
			// Paint avatar stroke.
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			paint.setAntiAlias(true);
			
			paint.setStrokeWidth(borderSize);
			
			paint.setColor(Color.WHITE);
			
			paint.setStyle(Paint.Style.STROKE);
			
			// A stroke is centered on its circle, so radius avatarSize / 2 + borderSize / 2 puts
			// the borderSize-wide ring just outside the clipped image.
			canvas.drawCircle(centerX, centerY, avatarSize / 2 + borderSize / 2, paint);
			
			// Show user name.
			avatarY = avatarY + avatarSize + 2 * borderSize;
			
			// avatarY now marks the bottom of the ring's outer edge, and the name is placed
			// smallPadding below it.
			String username = Prefs.loadString(context, "user_name", "");
			
			if (TextUtils.isEmpty(username) == false) {
				
				TextPaint userNamePaint = new TextPaint();
				
				userNamePaint.setAntiAlias(true);
				
				userNamePaint.setColor(Color.rgb(255, 255, 255));
				
				userNamePaint.setTextSize(subCaptionSize);

				StaticLayout userNameLayout = new StaticLayout(
						username,
						userNamePaint,
						(int) (outputWidth - 2 * textSidePadding),
						Layout.Alignment.ALIGN_CENTER, 
						1.0f, 
						0.0f, 
						false);
				
				canvas.save();
				
				canvas.translate(0 + textSidePadding, avatarY + smallPadding);
				
				userNameLayout.draw(canvas);
				
				canvas.restore();
			}
		}
		
		return outputBitmap;
	}
	
	/**
	 * Returns null for a null bitmap or when the file cannot be created or written. Otherwise it
	 * returns the file URI of a new, uniquely named JPEG at quality 100 in the hidden .vibinshare
	 * folder on external storage. The whole JPEG is built in memory before any file work.
	 */
	public static Uri saveBitmapToShareUri(Bitmap targetBitmap) {
		
		Uri currentShareUri = null;
		
		if (targetBitmap != null) {
			
			ByteArrayOutputStream imageInBytes = new ByteArrayOutputStream();
	        
			targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageInBytes);
			
			File shareImageFile = null;
			
			try {
				
				String strShareFilePath = String.format("%s/%s", 
						Environment.getExternalStorageDirectory().getAbsolutePath(),
						".vibinshare");
				
				File shareImageFileDir = new File(strShareFilePath);
				
				shareImageFileDir.mkdirs();
				
				shareImageFile = File.createTempFile(".temporary", ".jpg", shareImageFileDir);
				
				// The file is scheduled for deletion only when the virtual machine terminates
				// normally.
				shareImageFile.deleteOnExit();
				
			} catch (IOException ioException) {
				
				ioException.printStackTrace();
				
				return null;
			}
			
			FileOutputStream fo = null;
			
			try {
				
				fo = new FileOutputStream(shareImageFile);

				fo.write(imageInBytes.toByteArray());
				
				fo.close();
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				return null;
				
			} finally {
				
				if (fo != null) {
					
					try {
						
						fo.close();
						
					} catch (IOException ioException) {
						
						ioException.printStackTrace();
					}
				}
			}
			
			currentShareUri = Uri.fromFile(shareImageFile);
		}
		
		return currentShareUri;
	}
}
