/*
 * Keeps the state of one search result list in static fields, so screens can read results, keep a
 * position and register LoadListeners without binding. Each start command builds a new
 * SearchResultDataLoader from the intent extras and loads it: by moment, by tags, or by location.
 * A broadcast receiver that lives from onCreate to onDestroy applies note changes to the current
 * loader. Static callers rely on onCreate having run, since it sets the context and the first
 * loader.
 */
package it.selretra.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;

import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.callback.LoadListener;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.loader.DataLoader;
import it.selretra.app.loader.SearchResultDataLoader;
import it.selretra.app.model.Direction;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A started service whose search state is held in static fields and read through static methods.
 * Listeners get onDataSetChanged when a new search loads or a broadcast changes the data, and onFinish
 * after a reload.
 */
public class SearchResultService extends Service {
	private final static String TAG = "SearchResultService";

	private DataChangedReceiver dataChangedReceiver;
	/**
	 * The service itself is kept as context for loading in the static reload and in the receiver;
	 * it is set in onCreate.
	 */
	private static Context appContext; 
	/**
	 * Replaced on each start command that carries an intent; getResults, reload and the receiver
	 * all read whichever loader is current.
	 */
	private static DataLoader dataSource;
	private static ArrayList<LoadListener> listeners = new ArrayList<>();
	/**
	 * Reset to 0 by each new search and by reload; otherwise only callers change it through
	 * setPosition.
	 */
	private static int position = 0;

