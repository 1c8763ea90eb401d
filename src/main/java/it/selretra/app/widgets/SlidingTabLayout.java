/*
 * Shows a horizontally scrolling row of tabs bound to a ViewPager, with an underline that follows
 * the pager's position. setViewPager builds one tab per adapter page inside the inner TabStrip and
 * installs a PageChangeListener. That listener moves the underline, scrolls the row and updates
 * selection as pages change, while tab clicks go back to the pager through TabClickListener.
 * setDistributeEvenly and setDefaultTabView affect only tabs built afterwards, so they are called
 * before setViewPager.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.selretra.app.R;

public class SlidingTabLayout extends HorizontalScrollView {
	private final TabStrip tabStrip;
	private int titleOffset;
	private int tabViewLayoutRes;
	private int tabTitleViewId;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private boolean distributeEvenly;
	private SparseArray<String> tabContentDescriptions = new SparseArray<String>();

	public SlidingTabLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// Selected tabs after the first are kept this far from the left edge; 24dp is 48px at
		// density 2.
		this.titleOffset = (int) (24.0F * getResources().getDisplayMetrics().density);
		this.tabStrip = new TabStrip(context);
		addView(this.tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public SlidingTabLayout(final Context context) {
		this(context, null);
	}

	public SlidingTabLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public final void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabStrip.setCustomTabColorizer(tabColorizer);
	}

	public final void setDistributeEvenly() {
		this.distributeEvenly = true;
	}

	public final void setDefaultTabView() {
        this.tabViewLayoutRes = R.layout.item_tabs_explore_photos;
		this.tabTitleViewId = 0;
	}

	/**
	 * Rebuilds every tab from the adapter, so the pager must already have one; passing null only
	 * clears the tabs.
	 */
	public final void setViewPager(ViewPager viewPager) {
		this.tabStrip.removeAllViews();

		this.viewPager = viewPager;
		if (viewPager == null)
			return;

		viewPager.setOnPageChangeListener(new PageChangeListener());
		PagerAdapter adapter = this.viewPager.getAdapter();
		TabClickListener tabClickListener = new TabClickListener();

		int i = 0;
		while (i < adapter.getCount()) {
			View tabViewContainer = null;
			TextView newTextView = null;
			if (tabViewLayoutRes != 0) {
				tabViewContainer = LayoutInflater.from(getContext()).inflate(this.tabViewLayoutRes, this.tabStrip, false);
				newTextView = (TextView) tabViewContainer.findViewById(this.tabTitleViewId);
			}

			// Without a tab layout, a bold, centered, all-caps 12sp TextView with 16dp padding and
			// the theme's selectable background is built instead.
			if (tabViewContainer == null) {
				Context context = getContext();
				TextView tabView = newTextView = new TextView(context);
				tabView.setGravity(Gravity.CENTER);
				tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
				tabView.setTypeface(Typeface.DEFAULT_BOLD);
				tabView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				TypedValue outValue = new TypedValue();
				getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				tabView.setBackgroundResource(outValue.resourceId);
				tabView.setAllCaps(true);
				int padding = (int) (16.0F * getResources().getDisplayMetrics().density);
				tabView.setPadding(padding, padding, padding, padding);
				tabViewContainer = tabView;
			}

			// When the title lookup finds nothing, the container itself serves as the title if it
			// is a TextView.
			if (newTextView == null && TextView.class.isInstance(tabViewContainer)) {
				newTextView = (TextView) tabViewContainer;
			}

			// Width 0 with weight 1 makes the strip split its width equally. The cast holds
			// because inflating against the strip, or building the tab by hand, gives
			// LinearLayout.LayoutParams.
			if (this.distributeEvenly) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabViewContainer.getLayoutParams();
				lp.width = 0;
				lp.weight = 1.0F;
			}

			newTextView.setText(adapter.getPageTitle(i));
			tabViewContainer.setOnClickListener(tabClickListener);
			// Descriptions are looked up by page index; a missing entry leaves the tab's default.
			String desc = this.tabContentDescriptions.get(i, null);
			if (desc != null) {
				tabViewContainer.setContentDescription(desc);
			}

			this.tabStrip.addView(tabViewContainer);
			// This makes the initial tab selection match the pager's current page.
			if (i == this.viewPager.getCurrentItem()) {
				tabViewContainer.setSelected(true);
			}

			i += 1;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.viewPager != null) {
			scrollToTab(this.viewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		int tabStripChildCount = this.tabStrip.getChildCount();

		if ((tabStripChildCount == 0) || (tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
			return;
		}

		View selectedChild = this.tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// For example, tab left 300px with titleOffset 48px scrolls to 252px. For the first
			// tab with no offset, nothing is subtracted, so it sits flush with the left edge.
			int scrollBy = selectedChild.getLeft() + positionOffset;
			if (tabIndex > 0 || positionOffset > 0) {
				scrollBy -= this.titleOffset;
			}
			scrollTo(scrollBy, 0);
		}
	}

	private final class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
				return;
			}

			tabStrip.onViewPagerPageChanged(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			// The dragged fraction of the current tab's width is added so the row scrolls with the
			// finger: a 200px tab at offset 0.25 adds 50px.
			int extraOffset = selectedTitle != null ? (int) (selectedTitle.getWidth() * positionOffset) : 0;
			scrollToTab(position, extraOffset);

			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
			this.scrollState = state;

			if (pageChangeListener != null) {
				SlidingTabLayout.this.pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public final void onPageSelected(int position) {
			// When a page is selected without a drag, nothing else moves the
			// indicator, so it is updated here. During a drag, onPageScrolled does it.
			if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0.0F);
				scrollToTab(position, 0);
			}

			// After this loop, only the new page's tab is marked selected.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(position == i);
			}

			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}
	}

	private final class TabClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Finds the clicked tab's index by identity and moves the pager there; the pager's
			// listener then updates the indicator and selection.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (view == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}

	public static abstract interface TabColorizer {
		public abstract int getIndicatorColor(int position);
	}

	/**
	 * The row of tabs, with an indicator under the selected one that follows the pager's drag.
	 */
	private static final class TabStrip extends LinearLayout {
		private final Paint indicatorPaint = new Paint();
		private TabColorizer tabColorizer;
		/**
		 * Holds the page index and the fraction toward the next page, set by
		 * onViewPagerPageChanged and read in onDraw.
		 */
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			// A LinearLayout skips onDraw by default; this enables it so the indicator gets drawn.
			setWillNotDraw(false);
		}

		void setCustomTabColorizer(TabColorizer tabColorizer) {
			this.tabColorizer = tabColorizer;
			invalidate();
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			this.selectedPosition = position;
			this.selectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn while the position has no matching child, for example before any
			// tabs are added.
			if (selectedPosition >= getChildCount()) {
				return;
			}
			View selected = getChildAt(selectedPosition);
			float left = selected.getLeft();
			float right = selected.getRight();
			// During a drag, the bar is interpolated toward the next tab. With the current tab at
			// 0 to 100, the next at 100 to 250 and offset 0.5, it spans 50 to 175.
			if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
				View next = getChildAt(selectedPosition + 1);
				left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
				right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
			}
			indicatorPaint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(selectedPosition) : 0xFF33B5E5);
			// The bar is 3dp thick along the bottom edge. It takes the colorizer's color for the
			// selected page, or the fixed default when no colorizer is set.
			float thickness = 3.0F * getResources().getDisplayMetrics().density;
			canvas.drawRect(left, getHeight() - thickness, right, getHeight(), indicatorPaint);
		}
	}
}
