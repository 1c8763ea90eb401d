/*
 * GridView that listens to its own scrolling and draws a list of header views over its content
 * after the grid children are drawn. On each scroll it sums the header heights and, while the
 * first item is showing, derives a vertical offset from the first child's top. dispatchDraw then
 * uses that offset to shift the stacked headers, and a redraw is requested only while that first
 * child sits at or below the top edge.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;

public class HeaderGridView extends GridView implements AbsListView.OnScrollListener{

	private int headerOffset, topPadding;
	private boolean headerVisible = false;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private Context context;
	private ArrayList<ListView.FixedViewInfo> headerViews = new ArrayList<ListView.FixedViewInfo>();
	
	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		this.context = context;
		// The super call registers this view as the scroll listener, so onScroll runs for every
		// scroll.
		super.setOnScrollListener(this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Draw the header views, shifted up by the current scroll offset
		int translateY = -headerOffset;
		int saveCount = canvas.save();
		
		// Canvas translations add up: the first shifts by -headerOffset, each later one by the
		// previous header's height, so headers stack top to bottom; restoreToCount undoes all of
		// them.
		for(ListView.FixedViewInfo iter:headerViews){
			View header = iter.view;
			canvas.translate(0, translateY);
			translateY = header.getMeasuredHeight();
			header.draw(canvas);
		}
		
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (getAdapter() != null){
			int childCount = getChildCount();
			
			int headersHeight = 0;
			for(ListView.FixedViewInfo iter:headerViews){
				headersHeight += iter.view.getMeasuredHeight();
			}
			
			if (childCount > 0 && firstVisibleItem == 0) {
				View child = getChildAt(0);
				// Example: headers 200 tall, topPadding 0, first child top at 150 gives offset 50,
				// so headers draw 50 pixels above their rest position.
				headerOffset = - child.getTop() + headersHeight + topPadding;
				if (child.getTop() >= 0){
					headerVisible = true;
				}else{
					headerVisible = false;
				}
			}else{
				// Past the first item no redraw is requested, so the headers keep the offset from
				// the last update.
				headerVisible = false;
			}
			
			if (headerVisible){
				invalidate();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
