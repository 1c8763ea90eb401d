/*
 * A header grid that turns its own scroll callbacks into two signals: toolbar show/hide through
 * ToolbarListener, and a header collapse fraction through ProgressListener. Until setHeaderView or
 * setHeaderViewAdjusted installs a header, headerSet is false and only the toolbar logic runs,
 * with a 40-pixel hysteresis. After that, onScroll also reports progress while the first position
 * is at the top. Positions come from computeScrollOffset, and lastScrollOffset and
 * accumulatedScroll carry state from one callback to the next.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import it.selretra.app.R;

public class SelretraGridView extends SelretraHeaderGridView implements AbsListView.OnScrollListener {
	
	private Context context;
	
	private View headerView;
	
	/**
	 * Offset seen at the previous onScroll; the difference from it is the per-callback scroll
	 * delta.
	 */
	private int lastScrollOffset = 0;
	/**
	 * Scroll distance gathered toward the 40px threshold. Without a header it grows only in the
	 * direction that would flip the toolbar and resets on each flip. With a header it adds
	 * absolute movement.
	 */
	private int accumulatedScroll = 0;
	
	private ToolbarListener scrollListener;
	private ProgressListener progressListener;
	
	private boolean toolbarVisible = true;
	
	/**
	 * Last value sent to progressListener; it lets the reset to 0 be sent once after the first
	 * position scrolls off.
	 */
	private float progress = 0;
	private boolean headerSet = false;
	/**
	 * Pixels over which the header collapses; stays 0 until a header is set.
	 */
	private int headerScrollRange = 0;

	public SelretraGridView(Context context) {
		this(context, null);
	}

	public SelretraGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelretraGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.setOnScrollListener(this);
		// A header is inflated up front, but headerSet stays false so the toolbar-only mode
		// applies until setHeaderView or setHeaderViewAdjusted runs.
		headerView = LayoutInflater.from(this.context).inflate(R.layout.header_grid_view, null);
		addHeaderView(headerView, true);
		headerSet = false;
	}
	
	/**
	 * Replaces the header and forces its height to the search-result dimension. The cast requires
	 * the view's layout params to be FrameLayout.LayoutParams after addHeaderView. The scroll
	 * range is that height minus the toolbar height: a 200px header and a 56px toolbar give 144px.
	 */
	public final void setHeaderView(View view) {
		if (headerView != null) {
			removeHeaderView(headerView);
		}
		addHeaderView(view, false);
		headerView = view;
		FrameLayout.LayoutParams headerViewParams = (FrameLayout.LayoutParams) headerView.getLayoutParams();
		headerViewParams.height = context.getResources().getDimensionPixelOffset(R.dimen.photolytics_search_result_height);
		headerView.setLayoutParams(headerViewParams);
		headerSet = true;
		int photolyticsBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.photolytics_search_result_height);
		int toolBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_size_tools_bar_height);
		headerScrollRange = photolyticsBarHeight - toolBarHeight;
	}
	
	/**
	 * Shortens the header itself by one toolbar height and the scroll range by two: with 200 and
	 * 56, the header is 144px and the range is 88px.
	 */
	public final void setHeaderViewAdjusted(View view) {
		if (headerView != null) {
			removeHeaderView(headerView);
		}
        int photolyticsBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.photolytics_search_result_height);
		int toolBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_size_tools_bar_height);
        addHeaderView(view, false);
		headerView = view;
		FrameLayout.LayoutParams headerViewParams = (FrameLayout.LayoutParams) headerView.getLayoutParams();
		headerViewParams.height = photolyticsBarHeight - toolBarHeight;
        headerView.setLayoutParams(headerViewParams);
		headerSet = true;
		headerScrollRange = photolyticsBarHeight - toolBarHeight * 2;
	}
	
	public final boolean isHeaderSet() {
		return headerSet;
	}
	
	public final void setScrollListener(final ToolbarListener scrollListener) {
		this.scrollListener = scrollListener;
	}
	
	public final void setProgressListener(final ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!headerSet) {
			int currentScrollOffset = computeScrollOffset();
			int movedScrollOffset = currentScrollOffset - lastScrollOffset;
			// At the top position the toolbar is shown at once, without waiting for the threshold.
			if (firstVisibleItem == 0 && !toolbarVisible) {
				if (scrollListener != null) scrollListener.onShow();
				toolbarVisible = true;
			} else if (firstVisibleItem != 0) {
				// The check runs before this callback's delta is added, so with 15px downward
				// steps accumulatedScroll reads 0, 15 and 30, reaches 45, and the toolbar hides on
				// the fourth callback.
				if (accumulatedScroll > 40 && toolbarVisible) {
					if (scrollListener != null) scrollListener.onHide();
					toolbarVisible = false;
					accumulatedScroll = 0;
				} else if (accumulatedScroll < -40 && !toolbarVisible) {
					if (scrollListener != null) scrollListener.onShow();
					toolbarVisible = true;
					accumulatedScroll = 0;
				} else if ((toolbarVisible && movedScrollOffset > 0) ||
						   (!toolbarVisible && movedScrollOffset < 0)) {
					accumulatedScroll += movedScrollOffset;
				}
				// Advanced only when off the top position, so deltas are measured from the last
				// position seen away from it.
				lastScrollOffset = currentScrollOffset;
			}
		} else {
			if (firstVisibleItem == 0) {
				int currentScrollOffset = computeScrollOffset();
				// Step is 1% of the range but at least 1px. Progress is the distance still left in
				// the range, in steps, divided by 100. With a range of 144 the step is 1.44, so
				// offset 72 gives 50 and then 0.5, and offset 0 gives 1.0.
				float step = Math.max(1f, headerScrollRange / 100f);
				if (currentScrollOffset < headerScrollRange) {
					if (progressListener != null) {
						progress = Math.abs(headerScrollRange - currentScrollOffset) / step;
						progress = progress / 100;
						progressListener.onProgress(progress);
					}
				}
			}
			// Once the first position has scrolled off, one 0 is sent so the header reads as fully
			// collapsed.
			if (firstVisibleItem > 0) {
				if (progress != 0f && progressListener != null) {
					progress = 0;
					progressListener.onProgress(progress);
				}
			}
			if (scrollListener != null) {
				int currentScrollOffset = computeScrollOffset();
				// Here the delta is previous minus current, so a positive value means scrolling
				// back up and shows the toolbar. accumulatedScroll is not reset in this branch, so
				// after 40px of total movement every further move fires onShow or onHide.
				int movedScrollOffset = lastScrollOffset - currentScrollOffset;
				if (movedScrollOffset > 0 && accumulatedScroll > 40) {
					scrollListener.onShow();
				} else if (movedScrollOffset < 0 && accumulatedScroll > 40) {
					scrollListener.onHide();
				}
				accumulatedScroll += Math.abs(movedScrollOffset);
				lastScrollOffset = currentScrollOffset;
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	/**
	 * Estimates pixels scrolled as first visible position times the first child's height, minus
	 * that child's top. Position 6 with 120px children and top -30 gives 750, and no children
	 * gives 0.
	 */
	private int computeScrollOffset() {
		View firstVisibleChild = getChildAt(0);
		if (firstVisibleChild != null) {
			int firstVisiblePos = getFirstVisiblePosition();
			int top = firstVisibleChild.getTop();
			return firstVisiblePos * firstVisibleChild.getHeight() - top;
		} else {
			return 0;
		}
	}
	
	public interface ToolbarListener {
		
		public void onShow();
		
		public void onHide();
		
	}
	
	public interface ProgressListener {
		
		public void onProgress(float progress);
		
	}

}
