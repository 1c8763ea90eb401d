/*
 * Copies new images from the MediaStore external images table into the app database, running every
 * scan on one background executor. onStartCommand queues a full scan: media are inserted in
 * batches of 100, listeners get onSyncStarted when new rows exist, and notifyDataChanged then
 * runs, which notifies listeners, queues location tagging and starts calendar import. Changes to
 * the images URI reported by MediaObserver queue an incremental scan instead. That scan inserts
 * each media together with its note in one transaction, queues tagging for the note and broadcasts
 * it, and calls no listener. Both scans start after the largest media id already stored.
 */
package it.selretra.app.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.text.TextUtils;

import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.SelretraMedia;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.CalendarEventQueries;
import it.selretra.app.db.MediaDao;
import it.selretra.app.db.NoteManager;
import it.selretra.app.db.TagManager;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataSyncService extends Service {
	/**
	 * Set in onCreate and used by the static methods and by the queued tasks, so they depend on
	 * the service having been created.
	 */
	private static Context appContext;

	private static MediaObserver mediaObserver;

	/**
	 * Guarded by synchronizing on the list itself, and notified only through copies, so callbacks
	 * run outside the lock.
	 */
	private static ArrayList<SyncListener> listeners = new ArrayList<SyncListener>();

	/**
	 * A single thread means a scan queued while another runs waits, and the next scan reads the
	 * last media id only after the earlier inserts.
	 */
	private static final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();

	public static abstract interface SyncListener {
		void onSyncStarted();

		void onDataChanged();
	}

	/**
	 * Syncs run one at a time on a single background thread. Only rows whose _ID is greater than
	 * latestId, or than the stored medias when the scan starts, are read.
	 */
	private static void startSync(long latestId, boolean isDataChanged){
		syncExecutor.execute(new MediaScanTask(appContext, latestId, isDataChanged));
	}

	// Notifies listeners, then queues location tagging and calendar event import
	private static void notifyDataChanged() {
		ArrayList<SyncListener> snapshot = copyListeners();
		for (int i = 0; i < snapshot.size(); i++) {
			SyncListener listener = snapshot.get(i);
			if (listener != null) {
				Logger.logDebug("DataSyncService", "DataSetChanged>>>>>>" + listener);
				listener.onDataChanged();
			}
		}

		SQLiteDatabase db = DatabaseHelper.getInstance(appContext).getWritableDatabase();

		// Tagging is queued with null arguments whenever any note lacks a "location" tag.
		final Set<String> noteIds = TagManager.getNoteIdsWithMissingTags(db, "location", null);
		if (noteIds != null && noteIds.size() > 0) {
			TagSaveService.enqueueTagging(appContext.getApplicationContext(), null, null, null);
		}

		Logger.logDebug("DataSyncService",">>> has read calendar permission ? "+(appContext.checkCallingPermission(Manifest.permission.READ_CALENDAR)== PackageManager.PERMISSION_DENIED));
		Intent calendarIntent = new Intent(appContext.getApplicationContext(), CalendarEventsService.class);
		CalendarEvent requestId = CalendarEventQueries.getLatestEventFromDb(db);
		// With no event stored yet, the calendar service starts without "events_ids"; otherwise it
		// starts only when ids exist between the stored event id and the device's latest one.
		if (requestId == null) {

			appContext.getApplicationContext().startService(calendarIntent);
		}
		else {
			CalendarEvent event = CalendarEventQueries.getLatestEvent(appContext.getApplicationContext());
			if (event != null) {
				ArrayList eventIds = CalendarEventQueries.getEventIdsInRange(appContext.getApplicationContext(), requestId.id, event.id);
				Logger.logDebug("DataSyncService", "original events : " + event.id + ", local events id : " + requestId.id);
				if (eventIds.size() > 0) {
					Logger.logDebug("DataSyncService", "events size : " + eventIds.size());
					calendarIntent.putExtra("events_ids", eventIds);
					appContext.getApplicationContext().startService(calendarIntent);
				}
			}
		}

		Prefs.saveBoolean(appContext, "check_photolytics_status", true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = DataSyncService.this;

		Logger.logDebug("DataSyncService", "DataSyncService is created!");

		// Built in onCreate on the main thread, so onChange runs there; startSync only queues a
		// task, which keeps that thread free.
		mediaObserver = new MediaObserver(new Handler());

		// With notifyForDescendants false, changes reported only on a descendant URI, such as one
		// image's URI, are not delivered.
		getContentResolver().registerContentObserver(Images.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Logger.logDebug("DataSyncService", "DataSyncService is ready to sync data!");
			// A null intent skips the scan entirely.
			startSync(DatabaseController.getLastMediaId(DataSyncService.this), false);
		}
		Logger.logDebug("DataSyncService", "DataSyncService is start command!");

		return super.onStartCommand(intent, 1, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logDebug("DataSyncService", "DataSyncService is onBind!");
		return null;
	}

	static final class MediaScanTask implements Runnable {
		private Context context;

		/**
		 * Holds the lower bound of the query, then the id of the current row.
		 */
		private long mediaId = 0;
		
		private boolean isDataChanged = false;

		public MediaScanTask(Context context, long latestId, boolean isDataChanged) {
			this.context = context;
			mediaId = latestId;
			this.isDataChanged = isDataChanged;
		}

		@Override
		public final void run() {
			// Taking the larger value skips rows an earlier queued scan already stored: passed 120
			// with 150 stored, the query reads _ID > 150.
			mediaId = Math.max(mediaId, DatabaseController.getLastMediaId(context));
			Logger.logDebug("DataSyncService", "latest media id " + mediaId);
			Cursor cur = null;
			// currentThreadTimeMillis counts this thread's CPU time, so the logged "spend" is CPU
			// time, not elapsed time.
			long time = SystemClock.currentThreadTimeMillis();
			Logger.logDebug("DataSyncService", "start at:" + time);
			ContentResolver resolver = context.getContentResolver();

			String whereCause = String.format("%s > ?", Images.Media._ID);

			String[] selectionArgs = { String.valueOf(mediaId) };

			try {
				// Ascending order makes mediaId grow row by row. When no row matches, moveToFirst
				// is false and the block is skipped, but a full scan still calls notifyDataChanged
				// at the end.
				if ((cur = resolver.query(Images.Media.EXTERNAL_CONTENT_URI, null, whereCause, selectionArgs, Images.Media._ID + " ASC")) != null && cur.moveToFirst()) {
					Logger.logDebug("DataSyncService", "cur.getCount() >>> " + cur.getCount());
					
					if (cur.getCount() <= 0) {
						if (!isDataChanged) {
							notifyDataChanged();
						}
						return;
					}

					// onSyncStarted reaches listeners only for a full scan and only when at least
					// one new row exists.
					if (!isDataChanged) {
						ArrayList<SyncListener> snapshot = copyListeners();
						for (int i = 0; i < snapshot.size(); i++) {
							SyncListener listener = snapshot.get(i);
							if (listener != null) {
								Logger.logDebug("DataSyncService", "DataSync started>>>>>>" + listener);
								listener.onSyncStarted();
							}
						}
					}

					ArrayList<SelretraMedia> medias = new ArrayList<SelretraMedia>();
					SelretraMedia media = null;
					String image_path;

					do {
						try {
							mediaId = cur.getLong(cur.getColumnIndex(Images.Media._ID));
							image_path = cur.getString(cur.getColumnIndex(Images.Media.DATA));
						}
						catch (CursorIndexOutOfBoundsException e) {
							Logger.logDebug("DataSyncService", ">>>>>failed to get data<<<<<");
							// Inside a do-while, continue goes to the moveToNext condition, so the
							// bad row is skipped and the loop goes on.
							continue;
						}

						if (TextUtils.isEmpty(image_path)) {
							Logger.logDebug("DataSyncService", ">>>>>image path is null<<<<<");
							continue;
						}

						File imageFile = new File(image_path);

						// Rows whose file is no longer on disk are not stored.
						if (!imageFile.exists()) {
							Logger.logDebug("DataSyncService", ">>>>>broken image file<<<<<");
							continue;
						}

						media = new SelretraMedia();
						media.id = mediaId;
						media.path = image_path;
						media.fileName = cur.getString(cur.getColumnIndex(Images.Media.DISPLAY_NAME));
						media.size = cur.getLong(cur.getColumnIndex(Images.Media.SIZE));
						media.bucket = cur.getString(cur.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME));
						media.bucketId = cur.getString(cur.getColumnIndex(Images.Media.BUCKET_ID));
						media.width = cur.getInt(cur.getColumnIndex(Images.Media.WIDTH));
						media.height = cur.getInt(cur.getColumnIndex(Images.Media.HEIGHT));
						media.latitude = cur.getDouble(cur.getColumnIndex(Images.Media.LATITUDE));
						media.longitude = cur.getDouble(cur.getColumnIndex(Images.Media.LONGITUDE));
						media.orientation = cur.getInt(cur.getColumnIndex(Images.Media.ORIENTATION));
						media.date_taken = cur.getLong(cur.getColumnIndex(Images.Media.DATE_TAKEN));
						media.date_added = cur.getLong(cur.getColumnIndex(Images.Media.DATE_ADDED));
						media.date_modified = cur.getLong(cur.getColumnIndex(Images.Media.DATE_MODIFIED));
						
						

						if (isDataChanged) {
							SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

							Note note = null;
							// A SQLiteException in either insert skips setTransactionSuccessful,
							// so endTransaction rolls both back, note stays null and no broadcast
							// is sent.
							db.beginTransaction();
							try {
								// insert media
								MediaDao.insertMedia(db, media);

								// insert note
								note = NoteManager.insertNoteFromMedia(db, media);

								db.setTransactionSuccessful();

								ArrayList<String> cachedList = new ArrayList<String>(1);
								cachedList.add(note.noteId);
								
								TagSaveService.enqueueTagging(context, cachedList, null, null);
							}
							catch (SQLiteException e) {
								e.printStackTrace();

								Logger.logWarn("DatabaseController", ">>> initial inserting or update single media error! ");
							}
							finally {
								db.endTransaction();
							}

							if (note != null) {
								// Sent only after the transaction ends, announcing the new note
								// with action "create" and category "Note".
								context.sendBroadcast(new DBBroadcastIntent("create", "Note", note));
							}
						}
						else {
							medias.add(media);
						}

						// In an incremental scan medias stays empty, so this never fires; a full
						// scan of 250 rows inserts 100, 100, then the last 50 after the loop.
						if (medias.size() == 100) {
							DatabaseController.insertMedias(context, medias);
							medias.clear();
						}
					}
					while (cur.moveToNext());

					DatabaseController.insertMedias(context, medias);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (cur != null) {
					cur.close();
				}
			}

			long endTime = SystemClock.currentThreadTimeMillis();
			Logger.logDebug("DataSyncService", "end at:" + endTime);
			Logger.logDebug("DataSyncService", "spend:" + (endTime - time));

			// A full scan notifies here even when it found nothing or failed.
			if (!isDataChanged) {
				notifyDataChanged();
			}
		}
	}

	public static boolean addListener(SyncListener syncListener) {
		boolean result = false;
		synchronized (listeners) {
			// Duplicates are rejected, so a listener is called once per event and the result is
			// false for a repeat.
			if (!listeners.contains(syncListener)) {
				Logger.logDebug("DataSyncService", "Add listener>>>>>>" + syncListener);
				result = listeners.add(syncListener);
			}
		}
		return result;
	}

	private static ArrayList<SyncListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<SyncListener>(listeners);
		}
	}

	public static boolean removeListener(SyncListener syncListener) {
		boolean result = false;
		synchronized (listeners) {
			if (listeners.contains(syncListener)) {
				Logger.logDebug("DataSyncService", "Remove listener>>>>>>" + syncListener);
				result = listeners.remove(syncListener);
			}
		}
		return result;
	}

	final class MediaObserver extends ContentObserver {

		public MediaObserver(Handler handler) {
			super(handler);
		}

		@Override
		public final void onChange(boolean selfChange) {
			// Each change queues an incremental scan that starts after the largest id already
			// stored.
			startSync(DatabaseController.getLastMediaId(appContext),true);
			Logger.logDebug("DataSyncService", ">>>>>>changed<<<<<<");
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final void onChange(boolean selfChange, Uri uri) {
			// ContentObserver's default two-argument onChange forwards to onChange(boolean), so
			// this path queues a scan too.
			super.onChange(selfChange, uri);
			Logger.logDebug("DataSyncService", "changed uri ===>" + uri);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (listeners) {
			listeners.clear();
		}

		// Without this, changes would keep queuing scans after the service is gone.
		getContentResolver().unregisterContentObserver(mediaObserver);

		Logger.logDebug("DataSyncService", "DataSyncService was destroyed!");
	}
}
