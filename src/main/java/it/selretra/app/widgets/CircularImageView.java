/*
 * ImageView that draws its image as a filled circle, with the bitmap scaled to cover the view and
 * centred. onDraw does not call super, so this circle replaces the normal image drawing. Drawables
 * that are not bitmaps are first rendered into a new ARGB bitmap at their intrinsic size.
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
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularImageView extends ImageView {
	
	private Bitmap bitmap = null;
	private Paint paint = null;
	
	public CircularImageView(Context context) {
		super(context);
	}
	
	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("DrawAllocation") @Override
	public void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Reset on every draw so a view with no drawable keeps no stale bitmap reference.
		bitmap = null;

		if (drawable == null) {
			return;
		}

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0){
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, bitmapCanvas.getWidth(), bitmapCanvas.getHeight());
			drawable.draw(bitmapCanvas);
		} else {
			return;
		}

		if (bitmap != null) {
			
			paint = new Paint();

			int w = getWidth();
			int h = getHeight();
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();

			float dx = 0, dy = 0;
			float scale = 1.0f;

			// Cross-multiplying compares the aspect ratios bw/bh and w/h without dividing.
			// Example: a 100x100 view and a 200x100 bitmap give 20000 > 10000, so scale = 1.0 and
			// dx = (100 - 200) * 0.5 = -50, which centres it horizontally.
			if (bw * h > w * bh) {
				scale = (float) h / (float) bh;
				dx = (w - bw * scale) * 0.5f;
			} else {
				scale = (float) w / (float) bw;
				dy = (h - bh * scale) * 0.5f;
			}
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);
			// CLAMP extends edge pixels past the bitmap; the cover scaling keeps the bitmap over
			// the whole view anyway.
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(matrix);

			paint.setShader(shader);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
			// The circle's centre and radius both come from half the width.
			canvas.drawCircle(w/2, w/2, w/2, paint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the bitmap from the last draw. For a BitmapDrawable it is that drawable's own
		// bitmap, often shared through the image cache, so it is not recycled here.
		bitmap = null;
	}

}
