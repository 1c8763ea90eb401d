/*
 * A HorizontalScrollView that calls an optional ScrollListener on every scroll-position change,
 * passing no offsets.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SelretraHorizontalScrollView extends HorizontalScrollView {

    private ScrollListener scrollListener;

    public SelretraHorizontalScrollView(Context context) {
        super(context);
    }

    public SelretraHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelretraHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Called after the superclass has updated the position, so getScrollX inside onScrolled
        // already returns the new value.
        if (scrollListener != null) scrollListener.onScrolled();
    }

    public final void setScrollListener(final ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface ScrollListener {

        public void onScrolled();

    }

}
