/*
 * Edit text that reports the Back key to a listener before the input method gets it, for example
 * while the soft keyboard is being dismissed.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextForKeyBoard extends SelretraEditText {
	
	private KeyBackListener keyBackListener;
	
	public interface KeyBackListener {
		public void onKeyBack();
	}

	public EditTextForKeyBoard(Context context) {
		super(context);
	}
	
	public EditTextForKeyBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextForKeyBoard(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setKeyBackListener(KeyBackListener keyBackListener) {
		this.keyBackListener = keyBackListener;
	}
	
    @Override  
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {  
        // This matches the key code for every key event action, so the listener can run for both
        // down and up. super's result is still returned, so default handling goes on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {  
            if (keyBackListener != null) keyBackListener.onKeyBack();  
        }  
        return super.onKeyPreIme(keyCode, event);  
    }

}
