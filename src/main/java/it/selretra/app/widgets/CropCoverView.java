/*
 * Overlay for cropping that fills itself with a solid color and clears a transparent circle,
 * outlined in white, in its centre. getCircleBounds reports that circle so a caller can crop the
 * image region under it. XML attributes set the color, the cover drawable and the radius. The
 * circle's centre is only updated in onDraw, so getCircleBounds reflects the last draw.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import it.selretra.app.R;

public class CropCoverView extends View {
	
	/**
	 * Opaque black in ARGB.
	 */
	private int backgroundColor = 0XFF000000;//default to black
	private Drawable coverDrawable;
	private float centerX = 0;
	private float centerY = 0;
	private float radius;

	public CropCoverView(Context context) {
		super(context);
		readAttributes(null, 0);
		
	}
	

	public CropCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs, 0);
	}


	public CropCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs, defStyle);
	}
	
	/**
	 * attrs is null when called from the one-argument constructor. Each attribute that is absent
	 * keeps its field's current value as the default.
	 */
	private void readAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.CropCoverView, defStyle, 0);

        backgroundColor = array.getColor(R.styleable.CropCoverView_cropBackgroundColor, backgroundColor); 

        if (array.hasValue(R.styleable.CropCoverView_cropCoverDrawable)) {
            coverDrawable = array.getDrawable(R.styleable.CropCoverView_cropCoverDrawable);
            coverDrawable.setCallback(this);
        }
        
        // The default of 0 means "half the content width", which onDraw resolves.
        radius = array.getFloat(R.styleable.CropCoverView_cropRadius, radius);
        
        array.recycle();
        
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int w = getWidth() - paddingLeft - paddingRight;
        int h = getHeight() - paddingTop - paddingBottom;
		
        // SRC replaces the pixels instead of blending, so backgroundColor's alpha is used as is.
        canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);

		Paint circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(0X00000000);
		circlePaint.setStyle(Paint.Style.FILL);
		// SRC_OUT with a fully transparent source color gives zero alpha inside the circle,
		// clearing the background there.
		circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		
		// Resolved once: later size changes keep the first radius. Example: 300 px width with 20
		// px padding on each side gives w = 260 and radius 130.
		if (radius==0) 
			radius = w/2.0F;
		
		// The centre uses the full view size, not the padded area.
		centerX = (getRight()-getLeft())/2.0F;
		centerY = (getBottom()-getTop())/2.0F;

		canvas.drawCircle(centerX, centerY, radius, circlePaint);
		
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(0XFFFFFFFF);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		canvas.drawCircle(centerX, centerY, radius, strokePaint);
	}
	
	/**
	 * Before the first onDraw the centre is still (0,0), so the rectangle surrounds the origin.
	 */
	public final RectF getCircleBounds() {
		
		float top = centerY-radius;
		float bottom = centerY+radius;
		float left = centerX-radius;
		float right = centerX+radius;
		
		return new RectF(left, top, right, bottom);
	}

}
