/*
 * SearchView from the support library that looks up its own inner query text field when it is
 * built.
 */
package it.selretra.app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

import it.selretra.app.R;

public class ArrayAdapterSearchView extends SearchView {
	/**
	 * Field initializers run after super() returns, once the SearchView layout exists.
	 */
	private SearchAutoComplete searchText = (SearchAutoComplete) this.findViewById(R.id.search_src_text);

	public ArrayAdapterSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
