/*
 * Keeps the app's notes and decks in memory for the UI and tells registered LoadListeners when
 * they change. onCreate loads the deck map from the database and registers two receivers: deck
 * broadcasts edit deckMap on the main thread, and note broadcasts run on a private HandlerThread,
 * where they are applied to both loaders. onStartCommand and reloadData each fill noteLoader on a
 * new thread and then notify listeners. The static getters and queryNotes use appContext, which is
 * set only in onCreate, so they depend on the service having been created.
 */
package it.selretra.app.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.callback.LoadListener;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.loader.DataLoader;
import it.selretra.app.loader.DefaultDataLoader;
import it.selretra.app.loader.RelatedPhotosDataLoader;
import it.selretra.app.model.Direction;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DataLoadingService extends Service implements Handler.Callback {

	/**
	 * Bound to the HandlerThread's looper and passed to registerReceiver, so
	 * DataChangedReceiver.onReceive runs on that thread rather than the main thread.
	 */
	private Handler handler;

	/**
	 * Main loader; onStartCommand loads it, reloadData swaps in a new one, and DataChangedReceiver
	 * applies note changes to it.
	 */
	static DataLoader noteLoader;

	/**
	 * Null until the first queryNotes call; after that it also receives note changes from
	 * DataChangedReceiver.
	 */
	private static RelatedPhotosDataLoader deckNoteLoader;

	/**
	 * Added and removed on the UI thread but told on background threads, so each notification
	 * goes over a copy.
	 */
	static HashSet<LoadListener> listeners = new HashSet<LoadListener>();

	private static Context appContext;

	private static DataChangedReceiver dataChangedReceiver;

	private static DeckMapChangedReceiver deckMapChangedReceiver;

	/**
	 * Starts at -1 and is set to 0 whenever a load or reload starts; any other value comes only
	 * from setLoadingState.
	 */
	private static int loadingState = -1;

	/**
	 * Maps deckId to Deck, read from the database in onCreate and then kept current by
	 * DeckMapChangedReceiver.
	 */
	private static Map<String, Deck> deckMap;


	@Override
	public void onCreate() {
		super.onCreate();

		appContext = DataLoadingService.this;

		noteLoader = new DefaultDataLoader();

		deckMap = DeckDao.getDeckMap(DatabaseHelper.getInstance(this).getReadableDatabase());
		// An empty map replaces a null one, so getDeck and the receiver never need the database
		// again.
		if(deckMap==null) {
			deckMap =  new HashMap<String, Deck>();
		}

		dataChangedReceiver = new DataChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addCategory("Note");
		filter.addAction("create");
		filter.addAction("batch_create");
		filter.addAction("delete");
		filter.addAction("batch_delete");
		filter.addAction("modify");
		filter.addAction("batch_modify");

		final HandlerThread thread = new HandlerThread("newThread");
		// getLooper returns null for a thread that has not been started, so start must come before
		// the Handler is built.
		thread.start();

		deckMapChangedReceiver = new DeckMapChangedReceiver();
		IntentFilter deckFilter = new IntentFilter();
		deckFilter.addCategory("Deck");
		deckFilter.addAction("create");
		deckFilter.addAction("delete");
		deckFilter.addAction("modify");
		// A null scheduler runs this receiver on the main thread.
		registerAppReceiver(deckMapChangedReceiver, deckFilter, null);

		final Looper looper = thread.getLooper();
		handler = new Handler(looper, this);
		registerAppReceiver(dataChangedReceiver, filter, handler);

		Logger.logDebug("DataLoadingService", "DataLoadingService is created!");
	}

	/**
	 * API 33 added the overload with an export flag. RECEIVER_NOT_EXPORTED keeps broadcasts from
	 * other apps out; older versions keep them out by requiring the app's signature permission.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter, Handler scheduler) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, null, scheduler, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter, DBBroadcastIntent.PERMISSION, scheduler);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Logger.logDebug("DataLoadingService", "DataLoadingService is ready to load data!");
			// The direction defaults to DESC, so a missing or unknown "direction" extra loads
			// descending and only the exact ASC name gives ascending.
			final String directionText = intent.getStringExtra("direction");
			Direction direction = Direction.DESC;

			if (Direction.ASC.toString().equals(directionText)) {
				direction = Direction.ASC;
			}

			final Direction tempDirection = direction;

			final Context tempContext = appContext;

			// Set before the thread starts, so a caller that checks getLoadingState right after
			// startService already sees 0.
			loadingState = 0;
			// The load runs on a new thread, and listeners get onDataSetChanged on that thread after load
			// returns.
			new Thread(new Runnable() {
				@Override
				public void run() {
					noteLoader.load(tempContext, null, tempDirection, false);

					if (listeners != null) {
						for (LoadListener listener : copyListeners()) {
							if (listener != null) {
								Logger.logDebug("DataLoadingService", "DataSetChanged>>>>>>" + listener);
								listener.onDataSetChanged();
							}
						}
					}
				}
			}).start();

		}

		Logger.logDebug("DataLoadingService", "DataLoadingService is start command!");

		return super.onStartCommand(intent, 1, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logDebug("DataLoadingService", "DataLoadingService is onBind!");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Listeners go first, so no callback reaches a caller after the loaders are cleared.
		if (listeners != null) {
			synchronized (listeners) {
				listeners.clear();
			}
		}

		if (noteLoader != null) {
			noteLoader.clear();
		}

		if (deckNoteLoader != null) {
			deckNoteLoader.clear();
		}

		unregisterReceiver(dataChangedReceiver);

		// Quitting the looper ends the HandlerThread; it comes after the data receiver is
		// unregistered, so no further broadcast is queued on it.
		handler.getLooper().quit();

		unregisterReceiver(deckMapChangedReceiver);

		Logger.logDebug("DataLoadingService", "DataLoadingService was destroyed!");
	}

	/**
	 * A null loader means a new DefaultDataLoader. Listeners get onFinish here, unlike
	 * onDataSetChanged after the first load, so they can tell the two apart.
	 */
	public static void reloadData(DataLoader loader, final DataLoader.Source source, final Direction direction, final boolean showCustomIcon) {
		if (loader != null) {
			noteLoader = loader;
		}
		else {
			noteLoader = new DefaultDataLoader();
		}

		loadingState = 0;

		new Thread(new Runnable() {
			@Override
			public void run() {
				noteLoader.reload(appContext, source, direction, showCustomIcon);

				if (listeners != null) {
					for (LoadListener listener : copyListeners()) {
						if (listener != null) {
							Logger.logDebug("DataLoadingService", "DataSetReloaded >>>>>>" + listener);
							listener.onFinish();
						}
					}
				}
			}
		}).start();
	}

	public static ArrayList<Note> getNotes() {
		return noteLoader == null ? new ArrayList<Note>() : noteLoader.getNotes();
	}

	/**
	 * Loads synchronously on the caller's thread with a fresh loader each call, replacing any
	 * earlier one, and returns a new list.
	 */
	public static ArrayList<Note> queryNotes(final DataLoader.Source source) {
		deckNoteLoader = new RelatedPhotosDataLoader();
		deckNoteLoader.load(appContext, source, Direction.DESC, false);
		return new ArrayList<Note>(deckNoteLoader.getNotes());
	}

	public static ArrayList<Note> getQueriedNotes() {
		return deckNoteLoader == null ? null : deckNoteLoader.getNotes();
	}

	/**
	 * The return value is false when the listener was already in the set.
	 */
	public static boolean addListener(LoadListener dataLoadListener) {
		Logger.logDebug("DataLoadingService", "register listener>>>>>>" + dataLoadListener);
		synchronized (listeners) {
			return listeners.add(dataLoadListener);
		}
	}

	private static ArrayList<LoadListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<LoadListener>(listeners);
		}
	}

	/**
	 * The result is true only when the listener was present and has been removed.
	 */
	public static boolean removeListener(LoadListener dataLoadListener) {
		boolean result = false;
		synchronized (listeners) {
			if (listeners.contains(dataLoadListener)) {
				Logger.logDebug("DataLoadingService", "Remove listener>>>>>>" + dataLoadListener);
				result = listeners.remove(dataLoadListener);
			}
		}
		return result;
	}

	public static void setLoadingState(int state) {
		loadingState = state;
	}

	public static int getLoadingState() {
		return loadingState;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Logger.logDebug("DataLoadingService", ">>> message : " + msg.toString());
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	class DeckMapChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String extra = intent.getStringExtra("data_source");
			String action = intent.getAction();
			// The Deck sits under an extra whose key is the "data_source" value itself.
			if ("Deck".equals(extra)) {

				Deck queryDeck = (Deck) intent.getParcelableExtra(extra);
				// A deck without a deckId is ignored, because deckMap is keyed by it.
				if(queryDeck!=null&&!TextUtils.isEmpty(queryDeck.deckId)) {
					if(deckMap==null) {
						deckMap = new HashMap<String, Deck>();
					}
					if ("create".equals(action)) {

						// create never overwrites an entry that already exists, while modify below
						// adds or replaces it.
						if(!deckMap.containsKey(queryDeck.deckId)) {
							deckMap.put(queryDeck.deckId, queryDeck);
						}
					} else if ("delete".equals(action)) {
						if(deckMap.containsKey(queryDeck.deckId)) {
							deckMap.remove(queryDeck.deckId);
						}
					} else if ("modify".equals(action)) {

						deckMap.put(queryDeck.deckId, queryDeck);
					}
				}
			}

		}
	}

	public static Deck getDeck(String deckId) {
		return deckMap==null||deckMap.isEmpty()?null:deckMap.get(deckId);
	}

	class DataChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logDebug("DataLoadingService", "onReceive ...");
			if (intent != null) {
				Logger.logDebug("DataLoadingService", "start to get data source...");
				String extra = intent.getStringExtra("data_source");
				Logger.logDebug("DataLoadingService", "afrer to get data source...");
				// The changed object is stored under the key named by "data_source", so without
				// that value nothing can be read.
				if (!TextUtils.isEmpty(extra)) {

					Logger.logDebug("DataLoadingService", "start to get action...");
					String action = intent.getAction();

					Parcelable object = null;
					ArrayList arrayList = null;

					Logger.logDebug("DataLoadingService", "start to get extra...");
					try {
						object = intent.getParcelableExtra(extra);
					}
					catch (Exception es) {
						Logger.logDebug("DataLoadingService", "catch >>> " + es.toString());
					}
					// When the extra is not a single Parcelable, the list form is tried, which
					// covers the batch actions.
					if (object == null) {
						try {
							arrayList = intent.getParcelableArrayListExtra(extra);
						}
						catch (Exception es) {
							Logger.logDebug("DataLoadingService", "catch >>> " + es.toString());
						}
					}

					if (object != null || arrayList != null) {
						Logger.logDebug("DataLoadingService", "changes are from: " + extra + " and the action is " + action);

						boolean deckNotesDataSetChanged = deckNoteLoader != null;
						if (deckNotesDataSetChanged) {
							// Through the short-circuit ||, applyBatchChange runs only when
							// applyChange reports no change, for example when object is null and a
							// batch arrived.
							deckNotesDataSetChanged &= deckNoteLoader.applyChange(appContext, extra, action, object) || deckNoteLoader.applyBatchChange(appContext, extra, action, arrayList);
						}

						boolean notesDataSetChanged = noteLoader != null;

						if (notesDataSetChanged) {
							notesDataSetChanged &= noteLoader.applyChange(appContext, extra, action, object) || noteLoader.applyBatchChange(appContext, extra, action, arrayList);
						}

						// The non-short-circuit | still notifies listeners when only one of the
						// two loaders changed.
						if (notesDataSetChanged | deckNotesDataSetChanged) {
							if (listeners != null) {
								for (LoadListener listener : copyListeners()) {
									if (listener != null) {
										Logger.logDebug("DataLoadingService", "DataSetChanged>>>>>>" + listener);
										listener.onDataSetChanged();
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
