/*
 * An EditText subclass that adds no behaviour; its three constructors pass through to the platform
 * ones, so it can be built in code or inflated from layouts.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's edit text.
 */
public class SelretraEditText extends EditText {

    public SelretraEditText(Context context) {
        super(context);
    }

    public SelretraEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelretraEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
