package it.selretra.app.framework;

import android.content.Intent;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * extraName is used as the category, the extra key and the "data_source" value, so receivers can
 * filter by category and find the payload key.
 */
public class DBBroadcastIntent extends Intent {

	/**
	 * Declared in the manifest at signature level: receivers that require it take these
	 * broadcasts from this app alone.
	 */
	public static final String PERMISSION = "it.selretra.app.permission.DATA_CHANGED";

	public DBBroadcastIntent(String action, String extraName, Parcelable data) {
		super();
		addCategory(extraName);
		setAction(action);
		putExtra(extraName, data);
		putExtra("data_source", extraName);

	}

	/**
	 * Same layout as the single-item constructor, but the payload is a parcelable list under
	 * extraName.
	 */
	public DBBroadcastIntent(String action, String extraName, ArrayList<? extends Parcelable> data) {
		super();
		addCategory(extraName);
		setAction(action);
		putParcelableArrayListExtra(extraName, data);
		putExtra("data_source", extraName);
	}

}
