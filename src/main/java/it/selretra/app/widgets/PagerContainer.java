/*
 * FrameLayout that wraps a ViewPager given as its first child, draws pages outside the pager's
 * bounds, and reroutes every touch to the pager. Gestures are shifted so they seem to start at the
 * container's centre, and a release to the right or left of centre moves one page that way. The
 * pager's adapter is read once, on first need, and used to report the settled page and to log
 * swipe analytics by adapter type.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import it.selretra.app.adapter.FourSeasonAdapter;
import it.selretra.app.adapter.FourSeasonPagerAdapter;
import it.selretra.app.adapter.PhotolyticsPagerAdapter;
import it.selretra.app.adapter.SeasonHintPagerAdapter;
import it.selretra.app.adapter.TravelledCountryAdapter;
import it.selretra.app.adapter.TravelledCountryPagerAdapter;
import it.selretra.app.analytics.AnalyticsTracker;
import it.selretra.app.util.Logger;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
	
	private Point centerPoint = new Point();
	private ViewPager pager;
	private Point touchDownPoint = new Point();
	
	private PhotolyticsPagerAdapter adapter;
	private Context context;
	private int previousPage;
	private int currentPage;

	public PagerContainer(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		// Children are not clipped so neighbouring pages show beside the pager; software rendering
		// is set together with this.
		setClipChildren(false);
		setLayerType(LAYER_TYPE_SOFTWARE, null);    
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// A missing first child or one that is not a ViewPager makes the cast or listener call
		// fail, which is turned into an IllegalStateException.
		try {
			pager = (ViewPager)getChildAt(0); 
			pager.setOnPageChangeListener(this);
		} catch (Exception e) {
			throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The centre is the point every gesture is moved to.
		centerPoint.x = w / 2; 
		centerPoint.y = h / 2;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Down falls into the default case, so down and move events are shifted by the centre
			// minus the down point. Example: width 1000, down at x 800: each event moves 300
			// pixels left.
			touchDownPoint.x = (int)ev.getX();
			touchDownPoint.y = (int)ev.getY();
			// Falls through: the down event is offset as well
		default:
			ev.offsetLocation(centerPoint.x - touchDownPoint.x, centerPoint.y - touchDownPoint.y);
			break;
		case MotionEvent.ACTION_UP:
			// The up event is not shifted. A release right of centre advances one page, capped at
			// the last page; left of centre goes back, capped at 0; exactly at centre changes
			// nothing.
			syncAdapter();
			
			if (touchDownPoint.x > centerPoint.x){
				int currentIdx = pager.getCurrentItem() + 1;
				int count = (adapter != null) ? adapter.getCount() : 0;
				currentIdx = currentIdx > (count - 1) ? (count - 1) : currentIdx;
				pager.setCurrentItem(currentIdx, true);
			}else if (touchDownPoint.x < centerPoint.x){
				int currentIdx = pager.getCurrentItem() - 1;
				currentIdx = currentIdx < 0 ? 0 : currentIdx;
				pager.setCurrentItem(currentIdx, true);
			}
			break;
		}
		
		return pager.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onPageScrollStateChanged(int aState) {
		// When scrolling settles, the last position from onPageScrolled is reported, but only if
		// the adapter has more than one page.
		if (aState == ViewPager.SCROLL_STATE_IDLE){
			syncAdapter();
			// Tell the adapter which page got selected
			int curIdx = currentPage;
			Logger.logDebug("PagerContainer", "current position =" + curIdx);
			if (adapter != null && adapter.getCount() > 1 ){
				adapter.onItemSelected(curIdx);
			}
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// This runs many times during a scroll, so an event is logged only when the position
		// differs from the previous call.
		previousPage = currentPage;
		currentPage = position;
		syncAdapter();
		
		if (previousPage < position){
			// Scroll left
			if (adapter != null && adapter instanceof TravelledCountryAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_TraveledCountryLeft");
			}else if (adapter != null && adapter instanceof TravelledCountryPagerAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_HolidayLeft");
			}else if (adapter != null && adapter instanceof FourSeasonPagerAdapter ){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_CalendarLeft");
			}else if (adapter != null && adapter instanceof SeasonHintPagerAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_SeasonLeft");
			}else if (adapter != null && adapter instanceof FourSeasonAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_MonthLeft");
			}
		}else if (previousPage > position){
			// Scroll right
			if (adapter != null && adapter instanceof TravelledCountryAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_TraveledCountryRight");
			}else if (adapter != null && adapter instanceof TravelledCountryPagerAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_HolidayRight");
			}else if (adapter != null && adapter instanceof FourSeasonPagerAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_CalendarRight");
			}else if (adapter != null && adapter instanceof SeasonHintPagerAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_SeasonRight");
			}else if (adapter != null && adapter instanceof FourSeasonAdapter){
				AnalyticsTracker.logEvent(context, "Swipe_PhotoLytics_MonthRight");
			}
			
		}
	}
	
	@Override
	public void onPageSelected(int arg0) {
	}

	private void syncAdapter(){
		// The adapter is cached on first use, so an adapter set on the pager afterwards is not
		// picked up.
		if (adapter == null){
			adapter = (PhotolyticsPagerAdapter) pager.getAdapter();
		}
	}
	
}
