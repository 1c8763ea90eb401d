/*
 * ExpandableListView that pins a copy of the topmost visible group header in an overlay
 * FrameLayout next to it, and pushes that copy up as the next group's header arrives.
 * setCustomAdapter must be called once the view sits in a FrameLayout that contains fl_topGroup;
 * it inflates a header layout into that overlay. onScroll then finds the row at the top and, when
 * the group changes, rebinds the overlay through the adapter's getGroupView. It also updates the
 * overlay's arrow and shifts it with a negative top margin.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.selretra.app.R;
import it.selretra.app.adapter.PhotosAndNotesAdapter;

public class CustomExpandableListView extends ExpandableListView implements
		AbsListView.OnScrollListener {

	private int headerHeight = 0;
	private FrameLayout topGroupView;
	/**
	 * -1 until a group is first shown. The overlay is rebound only when the top group differs from
	 * this.
	 */
	private int currentGroup = -1;
	private PhotosAndNotesAdapter adapter = null;
	
	private Context context;

	public CustomExpandableListView(Context context) {
		super(context);
		this.context = context;
	}

	public CustomExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CustomExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public final void setCustomAdapter(PhotosAndNotesAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter;
		super.setOnScrollListener(this);
		// getParent is null before the view is attached, and the cast needs a FrameLayout parent,
		// so call this only after the view is in that layout.
		FrameLayout parent = (FrameLayout) this.getParent();
		topGroupView = (FrameLayout) parent.findViewById(R.id.fl_topGroup);
		LayoutInflater.from(context).inflate(R.layout.item_photo_nodes,
				topGroupView);
		topGroupView.setVisibility(GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		final CustomExpandableListView list = (CustomExpandableListView) view;
		// (0,0) is the list's top-left corner, so this is the row currently at the top.
		int pos = list.pointToPosition(0, 0);
		if (pos != AdapterView.INVALID_POSITION) {
			long posLong = list.getExpandableListPosition(pos);
			int child = ExpandableListView.getPackedPositionChild(posLong);
			int group = ExpandableListView.getPackedPositionGroup(posLong);
			// A packed group of -1 means the row is neither a group nor a child, such as a header
			// or footer view, so the overlay is hidden.
			if (group == -1) {
				topGroupView.setVisibility(GONE);
			} else {
				topGroupView.setVisibility(VISIBLE);
				// headerHeight is measured only when the top row is itself a group header. It
				// stays 0 until that happens, and the overlay is not updated while it is 0.
				if (child == -1) {
					headerHeight = list.getChildAt(
							pos - list.getFirstVisiblePosition()).getHeight();
				}
				if (headerHeight != 0) {
					if (group != currentGroup) {
						// The overlay's existing child is passed as the convertView so the adapter
						// rebinds it in place; the returned view is not used.
						adapter.getGroupView(group, list.isGroupExpanded(group),
								topGroupView.getChildAt(0), null);
						currentGroup = group;
					}
					final boolean expanded = list.isGroupExpanded(group);
					final ImageView arrow = (ImageView) topGroupView
							.getChildAt(0).findViewById(R.id.iv_operation);
					if (arrow != null) {
						arrow.setImageResource(expanded ? R.drawable.ic_dl_arrow_up
								: R.drawable.ic_dl_arrow_down);
					}
					// The listener is rebuilt on each scroll callback and captures that moment's
					// expanded state. A click toggles the group and hides the overlay until the
					// next scroll.
					topGroupView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (expanded) {
								list.collapseGroup(currentGroup);
								arrow.setImageResource(R.drawable.ic_dl_arrow_down);
							} else {
								list.expandGroup(currentGroup);
								arrow.setImageResource(R.drawable.ic_dl_arrow_up);
							}
							topGroupView.setVisibility(GONE);
						}
					});

					int bottom = headerHeight;
					// Finds the row right under the overlay's bottom edge.
					int next = list.pointToPosition(0, headerHeight);
					if (next != -1) {
						long nextPos = list.getExpandableListPosition(next);
						// If that row belongs to another group, its top becomes the overlay's
						// bottom. Example: headerHeight 60 and the next row's top at 40 give
						// topMargin -20, sliding the overlay up 20 px. A row of the same group
						// keeps the margin at 0.
						if (ExpandableListView.getPackedPositionGroup(nextPos) != currentGroup) {
							bottom = list.getChildAt(
									next - list.getFirstVisiblePosition()).getTop();
						}
						// 设置头部的偏移量，
						ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) topGroupView
								.getLayoutParams();
						lp.topMargin = -(headerHeight - bottom);
						topGroupView.setLayoutParams(lp);
					}
				}
			}
		}
	
	}
}
