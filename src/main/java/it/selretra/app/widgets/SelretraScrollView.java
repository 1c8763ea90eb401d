package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical scroll offset to a single listener.
 */
public class SelretraScrollView extends ScrollView {
    private OnScrollChangedListener listener;

    public SelretraScrollView(Context context) {
        this(context, null);
    }

    public SelretraScrollView(Context context, android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelretraScrollView(Context context, android.util.AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.listener != null) {
            // Only the new top offset is passed on. The horizontal and old values are dropped.
            listener.onScrolled(t);
        }
    }

    /*
     * Set the OnScrollChangedListener for this view.
     */
    public final void setOnScrollChangedListener(OnScrollChangedListener listener) {
        // This replaces any previous listener. Passing null stops the callbacks.
        this.listener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when the SelretraScrollView is scrolled.
     */
    public interface OnScrollChangedListener {
        /**
         * Called when the scroll position of a view changes.
         */
        void onScrolled(int y);
    }
}
