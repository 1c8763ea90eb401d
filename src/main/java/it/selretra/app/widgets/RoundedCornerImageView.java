/*
 * Draws an image view's bitmap scaled to fill the view, centered and cropped, inside a rounded
 * rectangle so the corners are cut away. Each constructor replaces the field's default radius with
 * a dimension resource in pixels, and onDraw reads that radius on every pass. GIF drawables skip
 * the rounding and use the standard ImageView drawing. Bitmap drawables are painted through a
 * shader mapped onto the view's bounds.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.selretra.app.R;

import pl.droidsonroids.gif.GifDrawable;

public class RoundedCornerImageView extends android.widget.ImageView {
	/**
	 * Corner radius in pixels, used for both axes of the rounded rectangle. It is public, so a
	 * caller can change it after construction and the new value applies on the next draw.
	 */
	public int cornerRadius = 10;

	public RoundedCornerImageView(Context context) {
		super(context);
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.card_image_round_corner_radius);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.card_image_round_corner_radius);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.card_image_round_corner_radius);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (drawable instanceof GifDrawable) {
				// GIFs are drawn by the default implementation, without rounded corners
				super.onDraw(canvas);
			} else if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
				// Nothing is drawn until layout has given the view a nonzero width and height.
				if (bitmapDrawable != null && getWidth() != 0 && getHeight() != 0) {
					int viewWidth = getWidth(), viewHeight = getHeight();
					Bitmap b = bitmapDrawable.getBitmap();

					if (b != null) {
						int bWidth = b.getWidth(), bHeight = b.getHeight();
						float scale;
						float dx = 0, dy = 0;
						// Compares aspect ratios by cross-multiplying instead of dividing. For
						// example, a 200x100 bitmap in a 100x100 view gives 20000 > 10000, so
						// scale = 1.0 and dx = -50, which crops 50 pixels from each side.
						if (bWidth * viewHeight > viewWidth * bHeight) {
							scale = (float) viewHeight / (float) bHeight;
							dx = (viewWidth - bWidth * scale) * 0.5f;
						} else {
							scale = (float) viewWidth / (float) bWidth;
							dy = (viewHeight - bHeight * scale) * 0.5f;
						}

						Matrix shaderMatrix = new Matrix();
						shaderMatrix.setScale(scale, scale);
						shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

						// Smooth the scaled bitmap
						canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

						// CLAMP repeats the edge pixels wherever the rectangle reaches past the
						// scaled bitmap.
						BitmapShader bitmapShader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						bitmapShader.setLocalMatrix(shaderMatrix);

						Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setShader(bitmapShader);

						RectF rect = new RectF(0, 0, viewWidth, viewHeight);
						canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
					}
				}
			}
		}
	}
}
