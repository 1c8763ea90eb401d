/*
 * Sizes an image view from a stored fixed height when that height is positive, taking the width
 * from the measure spec and capping the height at three times the width. Otherwise it measures
 * like a plain ImageView.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ScaleImageView extends ImageView { 
	public static float scaleRatio = 4;
	private int fixedHeight = 0; 

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		if (fixedHeight > 0) {
			// Cap the maximum height/width ratio
			int fixedWidth = View.MeasureSpec.getSize(widthMeasureSpec);

			// The ratio uses integer division: 350/100 gives 3 and stays uncapped, while 400/100
			// gives 4 and is cut to 300.
			if (fixedWidth > 0 && fixedHeight / fixedWidth > 3) {
				fixedHeight = fixedWidth * 3;
			}

			setMeasuredDimension(fixedWidth, fixedHeight);            
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
		} 
	}
}
