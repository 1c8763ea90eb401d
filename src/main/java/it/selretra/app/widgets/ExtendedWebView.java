/*
 * WebView that reports whether its content can still scroll vertically; a negative direction asks
 * about scrolling up, any other value about down, and content no taller than the view always gives
 * false.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView{
	
	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final boolean canScrollInDirection(int direction) {
		
		// Direction: negative -> up, positive: down
		
		boolean result = false;
		int offset;
		int range;
		
		offset = computeVerticalScrollOffset();
	    range = computeVerticalScrollRange()   - computeVerticalScrollExtent() ;
	    
	    if (range != 0) {
	    	
	    	if (direction < 0) {
	            if (offset > 0){
	                result = true;
	            }
	        } else {
	            // The last pixel is excluded: with range 1000 and extent 400 the range is 600, so
	            // offset 599 already counts as the bottom.
	            if (offset < range - 1) {
	                result = true;
	            }
	        }
	    }

	    return result;

	}

}
