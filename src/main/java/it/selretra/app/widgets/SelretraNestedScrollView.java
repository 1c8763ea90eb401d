/*
 * Asks a toolbar listener to show or hide as the content scrolls, in one of two ways. Where nested
 * scrolling is supported, dispatchNestedScroll reports each consumed vertical scroll. Otherwise
 * onTouchEvent adds up raw finger movement and toggles once the total passes 40 px. lastY is
 * shared by dispatchTouchEvent and onTouchEvent, so the down position must be recorded before any
 * moves are measured.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import it.selretra.app.util.VersionUtils;

public class SelretraNestedScrollView extends ScrollView {
    /**
     * Y of the previous touch event, used as the base for the next move delta.
     */
    private float lastY;
    /**
     * Total absolute movement since the last toggle; it is not cleared on a new gesture, so it
     * carries across touches.
     */
    private float scrollDistance;
    private SelretraGridView.ToolbarListener listener;

    public final void setListener(SelretraGridView.ToolbarListener listener) {
        this.listener = listener;
    }

    public SelretraNestedScrollView(Context context) {
        super(context);
    }

    public SelretraNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelretraNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // This records the finger-down point before onTouchEvent measures moves, so the first
            // delta starts from where the finger landed.
            lastY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Without nested scrolling, show or hide the toolbar from the raw finger movement.
        if(ev.getAction() == MotionEvent.ACTION_MOVE && !VersionUtils.supportsNestedScrolling()){
            float dy = ev.getY() - lastY;
            // The check uses the total from before this move. For example, with moves of 15 px
            // each the total reaches 15, 30 and 45, and the fourth move triggers the call and
            // resets the total to 0 before adding its own 15.
            if(dy > 0 && scrollDistance > 40 && listener != null) {
                listener.onShow();
                scrollDistance = 0;
            } else if(dy < 0 && scrollDistance > 40 && listener != null) {
                listener.onHide();
                scrollDistance = 0;
            }
            lastY = ev.getY();
            // Both directions add to the total, so movement that goes back and forth still counts
            // toward the 40 px threshold.
            scrollDistance += Math.abs(dy);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        if(listener != null) {
            // Content scrolled down, so hide the toolbar.
            if (dyConsumed > 0) {
                listener.onHide();
            }
            // Content scrolled up, so show the toolbar.
            else if (dyConsumed < 0) {
                listener.onShow();
            }

        }
        // The listener is told first, and then the normal nested-scroll dispatch runs unchanged.
        return super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }
}
