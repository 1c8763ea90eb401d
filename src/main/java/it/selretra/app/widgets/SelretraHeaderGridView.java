/*
 * Shows full-width header rows above a GridView's items by wrapping the caller's adapter in a
 * HeaderAdapter that reserves one row of cells for each header. setAdapter installs the wrapper.
 * addHeaderView and removeHeaderView edit the shared headers and selectable lists and ask the
 * wrapper to recount. onMeasure recounts when the column count changes.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header rows: each header spans the whole width, its row filled up with empty
 * cells of the same height. Positions passed to listeners count the header rows' cells first.
 */
public class SelretraHeaderGridView extends GridView {

	/**
	 * One wrapping row per header, in display order; index i here matches index i in selectable.
	 */
	private final ArrayList<FrameLayout> headers = new ArrayList<FrameLayout>();
	private final ArrayList<Boolean> selectable = new ArrayList<Boolean>();
	private HeaderAdapter headerAdapter;
	private ListAdapter innerAdapter;

	public SelretraHeaderGridView(Context context) {
		super(context);
	}

	public SelretraHeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelretraHeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Adds a full-width header row; the view gets FrameLayout.LayoutParams inside its row. */
	public void addHeaderView(View view, boolean isSelectable) {
		// Forces the row to the grid's inner width, so the header spans all columns rather than
		// one cell; while the grid is still unmeasured (width 0) the cell's own spec is used.
		FrameLayout row = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width = SelretraHeaderGridView.this.getMeasuredWidth() - SelretraHeaderGridView.this.getPaddingLeft()
						- SelretraHeaderGridView.this.getPaddingRight();
				super.onMeasure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : widthMeasureSpec,
						heightMeasureSpec);
			}
		};
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// The header keeps the height from its existing layout params, but its width always fills
		// the row.
		row.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT));
		headers.add(row);
		selectable.add(isSelectable);
		if (headerAdapter != null) {
			headerAdapter.notifyDataSetChanged();
		}
	}

	public boolean removeHeaderView(View view) {
		for (int i = 0; i < headers.size(); i++) {
			FrameLayout row = headers.get(i);
			if (row.getChildCount() > 0 && row.getChildAt(0) == view) {
				row.removeView(view);
				headers.remove(i);
				selectable.remove(i);
				if (headerAdapter != null) {
					headerAdapter.notifyDataSetChanged();
				}
				return true;
			}
		}
		return false;
	}

	public int getHeaderViewCount() {
		return headers.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		innerAdapter = adapter;
		// A null adapter leaves no wrapper, so header changes made after that notify nothing.
		headerAdapter = adapter == null ? null : new HeaderAdapter();
		super.setAdapter(headerAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// When the column count changes, each header covers a different number of cells, so every
		// position after the headers shifts and the wrapper must recount.
		if (headerAdapter != null && headerAdapter.columns != columns()) {
			headerAdapter.notifyDataSetChanged();
		}
	}

	private int columns() {
		int columns = getNumColumns();
		// getNumColumns reports AUTO_FIT (-1) before layout; treating it as 1 keeps the cell
		// arithmetic from dividing by zero or going negative.
		return columns > 0 ? columns : 1;
	}

	/** Puts the header rows before the adapter's items. */
	private class HeaderAdapter extends BaseAdapter {
		/**
		 * The column count that current positions were computed with; it is refreshed on each
		 * notifyDataSetChanged, so the position arithmetic matches the grid's layout.
		 */
		int columns = columns();

		HeaderAdapter() {
			// Forwards the inner adapter's notifications, because the grid observes only the
			// wrapper.
			innerAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public void notifyDataSetChanged() {
			columns = columns();
			super.notifyDataSetChanged();
		}

		private int headerCells() {
			// For example, 2 headers in a 3-column grid take 6 cells, so inner item 0 sits at
			// position 6.
			return headers.size() * columns;
		}

		@Override
		public int getCount() {
			return headerCells() + innerAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : innerAdapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : innerAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return innerAdapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < headerCells()) {
				// Only the first cell of a header row is the header itself: with 3 columns,
				// position 4 is a filler of header 1 and is disabled, while position 3 follows
				// header 1's selectable flag.
				return position % columns == 0 && selectable.get(position / columns);
			}
			return innerAdapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			return innerAdapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < headerCells()) {
				// A negative view type keeps the grid from recycling header rows and fillers into
				// item positions, so each stored FrameLayout stays bound to its header.
				return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
			}
			return innerAdapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return innerAdapter.getView(position - headerCells(), convertView, parent);
			}
			final FrameLayout row = headers.get(position / columns);
			if (position % columns == 0) {
				return row;
			}
			// an empty cell as high as its row's header
			View filler = new View(parent.getContext()) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Accepts the cell's width as given and copies the header row's measured
					// height, ignoring the height spec.
					setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), row.getMeasuredHeight());
				}
			};
			// INVISIBLE rather than GONE, so the filler still occupies its cell.
			filler.setVisibility(View.INVISIBLE);
			return filler;
		}
	}
}