	@Override
	public void onCreate() {
		Logger.logDebug(TAG, ">>> onCreate()");
		super.onCreate();
		appContext = SearchResultService.this;
		dataSource = new SearchResultDataLoader();
		dataChangedReceiver = new DataChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addCategory("Note");
		filter.addAction("create_selfie");
		filter.addAction("delete");
		filter.addAction("modify");
		filter.addAction("batch_delete");
		filter.addAction("batch_modify");
		// Only broadcasts from senders holding DBBroadcastIntent.PERMISSION are delivered; the
		// receiver is unregistered in onDestroy.
		registerReceiver(dataChangedReceiver, filter, DBBroadcastIntent.PERMISSION, null);
		
		Logger.logDebug(TAG, "DataLoadingService is created!");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null){
			Logger.logDebug(TAG, "DataLoadingService is ready to load data!");
			List<Tag> tags = (List<Tag>) intent.getSerializableExtra("tags");
			List<List<Tag>> mixTags = (List<List<Tag>>) intent.getSerializableExtra("mixTags"); 
			SearchResultDataLoader.TagSearchParams tagParams = new SearchResultDataLoader.TagSearchParams();
			tagParams.tags = tags;
			tagParams.tagGroups = mixTags;
			double lat = intent.getDoubleExtra("lat", 0);
			double lng = intent.getDoubleExtra("lng", 0);
			String directionStr = intent.getStringExtra("direction");
			// Any direction extra other than the exact text of ASC, including a missing one,
			// leaves the order descending.
			Direction direction = Direction.DESC;
			Moment moment = intent.getParcelableExtra("moment");
			boolean searchForTodayInHistory = intent.getBooleanExtra("search_for_taoday_in_history", false);
			if (Direction.ASC.toString().equals(directionStr)) {
				direction = Direction.ASC;
			}
			
			// A moment takes priority over everything else; otherwise lat and lng both 0 mean a
			// tag search, so a location of exactly 0,0 follows the tag path.
			if (moment != null) {
				position = 0;
				dataSource = new SearchResultDataLoader(moment);
				dataSource.load(appContext, null, direction, false);
				Logger.logDebug(TAG, "0 >>> data changed----onStart");
				// Listeners get onDataSetChanged right after load is called on the new loader.
				notifyDataChanged();
			} else if(lat == 0 && lng == 0){
				position = 0;
				dataSource = new SearchResultDataLoader(searchForTodayInHistory);
				dataSource.load(appContext, tagParams, direction, false);
				Logger.logDebug(TAG, "1 >>> data changed----onStart");
				notifyDataChanged();
			} else {
				position = 0;
				dataSource = new SearchResultDataLoader(lat, lng);
				dataSource.load(appContext, null, direction, false);
				Logger.logDebug(TAG, "0 >>> data changed----onStart");
				notifyDataChanged();
			}		
		}
		Logger.logDebug(TAG, "DataLoadingService is start command!");
		return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logDebug(TAG, "DataLoadingService is onBind!");
		return null;
	}
		
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Listeners are dropped when the service is destroyed, so a screen must add itself again
		// after a new start.
		if (listeners != null) {
			listeners.clear();
		}
		if (dataSource != null) {
			dataSource.clear();
		}
		unregisterReceiver(dataChangedReceiver);
		Logger.logDebug(TAG, "DataLoadingService was destroyed!");
	}
	
	public static ArrayList<Note> getResults() {
		if (dataSource == null) {
			return new ArrayList<>();
		}
		
		// A copy is returned, so callers can change it without touching the loader's list; with no
		// loader the list is empty.
		return new ArrayList<>(dataSource.getNotes());
	}
	
	public static boolean addListener(LoadListener loadListener) {
		// Duplicates are judged by equals; adding the same listener again returns false and gives
		// it no second callback.
		if (!listeners.contains(loadListener)) {
			Logger.logDebug(TAG, "Add listener>>>>>>" + loadListener);
			return listeners.add(loadListener);
		} else {
			return false;
		}
	}
	
	public static boolean removeListener(LoadListener loadListener) {
		if (listeners.contains(loadListener)) {
			Logger.logDebug(TAG, "Remove listener>>>>>>" + loadListener);
			return listeners.remove(loadListener);
		} else {
			return false;
		}
	}
	
	public static void setPosition(int pos) {
		position = pos;
	}

	public static int getPosition() {
		return position;
	}
	
	public static void reload(DataLoader.Source sortBy, Direction sortDirection, boolean reverseSearch) {
		// position is reset even when no loader exists, and in that case no listener is called.
		position = 0;
		if (dataSource != null) {
			dataSource.reload(appContext, sortBy, sortDirection, reverseSearch);
			Iterator<LoadListener> iterator = listeners.iterator();
			LoadListener listener;
			while (iterator.hasNext()) {
				listener = iterator.next();
				if (listener != null) {
					Logger.logDebug(TAG, "DataSetReloaded>>>>>>" + listener);
					// A reload reports through onFinish, not onDataSetChanged.
					listener.onFinish();
				}
			}
		}
	}
	
	private static void notifyDataChanged() {
		// Null entries are skipped; each listener is called in the order it was added.
		for (int i = 0; i < listeners.size(); i++) {
			LoadListener listener = listeners.get(i);
			if (listener != null) {
				Logger.logDebug(TAG, "DataSetChanged>>>>>>" + listener);
				listener.onDataSetChanged();
			}
		}
	}

	class DataChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Logger.logDebug(TAG, ">>> intent : " + intent);
				// This local shadows the static loader field; it is the name of the source and the
				// key for the extras.
				String dataSource = intent.getStringExtra("data_source");
				if (!TextUtils.isEmpty(dataSource)) {
					String action = intent.getAction();
					
					Parcelable note = null;
					// The single note and the note list are read under the same key, each in its
					// own try, so a failure reading one still lets the other be used.
					try {
						note = intent.getParcelableExtra(dataSource);
					} catch (Exception e) {
						Logger.logDebug(TAG, "catch >>> " + e.toString());
					}
					
					ArrayList<Note> notes = null;
					try {
						notes = intent.getParcelableArrayListExtra(dataSource);
					} catch (Exception e) {
						Logger.logDebug(TAG, "catch >>> " + e.toString());
					}
					
					Logger.logDebug(TAG, ">>> serializable : " + note);

					// Broadcasts carrying neither a note nor a list are ignored.
					if (note != null || notes != null) {
						Logger.logDebug(TAG, "changes are from: " + dataSource + " and the action is " + action);
						if (SearchResultService.dataSource == null) {
							return;
						}
						// applyBatchChange runs only when applyChange reports no change, and
						// listeners are notified when either one reports a change.
						if (SearchResultService.dataSource.applyChange(appContext, dataSource, action, note)
								|| SearchResultService.dataSource.applyBatchChange(appContext, dataSource, action, notes)) {
							notifyDataChanged();
						}
					}
				}
			}
		}
	}
}
