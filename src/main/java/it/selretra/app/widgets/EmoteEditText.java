/*
 * EditText holding two public maps between integer ids and emote strings, one per lookup
 * direction. The shown code only creates them.
 */
package it.selretra.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Lint's SparseArray suggestion is suppressed because the map keys are boxed Integers in a
 * HashMap.
 */
@SuppressLint("UseSparseArrays")
public class EmoteEditText extends EditText {
	private Context context = null;
	private EmoteState state = null;
	public HashMap<Integer, String> idToEmote = new HashMap<Integer, String>();
	public HashMap<String, Integer> emoteToId = new HashMap<String, Integer>();

	public EmoteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public EmoteEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	private final class EmoteState {
		
	}
}
