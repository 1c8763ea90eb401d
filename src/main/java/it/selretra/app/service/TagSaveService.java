/*
 * Generates tags for notes and writes them to the SQLite database, working from start intents.
 * onStartCommand pushes each intent onto a deque, at the front for high priority and at the back
 * otherwise. onHandleIntent ignores its own argument and polls that deque, so high-priority work
 * can run ahead of low-priority work that arrived earlier. Each request tags the listed notes for
 * one type, tags them for every default type, or, when it lists no notes, finds notes still
 * missing tags and fills them in. Location tags are produced both for the device locale and for
 * en_US. onCreate opens the shared writable database and the deque; onDestroy clears the deque and
 * may post a "ready" notification.
 */
package it.selretra.app.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import it.selretra.app.R;
import it.selretra.app.activity.BaseActivity;
import it.selretra.app.activity.LaunchActivity;
import it.selretra.app.bean.AddressInfo;
import it.selretra.app.bean.MomentDraft;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.ExifManager;
import it.selretra.app.db.NoteManager;
import it.selretra.app.db.TagManager;
import it.selretra.app.framework.camera.HolidayFinder;
import it.selretra.app.util.Logger;
import it.selretra.app.util.Prefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public class TagSaveService extends IntentService
{

	public static final String INTENT_EXTRA_TAG_TYPE_KEY = "tag_type";
	public static final String INTENT_EXTRA_TAG_SUBTYPE_KEY = "tag_subtype";
	public static final String INTENT_EXTRA_TAG_TERM_KEY = "tag_term";
	public static final String INTENT_EXTRA_NOTE_ID_KEY = "note_ids";
	/**
	 * Read only in onStartCommand; its value decides where the intent is placed in the deque.
	 */
	public static final String INTENT_EXTRA_PRIORITY_KEY = "priority";

	/**
	 * A missing or 0 priority is treated as PRIORITY_LOW.
	 */
	public static final Integer PRIORITY_HIGH = 1;
	public static final Integer PRIORITY_LOW = 2;

	private static final String TAG = "TagSaveService";

	private SQLiteDatabase database;
	/**
	 * Filled by onStartCommand on the main thread and drained by onHandleIntent on the worker
	 * thread; LinkedBlockingDeque tolerates this cross-thread use.
	 */
	private LinkedBlockingDeque<Intent> queue;
	/**
	 * Read from the "version" preferences in onCreate; in this class it is only logged.
	 */
	private int oldDbVersion;
	
	/**
	 * Types run when a request names no type, in the order listed. "face_detector" is not in the
	 * list, so it runs only when requested explicitly.
	 */
	static final List<String> DEFAULT_TAG_TYPES = new ArrayList<String>(5);
	static final List<String> LOCATION_TAG_TYPES = new ArrayList<String>(1);

	public TagSaveService()
	{
		super("TagSaveService");
		this.database = null;
		this.queue = null;
		this.oldDbVersion = 0;
	}

	static
	{
		TagSaveService.DEFAULT_TAG_TYPES.add("date_taken");
		TagSaveService.DEFAULT_TAG_TYPES.add("exif");
		TagSaveService.DEFAULT_TAG_TYPES.add("user_input");
		TagSaveService.DEFAULT_TAG_TYPES.add("location");
		TagSaveService.DEFAULT_TAG_TYPES.add("holiday");
		TagSaveService.DEFAULT_TAG_TYPES.add("calendar_events");

		TagSaveService.LOCATION_TAG_TYPES.add("location");
	}
	
	/**
	 * Dispatches on tagType to build a set of tags for one note. Non-location types then replace
	 * the note's existing tags of that type and subtype inside one transaction. A null note or one
	 * with an empty id throws IllegalArgumentException, which every caller here catches.
	 */
	private void generateTags(SQLiteDatabase database, Note note, String tagType, String tagSubtype, String tagTerm, String locale) {
		if ((note == null) || TextUtils.isEmpty(note.noteId)) {
			throw new IllegalArgumentException("note is null or noteId is null");
		}

		Set<Tag> tags = null;

		if (tagType.equals("user_input")) {
			if (!TextUtils.isEmpty(tagSubtype)) {
				tags = HolidayFinder.createUserInputTagsForSubtype(this, note, tagSubtype);
			} else {
				tags = HolidayFinder.createUserInputTags(this, note);
			}
		} else if (tagType.equals("date_taken")) {
			tags = HolidayFinder.createDateTakenTags(note.dateTaken);
		} else if (tagType.equals("location")) {
			// Location tagging saves its own tags inside generateLocationTags, so this returns
			// before the shared save below.
			tags = this.generateLocationTags(database, note, locale);
			return;
		} else if (tagType.equals("holiday")) {
			// Holiday tags are built for each country stored in the address tables and merged. If
			// no countries are stored, one call is made with a null country.
			holidayCache = AddressManager.getCountries(database);
			if (holidayCache == null || holidayCache.size() <= 0) {
				tags = HolidayFinder.createHolidayTags(this, note.dateTaken, null);
			} else {
				tags = new HashSet<Tag>();
				for (String country : holidayCache) {
					tags.addAll(HolidayFinder.createHolidayTags(this, note.dateTaken, country));
				}
			}
		} else if (tagType.equals("exif")) {
			Logger.logDebug(TAG, "subtype : " + tagSubtype + ", term : " + tagTerm);
			// create tag manually
			try {
				// When both subtype and term are supplied, a single "camera" tag carrying the term
				// is created instead of reading EXIF data.
				if (!TextUtils.isEmpty(tagSubtype) && !TextUtils.isEmpty(tagTerm)) {
					tags = new HashSet<Tag>();
					Logger.logDebug(TAG, "will create selfie tag ...");
					tags.add(Tag.create("camera", tagTerm));
				} else {
					MomentDraft exif = ExifManager.getOrCreateExifForNote(database, note);
					if (exif != null) {
						tags = HolidayFinder.createExifTags(this, note, exif);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tagType.equals("face_detector")) {
			tags = HolidayFinder.createFaceTags(note.imagePath);
		} else if (tagType.equals("calendar_events")) {
			tags = HolidayFinder.createCalendarEventTags(this, note);
		} else {
			Logger.logError(TAG, "generateTags() unknown tag type: " + tagType);
		}

		// With no tags, the note's existing tags of this type are left untouched.
		if ((tags == null) || (tags.size() <= 0))
		{
			Logger.logError(TAG, "generateTags(" + note.noteId + ", " + tagType + "): failed.");
			return;
		}

		Logger.logDebug(TAG, "generateTags(" + note.noteId + ", " + tagType + "): " + tags);

		// Update the note with tags.
		database.beginTransaction();
		try
		{
			// Removing and re-adding happen in one transaction. An exception skips
			// setTransactionSuccessful, so endTransaction rolls back and the old tags remain.
			TagManager.removeTagsFromNoteBySubtype(database, note.noteId, tagType, tagSubtype);

			for (Tag t : tags)
			{
				TagManager.addTagToNote(database, note, t.term, tagType, t.subtype, null);
			}

			// The generated time is recorded with the en_US locale string, whatever locale the
			// caller passed.
			TagManager.updateTagGeneratedTime(database, note.noteId, tagType, Locale.US.toString());

			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			database.endTransaction();
		}
	}

	/**
	 * Builds and saves location tags for one note in the given locale. A note without a location
	 * gets an empty set and no database change. Each tag is saved in its own transaction that
	 * replaces the tag of the same subtype and language. The generated time is updated only if
	 * every tag was saved.
	 */
	private Set<Tag> generateLocationTags(SQLiteDatabase database, Note note, String locale)
	{
		if ((note == null) || TextUtils.isEmpty(note.noteId))
		{
			throw new IllegalArgumentException("note is null or noteId is null");
		}

		Set<Tag> tags = null;

		if (!note.hasLocation())
		{
			Logger.logDebug(TAG, ">>>>>>>>>>>>>> this note doesn't have location.. ");
			tags = new HashSet<Tag>();
		}
		else
		{
			// Passes in null, so a failure inside generateAddressTags comes back as null and is
			// logged as failed below.
			tags = generateAddressTags(database, note, locale, tags);
			if (tags != null)
			{
				Logger.logDebug(TAG, "generateTags(" + note.noteId + ", " + "location" + "): " + tags);

				boolean allSaved = true;
				for (Tag t : tags)
				{
					// Add the tag to the database.
					database.beginTransaction();
					try
					{
						TagManager.removeTagsFromNoteWithLanguage(database, note.noteId, "location", t.subtype, t.language);
						TagManager.addTagToNote(database, note, t.term, "location", t.subtype, t.language);
						database.setTransactionSuccessful();
					}
					catch (Exception e)
					{
						allSaved = false;
						e.printStackTrace();
					}
					finally
					{
						database.endTransaction();
					}
				}

				// If any tag failed, the generated time is not updated, so the note can be retried
				// by a later pass that looks for missing tags.
				if (allSaved)
				{
					TagManager.updateTagGeneratedTime(database, note.noteId, "location", locale);
				}
			}
			else
			{

				Logger.logError(TAG, "generateTags(" + note.noteId + ", " + "location" + "): failed.");
			}
		}

		return tags;
	}

	/**
	 * If the coordinates are not yet geocoded for this locale, it geocodes the note when reverse
	 * geocoding is available. If they are already geocoded, it copies the stored address into a
	 * note-location row for this note. In both cases it then builds tags from the stored address
	 * data. Any exception is printed and the incoming tags value is returned.
	 */
	private Set<Tag> generateAddressTags(SQLiteDatabase database, Note note, String locale, Set<Tag> tags) {
		Logger.logDebug(TAG, "generate location tags for note : " + note.noteId);
		try {
			if (!AddressManager.isGeocoded(database, note.latitude, note.longitude, locale)) {
				if (AddressManager.isReverseGeocodingAvailable(this)) {
					// geocode the note
					AddressManager.performGeocode(this, database, note, locale);
				}
			} else {
				if (!TextUtils.isEmpty(note.noteId)) {
					String fullAddress = AddressManager.getFullAddress(database, note.latitude, note.longitude,
							locale);
					if (!TextUtils.isEmpty(fullAddress)) {
						// Looks up the structured address by its full text and locale; a null
						// result skips the insert.
						AddressInfo add = AddressManager.getNoteLocation(database, fullAddress, locale);
						if (add != null) {
							add.noteId = note.noteId;
							// Insert to note location
							ContentValues values = new ContentValues();
							values.put("note_id", note.noteId);
							values.put("country", add.country);
							values.put("locality", add.locality);
							values.put("sublocality", add.sublocality);
							values.put("administrative_area_level_1", add.administrativeAreaLevel1);
							values.put("administrative_area_level_2", add.administrativeAreaLevel2);
							values.put("neighborhood", add.neighborhood);
							values.put("route", add.route);
							values.put("premise", add.premise);
							values.put("airport", add.airport);
							values.put("natural_feature", add.naturalFeature);
							values.put("establishment", add.establishment);
							values.put("postal_code", add.postalCode);
							values.put("point_of_interest", add.pointOfInterest);
							values.put("park", add.park);
							values.put("formatted_address", add.formattedAddress);
							values.put("language", add.language);
							AddressManager.insertNoteLocation(database, values);
						}
					}
				}
			}

			// Runs after either branch. In the first branch it uses whatever the geocode call just
			// stored.
			tags = HolidayFinder.createLocationTags(database, note.latitude, note.longitude, locale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tags;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// A single writable connection that every handler in this service shares.
		this.database = DatabaseHelper.getInstance(this).getWritableDatabase();
		this.queue = new LinkedBlockingDeque<Intent>();
		SharedPreferences sp = this.getSharedPreferences("version", Context.MODE_PRIVATE);
		this.oldDbVersion = sp.getInt("old_db_version", 0);
		Logger.logDebug(TAG, ">>> old db Version : " + this.oldDbVersion);

		Logger.logDebug(TAG, "onCreate at " + System.currentTimeMillis());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The notification logic runs only when the check flag is true and the notify flag is
		// still true. Setting the notify flag to false makes later destroys skip it until
		// something sets it true again.
		boolean checkPhotolyticsStatus = Prefs.loadBoolean(this, "check_photolytics_status", false);
		boolean shouldNotifyForPhotolytics = Prefs.loadBoolean(this, "should_notify_for_photolytics", true);
		if (checkPhotolyticsStatus && shouldNotifyForPhotolytics)
		{
			Prefs.saveBoolean(this, "should_notify_for_photolytics", false);
			Prefs.saveBoolean(this, "photolytics_viewed", false);

			// A notification is posted only when no activity is resumed; the broadcast below is
			// sent in both cases.
			if (!BaseActivity.resumed)
			{
				Intent i = new Intent(this, LaunchActivity.class);
				i.setAction("photolytics_indicator");
				// FLAG_ONE_SHOT lets the pending intent be used only once.
				PendingIntent launchPIntent = PendingIntent.getActivity(this, 7, i, PendingIntent.FLAG_ONE_SHOT);
				String title = this.getString(R.string.photolytic_ready_notify_title);
				String content = this.getString(R.string.photolytic_ready_notify_content);

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				NotificationCompat.Builder b = new NotificationCompat.Builder(this);
				b.setContentTitle(title).setContentText(content).setStyle(new NotificationCompat.BigTextStyle().bigText(content)).setContentIntent(launchPIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setSmallIcon(R.drawable.ic_notify).setDefaults(Notification.DEFAULT_ALL);
				Notification notification = b.build();
				mNotificationManager.notify(291, notification);
			}

			Intent notifyIntent = new Intent();
			notifyIntent.putExtra("force_show_indicator", true);
			notifyIntent.setAction("photolytics_indicator");
			// The broadcast has an action but no target component, so any receiver registered for
			// "photolytics_indicator" gets it.
			sendBroadcast(notifyIntent);
		}

		Logger.logDebug(TAG, "onDestroy at " + System.currentTimeMillis() + "; mQueue.size() = " + this.queue.size());
		// Any intents still queued are dropped when the service is destroyed.
		this.queue.clear();
		AddressManager.resetState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// getIntExtra returns an int that is boxed here, so the null check never matches; a
		// missing extra gives 0, which becomes low priority.
		Integer priority = intent.getIntExtra(TagSaveService.INTENT_EXTRA_PRIORITY_KEY, 0);
		if ((priority == null) || (priority == 0))
		{
			priority = TagSaveService.PRIORITY_LOW;
		}

		// For example, priority 1 puts the intent at the front, so it is handled by the next
		// onHandleIntent call.
		if (priority.equals(TagSaveService.PRIORITY_HIGH))
		{
			this.queue.addFirst(intent);
		}
		else if (priority.equals(TagSaveService.PRIORITY_LOW))
		{
			this.queue.addLast(intent);
		}
		else
		{
			// Unknown priority value, add to the end of the queue by default and log an error.
			Logger.logError(TAG, "onStartCommand: Unknown priority value " + priority);
			this.queue.addLast(intent);
		}
		Logger.logDebug(TAG, "onStartCommand: mQueue.size () = " + this.queue.size());
		// The superclass still queues this intent for the worker. Each start therefore leads to
		// one onHandleIntent call, which takes one entry from the deque, though not necessarily
		// this one.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Get the first item off the queue.
		Intent qIntent = this.queue.poll();
		if (qIntent == null) {
			Logger.logError(TAG, "onHandleIntent: mQueue.poll() returned null.");
			return;
		}

		String tagType = qIntent.getStringExtra(TagSaveService.INTENT_EXTRA_TAG_TYPE_KEY);
		String tagSubtype = qIntent.getStringExtra(TagSaveService.INTENT_EXTRA_TAG_SUBTYPE_KEY);
		String tagTerm = qIntent.getStringExtra(TagSaveService.INTENT_EXTRA_TAG_TERM_KEY);
		ArrayList<String> noteIds = qIntent.getStringArrayListExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY);

		Logger.logDebug(TAG, "onHandleIntent: type = " + tagType + ", subtype = " + tagSubtype + ", noteId=" + noteIds);

		Long startTime = System.currentTimeMillis();
		// With note ids, it tags those notes for the named type, or for all default types when no
		// type is given. With no ids, it scans the database for notes missing tags.
		if ((noteIds != null) && (noteIds.size() > 0)) {
			if (!TextUtils.isEmpty(tagType)) {
				generateTagsForNotes(noteIds, tagType, tagSubtype, tagTerm);
			} else {
				generateDefaultTags(noteIds);
			}
		} else {
			generateTagsForTypes(tagType, tagSubtype);
		}
		Long endTime = System.currentTimeMillis();
		Logger.logDebug(TAG, "onHandleIntent took " + (endTime - startTime) + " ms to finish.");
	}

	/**
	 * For each requested or default type, it finds notes missing that type's tags and generates
	 * them. When reverse geocoding is available, location uses per-locale lists: the en_US list
	 * first, then the device-locale list, but only when the locale differs and the en_US list is
	 * non-null. Other types query with a null locale. Localized notes are processed before en_US
	 * ones. Each note's failure is logged and the loop continues.
	 */
	private void generateTagsForTypes(String tagType, String tagSubtype) {
		// Get the list of tag types we support tagging by.
		List<String> tagTypes = new ArrayList<String>();
		if (!TextUtils.isEmpty(tagType)) {
			tagTypes.add(tagType);
		} else {
			tagTypes.addAll(TagSaveService.DEFAULT_TAG_TYPES);
		}

		// For example, an it_IT device yields "it_IT", which differs from "en_US" and triggers the
		// localized location query.
		String deviceLocale = Locale.getDefault().toString();
		for (String type : tagTypes) {
			Logger.logDebug(TAG, "##### type : " + type);
			Set<String> noteIdsMissingTagsLocalized = null;
			Set<String> noteIdsMissingTagsUS = null;
			if (type.equals("location") && AddressManager.isReverseGeocodingAvailable(this)) {
				noteIdsMissingTagsUS = TagManager.getNoteIdsWithMissingTags(this.database, type, Locale.US.toString());
				if (!Locale.US.toString().equals(deviceLocale)) { // local language is different with us version
					if (noteIdsMissingTagsUS != null) {
						noteIdsMissingTagsLocalized = TagManager.getNoteIdsWithMissingTags(this.database, type,
								deviceLocale);
					}
				}
			} else {
				noteIdsMissingTagsUS = TagManager.getNoteIdsWithMissingTags(this.database, type, null);
			}

			if (noteIdsMissingTagsLocalized != null && noteIdsMissingTagsLocalized.size() > 0) {
				for (String noteId : noteIdsMissingTagsLocalized) {
					try {
						Note n = DatabaseController.getNote(this, noteId);
						this.generateTags(this.database, n, type, tagSubtype, null, deviceLocale);
					} catch (Exception ex) {
						Logger.logError(TAG, ">>>>>> GENERATE TAGS ERROR");
						ex.printStackTrace();
					}
				}
			}

			if (noteIdsMissingTagsUS != null && noteIdsMissingTagsUS.size() > 0) {
				for (String noteId : noteIdsMissingTagsUS) {
					try {
						Note n = DatabaseController.getNote(this, noteId);
						this.generateTags(this.database, n, type, tagSubtype, null, Locale.US.toString());
					} catch (Exception ex) {
						Logger.logError(TAG, ">>>>>> GENERATE TAGS ERROR");
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Makes one pass over the same notes for each default type, in list order.
	 */
	private void generateDefaultTags(ArrayList<String> noteIds) {
		for (String type : TagSaveService.DEFAULT_TAG_TYPES) {
			generateTagsForNotes(noteIds, type, null, null);
		}
	}

	/**
	 * Loads each id and silently skips ids with no stored note. On a non-US device, location is
	 * tagged first in the device locale and then in en_US. Other types get only the en_US pass. An
	 * exception for one note is printed and does not stop the others.
	 */
	private void generateTagsForNotes(ArrayList<String> noteIds, String tagType, String tagSubtype, String tagTerm) {
		List<Note> notes = new ArrayList<Note>();
		for (String noteId : noteIds) {
			Note momentNote = NoteManager.getNoteById(this.database, noteId);
			if (momentNote != null) {
				notes.add(momentNote);
			}
		}

		if (notes.size() > 0) {
			// Get the locale of the device.
			String deviceLocale = Locale.getDefault().toString();

			// Generate tags in the local language if the locale types local specific.
			if (!deviceLocale.equals(Locale.US.toString()) && tagType.equals("location")) {
				for (Note n : notes) {
					if (n != null) {
						try {
							this.generateTags(this.database, n, tagType, tagSubtype, tagTerm, deviceLocale);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}

			// Generate tags in the US in English.
			for (Note n : notes) {
				if (n != null) {
					try {
						this.generateTags(this.database, n, tagType, tagSubtype, tagTerm, Locale.US.toString());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Enqueue work tagging a set of Notes.
	 */
	public static void enqueueTagging(Context context, List<String> noteIds, String tagType, String tagSubtype)
	{
		Intent i = new Intent(context, TagSaveService.class);
		// No priority extra is set here, so this request is queued at the back as low priority; a
		// null list leads to a scan for missing tags.
		i.putExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY, noteIds == null ? null : new ArrayList<String>(noteIds));
		i.putExtra(TagSaveService.INTENT_EXTRA_TAG_TYPE_KEY, tagType);
		i.putExtra(TagSaveService.INTENT_EXTRA_TAG_SUBTYPE_KEY, tagSubtype);
		context.startService(i);
	}

	public static void enqueueTagTerm(Context context, ArrayList<String> noteIds, String tagType, String tagSubtype, String tagTerm)
	{
		Intent i = new Intent(context, TagSaveService.class);
		// No priority extra is set, so this request is also queued as low priority.
		i.putExtra(TagSaveService.INTENT_EXTRA_NOTE_ID_KEY, noteIds);
		i.putExtra(TagSaveService.INTENT_EXTRA_TAG_TYPE_KEY, tagType);
		i.putExtra(TagSaveService.INTENT_EXTRA_TAG_SUBTYPE_KEY, tagSubtype);
		i.putExtra(TagSaveService.INTENT_EXTRA_TAG_TERM_KEY, tagTerm);
		context.startService(i);
	}

	/**
	 * Static and overwritten by every holiday pass in generateTags with the stored country list.
	 */
	static List<String> holidayCache = null;

}
