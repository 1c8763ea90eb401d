package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pinch-zoomable and pannable image view.
 */
public class TouchImageView extends SelretraGifImageViewTouch {

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Back to the image fitted to the view, unzoomed and unpanned. */
	public void resetZoom() {
		resetMatrix();
	}
}
