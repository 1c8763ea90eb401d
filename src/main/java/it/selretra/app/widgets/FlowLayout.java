package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This container lays out its children horizontally and automatically wraps.
 * 
 */
public class FlowLayout extends ViewGroup {

	/**
	 * rows and rowHeights are parallel lists: entry i of rowHeights is the height of the views in
	 * entry i of rows. onLayout rebuilds both on every pass.
	 */
	private List<List<View>> rows = new ArrayList<List<View>>();
	private List<Integer> rowHeights = new ArrayList<Integer>();

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Return a new {@link LayoutParams} to be used by child views on this
	 * layout.
	 * 
	 * @param p
	 *            The basic layout parameters of the child view.
	 * @return A new {@link MarginLayoutParams} derived from the basic
	 *         parameters.
	 */
	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		// The onMeasure and onLayout methods cast every child's params to MarginLayoutParams.
		// These overrides ensure that cast always succeeds.
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	/**
	 * Return a new {@link LayoutParams} object derived from the specified
	 * attributes.
	 * 
	 * @param attrs
	 *            The set of attributes from the XML layout for this view.
	 * @return A new {@link MarginLayoutParams} derived from the attributes.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Return a new {@link LayoutParams} instance for this layout, as the
	 * default set. Will be called when attributes are not present in a view's
	 * XML layout.
	 * 
	 * @return A new {@link MarginLayoutParams} instance.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without params fill the parent in both directions.
		return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Calculates the size of this layout from its children.
	 * 
	 * @param widthMeasureSpec
	 *            The width this ViewGroup is allowed to be, passed by the
	 *            parent.
	 * @param heightMeasureSpec
	 *            The height this ViewGroup is allowed to be, passed by the
	 *            parent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int lineWidth = 0;
		int linewHeight = 0;
		int totalHeight = 0;
		int totalWidth = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				if (i == count - 1) {
					totalWidth = Math.max(totalWidth, lineWidth);
					totalHeight += linewHeight;
				}
				continue;
			}
			// Children are measured against this layout's own spec. A child wider than the width
			// still gets a row of its own.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// Test whether the current child still fits into the actual line:
			if (lineWidth + childWidth > width) { // child does not fit into current line
				// The finished line contributes its width and height to the
				// totals:
				totalWidth = Math.max(lineWidth, totalWidth);
				// When the very first child does not fit, the row closed here is empty and adds a
				// height of 0.
				totalHeight += linewHeight;

				// The new line merely starts with the current child's width
				// and height:
				lineWidth = childWidth;
				// Example with a width of 300 and three children 120 wide including margins: rows
				// are 240 and 120 wide. The total height is the sum of each row's tallest child.
				linewHeight = childHeight;
			} else { // the current child still fits into the current line:
				// The line dimensions need to be extended to include the
				// current child:

				lineWidth += childWidth;
				linewHeight = Math.max(linewHeight, childHeight);
			}

			// If the current child is the last child, the current line also
			// has to be added to the totals.
			if (i == count - 1) {
				// The last row is never closed by the wrap test, so it is added here. With no
				// children, both totals stay 0.
				totalWidth = Math.max(totalWidth, lineWidth);
				totalHeight += linewHeight;
			}
		}

		// Use the exact size if given, otherwise the size the children need.
		setMeasuredDimension((widthMode == MeasureSpec.EXACTLY) ? width : totalWidth,
				(heightMode == MeasureSpec.EXACTLY) ? height : totalHeight);
	}

	/**
	 * Positions the children according to the measured size.
	 * <p/>
	 * Positioning the children within their own ViewGroup is the second and
	 * final step of a layout process. It takes the measured size and reserved
	 * space, along with some layout attributes, to determine as well as assign
	 * its final frame, i.e. its position and size with the parent's coordinate
	 * system. To do this, we save the height of each row.
	 * 
	 * @param changed
	 *            This is a new size or position for this view.
	 * @param l
	 *            Left position, relative to parent
	 * @param t
	 *            Top position, relative to parent
	 * @param r
	 *            Right position, relative to parent
	 * @param b
	 *            Bottom position, relative to parent
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rows are rebuilt from scratch because children or their sizes may have changed since the
		// last layout.
		rows.clear();
		rowHeights.clear();

		// Positions are computed from this view's own origin. Padding is not taken into account.
		int width = getWidth();

		int lineHeight = 0;
		int lineWidth = 0;

		List<View> lineViews = new ArrayList<View>();
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childw = child.getMeasuredWidth();
			int childh = child.getMeasuredHeight();

			// This wrap test uses the same width-plus-margins sum as onMeasure, so rows match the
			// measured height.
			if (lineWidth + lp.leftMargin + childw + lp.rightMargin > width) {
				rowHeights.add(lineHeight);
				rows.add(lineViews);
				lineWidth = 0;
				lineHeight = 0;
				lineViews = new ArrayList<View>();
			}
			lineWidth += lp.leftMargin + childw + lp.rightMargin;
			lineHeight = Math.max(lineHeight, childh + lp.topMargin
					+ lp.bottomMargin);
			lineViews.add(child);
		}
		// The final row is always added, so rows holds at least one entry even when there are no
		// children.
		rowHeights.add(lineHeight);
		rows.add(lineViews);

		int left = 0;
		int top = 0;

		int numLines = rows.size();

		for (int i = 0; i < numLines; i++) {
			lineViews = rows.get(i);
			lineHeight = rowHeights.get(i);

			int lineSize = lineViews.size();
			for (int j = 0; j < lineSize; j++) {
				View child = lineViews.get(j);

				// GONE children are not counted when rows are split. Here they are also skipped
				// when placing, so they take no horizontal space.
				if (child.getVisibility() == GONE) {
					continue;
				}
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

				int childLeft = left + lp.leftMargin;
				int childTop = top + lp.topMargin;

				child.layout(childLeft, childTop,
						childLeft + child.getMeasuredWidth(),
						childTop + child.getMeasuredHeight());

				left += child.getMeasuredWidth() + lp.rightMargin + lp.leftMargin;
			}
			left = 0;
			// Each row advances by its tallest child plus margins, so shorter children in a row
			// stay top-aligned.
			top += lineHeight;
		}
	}

}
