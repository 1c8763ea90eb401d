/*
 * Text view based on SelretraTextView that keeps its context as an Activity; building it from a
 * context that is not an Activity throws ClassCastException in either constructor.
 */
package it.selretra.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

public class LocationTextView extends SelretraTextView {

	@SuppressWarnings("unused")
	private Activity activity = null;
	@SuppressWarnings("unused")
	private String locationName = null;
	
	public LocationTextView(Context context){
		super(context);
		activity = (Activity) context;
	}
	
	public LocationTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		activity = (Activity) context;
	}
}
