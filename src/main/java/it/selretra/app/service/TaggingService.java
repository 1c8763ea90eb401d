/*
 * Runs tag generation for notes on a background worker and writes the resulting tags to the shared
 * database. Callers start it through enqueue with note ids, a tag type and an optional subtype.
 * onStartCommand files each intent in a deque, pushing high-priority ones to the front, and
 * onHandleIntent takes the head of that deque rather than the intent it is handed. A request is
 * either run directly on the listed notes, split into one request per automatic tag type, or
 * turned into a scan for notes not yet tagged with a type. generateTags computes one type's tags
 * for one note and replaces that type's old rows in a single transaction.
 */
package it.selretra.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.selretra.app.bean.ExifData;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.dao.ExifDao;
import it.selretra.app.dao.GeocodeDao;
import it.selretra.app.dao.NoteDao;
import it.selretra.app.dao.TagDao;
import it.selretra.app.data.NoteManager;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.framework.tagging.TagGenerator;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public class TaggingService extends IntentService {
	/**
	 * The priority extra is boxed and compared with equals against these values; a missing or zero
	 * extra counts as low.
	 */
	public static final Integer PRIORITY_HIGH = 1;
	public static final Integer PRIORITY_LOW = 2;

	/**
	 * These are the types generated when a request names no type; face_detector is absent, so it
	 * runs only when asked for by name.
	 */
	static final List<String> AUTO_TAG_TYPES = new ArrayList<String>(5);
    /**
     * These types depend on a geocoder, and the untagged-note scan skips them while GeocodeDao
     * reports none available.
     */
    static final List<String> GEOCODE_TAG_TYPES = new ArrayList<String>(1);
	static {
		AUTO_TAG_TYPES.add("user_input");
		AUTO_TAG_TYPES.add("date_taken");
        AUTO_TAG_TYPES.add("exif");
        AUTO_TAG_TYPES.add("location");
		AUTO_TAG_TYPES.add("holiday");

		GEOCODE_TAG_TYPES.add("location");
	}

    private SQLiteDatabase database = null;
	private LinkedBlockingDeque<Intent> queue = null;
    private int oldDbVersion = 0;

	public TaggingService() {
        super("TaggingService");
    }

    /**
     * A null tags result means generation failed (an unknown type, or an exception in the location
     * or exif branch) and leaves the database untouched. An empty set counts as success: it clears
     * the type's old tags and still marks the note tagged. Throws IllegalArgumentException for a
     * null note or empty id, which both callers catch.
     */
    private void generateTags(SQLiteDatabase db, final Note note, String tagType, String type) {
        Set<Tag> tags = null;
        if (note == null || TextUtils.isEmpty(note.id)) {
            throw new IllegalArgumentException("note is null or noteId is null");
        }

        boolean hasValidLocation = note.hasLocation();
        if (tagType.equals("user_input")) {
            // A subtype narrows user-input tagging; without one, the tags are drawn from the whole
            // note.
            if (!TextUtils.isEmpty(type)) {
                tags = TagGenerator.fromUserInput(this, note, type);
            } else {
                tags = TagGenerator.fromNote(this, note);
            }

        } else if (tagType.equals("date_taken")) {
            tags = TagGenerator.fromDateTaken(note.dateTaken);

        } else if (tagType.equals("location")) {
            // A note without a usable position gets an empty set, so any earlier location tags are
            // removed and the note is still marked tagged.
            if (!hasValidLocation) {
                tags = new HashSet<Tag>();
            } else {
                try {
                    // The geocode call runs only when these coordinates are not yet geocoded and a
                    // geocoder is available; fromLocation then reads from the same database.
                    boolean geocoded = GeocodeDao.isGeocoded(db, note.latitude, note.longitude);
                    if (!geocoded && GeocodeDao.isGeocoderAvailable()) {
                        GeocodeDao.geocode(db, note.latitude, note.longitude);
                    }

                    tags = TagGenerator.fromLocation(db, note.latitude, note.longitude);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else if (tagType.equals("holiday")) {
            if (!hasValidLocation) {
                tags = TagGenerator.fromHoliday(this, note.dateTaken, null);
            } else {
                String countryCode = GeocodeDao.getCountryCode(db, note.latitude, note.longitude);
                tags = TagGenerator.fromHoliday(this, note.dateTaken, countryCode);
            }

        } else if (tagType.equals("exif")) {
            try {
                ExifData exif = ExifDao.getExif(db, note);
                if (exif != null) {
                    tags = TagGenerator.fromExif(this, note, exif);
                }
            } catch (Exception ex)  {
                ex.printStackTrace();
            }

        } else if (tagType.equals("face_detector")) {
            tags = TagGenerator.fromFaces(note.faces);

        } else {
            Logger.error("TaggingService", "generateTags() unknown tag type: " + tagType);
        }

        if (tags != null) {
            Logger.debug("TaggingService", "generateTags(" + note.id + ", " + tagType + "): " + tags);

            // Delete, insert and mark share one transaction. If any step throws, endTransaction
            // runs without setTransactionSuccessful and all three roll back, so old tags are not
            // removed unless the new ones are written.
            db.beginTransaction();
            try {
                // Clean up previously added tags with the same type
                TagDao.deleteTags(db, note.id, tagType, type);

                // Insert the new tags
                for (Tag tag : tags) {
                    TagDao.insertTag(db, note, tag.term, tagType, tag.subtype);
                }

                // Mark the note as tagged
                TagDao.markTagged(db, note.id, tagType);

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }

        } else {
            Logger.error("TaggingService", "generateTags(" + note.id + ", " + tagType + "): failed.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        database = DatabaseHelper.getInstance(this).getWritableDatabase();
        this.queue = new LinkedBlockingDeque<Intent>();
        this.oldDbVersion = getSharedPreferences("version", Context.MODE_PRIVATE).getInt("old_db_version", 0);
        Logger.debug("TaggingService", ">>> old db Version : " + this.oldDbVersion);
        Logger.debug("TaggingService", "onCreate at " + System.currentTimeMillis());
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("TaggingService", "onDestroy at " + System.currentTimeMillis() + "; mQueue.size() = " + queue.size());
		queue.clear();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing extra yields 0 and is treated as low priority.
		Integer priority = intent.getIntExtra("priority", 0);
		if (priority == null || priority == 0) {
			priority = PRIORITY_LOW;
		}

		if (priority.equals(PRIORITY_HIGH)) {
			this.queue.addFirst(intent);
		} else if (priority.equals(PRIORITY_LOW)) {
			this.queue.addLast(intent);

		} else {
			Logger.error("TaggingService", "onStartCommand: Unknown priority value " + priority);
			this.queue.addLast(intent);
		}

		Logger.debug("TaggingService", "onStartCommand: mQueue.size () = " + this.queue.size());
		// The superclass posts one message per start call, and each message makes onHandleIntent
		// poll one intent from this deque, so the counts match while the order follows priority.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The argument is replaced by the deque head, so a high-priority request that arrives
		// later runs before older low-priority ones.
		intent = this.queue.poll();
		if (intent == null) {
			Logger.error("TaggingService", "onHandleIntent: mQueue.poll() returned null.");
			return;
		}

        String tagType = intent.getStringExtra("tag_type");
        String subType = intent.getStringExtra("tag_subtype");
        ArrayList<String> noteIds = intent.getStringArrayListExtra("note_ids");

        Logger.debug("TaggingService", "onHandleIntent: type=" + tagType + " noteId=" + noteIds);

        final Long now = System.currentTimeMillis();
        // With both a type and note ids, each note is tagged directly. Notes missing from the
        // database are skipped, and one failing note does not stop the rest.
        if (tagType != null && noteIds != null && noteIds.size() > 0) {
            for (String noteId : noteIds) {
                Note note = NoteDao.getNote(database, noteId);
                if (note != null) {
                    try {
                        this.generateTags(database, note, tagType, subType);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } else {
            ArrayList<String> validTagTypes = new ArrayList<String>();
            if (tagType != null) {
                validTagTypes.add(tagType);
            } else {
                validTagTypes.addAll(AUTO_TAG_TYPES);
            }

            // For example, ids [a, b] with no type start five new requests, one per automatic
            // type, each carrying [a, b]. With no ids, each type instead becomes a scan of notes
            // not yet tagged with it.
            for (String type : validTagTypes) {
                if (noteIds != null && noteIds.size() > 0) {
                    enqueue(this, noteIds, type, subType);

                } else {
                    if (GEOCODE_TAG_TYPES.contains(type) && !GeocodeDao.isGeocoderAvailable()) {
                        continue;
                    }

                    List<String> notes = TagDao.getUntaggedNoteIds(this.database, type);
                    if (notes == null || notes.size() <= 0) {
                        continue;
                    }

                    for (String note : notes) {
                        // This is checked again for each note, so the scan stops as soon as the
                        // geocoder reports unavailable.
                        if (GEOCODE_TAG_TYPES.contains(type) && !GeocodeDao.isGeocoderAvailable()) {
                            Logger.debug("TaggingService", "Tag type " + type + " requires geocode API but it's not available.");
                            break;
                        }

                        try  {
                            // A null note makes generateTags throw; the exception is logged and
                            // the scan moves on.
                            this.generateTags(this.database, NoteManager.getNote(this, note), type, subType);
                        } catch (Exception ex) {
                            Logger.error("TaggingService", ">>>>>> GENERATE TAGS ERROR");
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

		Logger.debug("TaggingService", "onHandleIntent took " + (System.currentTimeMillis() - now) + " ms to finish.");
	}

    /**
     * No priority extra is set here, so every request made through this method is queued at low
     * priority.
     */
    public static void enqueue(Context context, ArrayList<String> noteIds, String tagType, String subType) {
        Intent intent = new Intent(context, TaggingService.class);
        intent.putExtra("note_ids", noteIds);
        intent.putExtra("tag_type", tagType);
        intent.putExtra("tag_subtype", subType);
        context.startService(intent);
    }
}
