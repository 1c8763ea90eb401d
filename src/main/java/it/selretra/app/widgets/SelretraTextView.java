/*
 * A TextView subclass that adds no behaviour; its three constructors pass through to the platform
 * ones, so it can be built in code or inflated from layouts.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view.
 */
public class SelretraTextView extends TextView {

    public SelretraTextView(Context context) {
        super(context);
    }

    public SelretraTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelretraTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
