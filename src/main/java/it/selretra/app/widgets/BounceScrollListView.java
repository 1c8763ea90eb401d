/*
 * ListView that always allows over-scroll and caps vertical over-scroll at 75 dp, converted to
 * pixels. overScrollBy sorts the current vertical over-scroll offset into bands measured as
 * fractions of that cap. It records in the bouncing and direction fields whether the list is
 * bouncing and at which edge. onTouchEvent clears that state when the finger lifts.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import it.selretra.app.widgets.BounceScrollListView.OverScrollListener.DIRECTION;

public class BounceScrollListView extends ListView {

	private int thresholdDp = 75;
	private OverScrollListener.DIRECTION direction = OverScrollListener.DIRECTION.UNKNOWN;
    private int scaledThreshold;
    private boolean bouncing = false;
    private OverScrollListener scrollListener;
	
	
	public interface OverScrollListener {
		
		public enum DIRECTION {
			TOP, BOTTOM, UNKNOWN
		};

	}
	
	
	public BounceScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initThreshold(context);
    }

    public BounceScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initThreshold(context);
    }
	
	private void initThreshold(Context context) {
		this.setOverScrollMode(OVER_SCROLL_ALWAYS);
		
		// Example: 75 dp at density 2.0 gives 150 px. The cast truncates any fraction.
		this.scaledThreshold = (int) (thresholdDp * context.getResources()
				.getDisplayMetrics().density);
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
		
		// With a 150 px cap: topThreshold is 22.5, bottomThreshold is 97.5 and the revert point is
		// 75.
		double topThreshold = 0.15 * scaledThreshold;
		double bottomThreshold = 0.65 *scaledThreshold;
		double arrowRevertCriticalPoint = 0.5 *scaledThreshold;
		
		
		// Positive scrollY means past the bottom edge. With a 150 px cap, offsets in (22.5, 75]
		// are not bouncing and offsets in (75, 97.5] bounce at BOTTOM. Offsets outside both bands
		// leave the state as it was.
		if (scrollY > topThreshold && scrollY <= bottomThreshold) {
			if (scrollListener != null) {
				DIRECTION direction = DIRECTION.BOTTOM;
			}
			if (scrollY <= arrowRevertCriticalPoint) {
				if (scrollListener != null) {
					DIRECTION direction = DIRECTION.BOTTOM;
				}
				bouncing = false;
				direction = DIRECTION.UNKNOWN;
			} else {
				if (scrollListener != null) {
					DIRECTION direction = DIRECTION.BOTTOM;
				}
				bouncing = true;
				direction = DIRECTION.BOTTOM;
			}
		} else if (scrollY >= 0 && scrollY <= topThreshold) {
			if (scrollListener != null) {
				DIRECTION direction = DIRECTION.BOTTOM;
			}
		} 
		
		// Mirror of the bottom case for negative scrollY, past the top edge: offsets below -75
		// down to -97.5 bounce at TOP.
		if (scrollY < -topThreshold && scrollY >= -bottomThreshold) {
			if (scrollListener != null) {
				DIRECTION direction = DIRECTION.TOP;
			}
			if (scrollY >= -arrowRevertCriticalPoint) {
				if (scrollListener != null) {
					DIRECTION direction = DIRECTION.TOP;
				}
				bouncing = false;
				direction = DIRECTION.UNKNOWN;
			} else {
				if (scrollListener != null) {
					DIRECTION direction = DIRECTION.TOP;
				}
				bouncing = true;
				direction = DIRECTION.TOP;
			}
		} else if (scrollY <= 0 && scrollY >= -topThreshold) {
			if (scrollListener != null) {
				DIRECTION direction = DIRECTION.TOP;
			}
		} 
		
		// Replaces the maxOverScrollY the caller passes, so the list can over-scroll vertically up
		// to scaledThreshold pixels.
		int maxOverScrollY_real = scaledThreshold;

		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, 
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY_real, 
                isTouchEvent);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// Only ACTION_UP resets the bounce state. Every event, including this one, still goes to
		// super.
		case MotionEvent.ACTION_UP: 
			if (bouncing) {
				bouncing = false;
				direction = DIRECTION.UNKNOWN;
			}
			break;
		}
		
		return super.onTouchEvent(ev);
	}
}
