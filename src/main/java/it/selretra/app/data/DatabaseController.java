/*
 * Static entry point between the app and its SQLite store: callers pass a Context and get notes,
 * decks, tags, venues, moments, addresses and calendar events read or written through the DAO and
 * manager helpers. Writes that touch several tables run in one transaction on the writable
 * database, and the transaction ends before any DBBroadcastIntent is sent. Each broadcast carries
 * an action such as "modify", "delete", "batch_modify" or "batch_visibility", the entity name
 * "Note" or "Deck", and the affected object or list. Changes that alter a note's deck membership,
 * venue or content also hand the note ids to TagSaveService.enqueueTagging. Read paths add some
 * logic of their own: intersecting groups of tag results, turning a timestamp into month and day
 * tags, and building a statistics map.
 */
package it.selretra.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import it.selretra.app.bean.AddressInfo;
import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.Venue;
import it.selretra.app.bean.SelretraMedia;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.CalendarEventQueries;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.MediaDao;
import it.selretra.app.db.MomentManager;
import it.selretra.app.db.NoteManager;
import it.selretra.app.db.TagManager;
import it.selretra.app.db.VenueDao;
import it.selretra.app.framework.DBBroadcastIntent;
import it.selretra.app.framework.camera.HolidayFinder;
import it.selretra.app.model.Direction;
import it.selretra.app.model.interfaces.DeckMarker;
import it.selretra.app.service.TagSaveService;
import it.selretra.app.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields. The methods share state only through the database, which almost all of them reach
 * through DatabaseHelper.getInstance(context); getEvents passes the context on to
 * CalendarEventQueries instead.
 */
public final class DatabaseController {

	/**
	 * Imports a batch of media rows in a single transaction and creates or refreshes the note that
	 * goes with each one. A SQLiteException is logged and the batch rolls back as a whole, because
	 * setTransactionSuccessful is never reached. Any other exception still ends the transaction in
	 * finally and then propagates. No broadcast is sent.
	 */
	public static void insertMedias(Context context, ArrayList<SelretraMedia> medias) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			for (SelretraMedia media : medias) {
				MediaDao.insertMedia(database, media);
				Note existingNote = NoteManager.getNoteByMediaId(database, media.id);
				// A new note is created when none is found for the media id, or when the one found
				// has an empty noteId. Otherwise only the date taken, orientation, bucket id and
				// bucket name are copied from the media, and the rest of the existing note is
				// kept.
				if (existingNote == null || TextUtils.isEmpty(existingNote.noteId)) {
					Note newNote = NoteManager.insertNoteFromMedia(database, media);
					Logger.logDebug("DatabaseController", "newNote.id = " + newNote.noteId);
				} else {
					existingNote.dateTaken = media.date_taken;
					existingNote.orientation = media.orientation;
					existingNote.bucketId = media.bucketId;
					existingNote.bucketName = media.bucket;
					NoteManager.updateNote(database, existingNote);
				}
			}

			database.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Logger.logWarn("DatabaseController", ">>> initial inserting medias error! ");
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Stores the edited note and, if a deck is given, links the note to it, all inside one
	 * transaction. After the commit it updates the address cache, queues tagging, reads the note
	 * back and broadcasts "modify". Exceptions inside the transaction are printed and not
	 * rethrown, so these later steps run either way and read whatever the database then holds.
	 */
	public static void saveNote(final Context context, final Note note, final Deck deck) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		Note result = null;
		try {
			NoteManager.updateNote(database, note);

			List<String> deckIds = getDeckIds(context, note.noteId);
			// The note is linked only when the deck has a non-empty id and the note is not already
			// in it. For example, with a note in decks [a, b] and deck b passed in, no link is
			// made. If getDeckIds returns null, no link is made either.
			if (deck != null && !TextUtils.isEmpty(deck.deckId) && deckIds != null && !deckIds.contains(deck.deckId)) {
				NoteManager.assignNoteToDeck(database, note, deck);
			}
			database.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		// Runs after endTransaction, so an address write does not sit in the same unit as the note
		// update. The language key is the default locale's toString, for example "en_US".
		if (!TextUtils.isEmpty(note.address)) {
			String lang = Locale.getDefault().toString();
			AddressManager.updateAddress(database, note.latitude, note.longitude, note.address, lang);
		}

		ArrayList<String> noteIds = new ArrayList<String>(1);
		noteIds.add(note.noteId);
		TagSaveService.enqueueTagging(context, noteIds, null, null);

		// Reads the note back so the broadcast carries what is stored rather than the caller's
		// object. The broadcast is skipped when the read returns null.
		result = NoteManager.getNoteById(database, note.noteId);
		Logger.logDebug("DatabaseController", "note : " + String.format("Note(%s): Note: %s, Media: %s, Path: %s, Location : %s",
				note.noteId, note.text, note.mediaId, note.imagePath, note.address));

		if (result != null) {
			DBBroadcastIntent dbIntent = new DBBroadcastIntent("modify", "Note", result);
			context.sendBroadcast(dbIntent);
		}
	}

	/**
	 * Deletes one note together with its tags and location rows in one transaction. "delete" is
	 * broadcast only when NoteManager.deleteNote returned the removed note.
	 */
	public static void deleteNote(Context context, String id) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		Note note = null;
		try {
			note = NoteManager.deleteNote(database, id);
			List<String> noteIds = new ArrayList<String>(1);
			if (note != null) {
				noteIds.add(note.noteId);
			}

			// Tags and locations are removed using the id that was passed in, even when deleteNote
			// found no note.
			TagManager.removeTagsFromNote(database, id, null);
			AddressManager.deleteNoteLocations(database, id, null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		if (note != null) {
			DBBroadcastIntent dbIntent = new DBBroadcastIntent("delete", "Note", note);
			context.sendBroadcast(dbIntent);
		}
	}

	/**
	 * Batch version of deleteNote. Tags and locations are removed for each note that
	 * NoteManager.deleteNotes reports as deleted, and one "batch_delete" broadcast carries all of
	 * those notes. If deleteNotes returns null, the size call throws, the catch swallows it, the
	 * transaction rolls back, and the null check below skips the broadcast.
	 */
	public static void deleteNotes(Context context, String[] ids) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		List<Note> notes = null;
		try {
			notes = NoteManager.deleteNotes(database, ids);
			if (notes.size() > 0) {
				for (Note note : notes) {
					TagManager.removeTagsFromNote(database, note.noteId, null);
					AddressManager.deleteNoteLocations(database, note.noteId, null);
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		if (notes != null && notes.size() > 0) {
			DBBroadcastIntent dbIntent = new DBBroadcastIntent("batch_delete", "Note", new ArrayList<Note>(notes));
			context.sendBroadcast(dbIntent);
		}
	}

	public static Note getNote(Context context, String id) {
		Note result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = NoteManager.getNoteById(database, id);
		return result;
	}

	/**
	 * Searches notes by tags, sorted by orderColumn in orderDirection and filtered through
	 * deckMarker. Direction is checked only when both strings are non-empty, and it must then
	 * equal the string form of Direction.ASC or Direction.DESC. For example, a column with
	 * direction "up" throws IllegalArgumentException, while an empty column lets any direction
	 * through to NoteManager.
	 */
	public static List<Note> getNotes(Context context, List<Tag> tags, String orderColumn, String orderDirection, DeckMarker deckMarker) {
		if (!TextUtils.isEmpty(orderColumn) && !TextUtils.isEmpty(orderDirection)
				&& !orderDirection.equals(Direction.ASC.toString())
				&& !orderDirection.equals(Direction.DESC.toString())) {
			throw new IllegalArgumentException("Direction argument use wrong value!");
		}

		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		return NoteManager.searchNotesByTags(database, tags, orderColumn, orderDirection, deckMarker);
	}

	public static Deck getDeck(Context context, String id) {
		Deck result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = DeckDao.getDeck(database, id);
		return result;
	}

	public static Deck getDeckByName(Context context, String name) {
		Deck result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = DeckDao.getDeckByName(database, name);
		return result;
	}

	public static ArrayList<Deck> getDecks(Context context) {
		ArrayList<Deck> result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = DeckDao.getAllDecks(database);
		return result;
	}

	public static List<Note> getAllNotes(Context context) {
		List<Note> result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = NoteManager.getAllNotes(database);
		return result;
	}

	/**
	 * Deletes a deck in one transaction and adjusts the counters on the notes that belonged to it.
	 * There is no catch block, so an exception rolls back the transaction and propagates, and
	 * neither broadcast below is sent.
	 */
	public static void deleteDeck(Context context, Deck deck) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		int result = -1;
		ArrayList<Note> notes = null;
		ArrayList<String> noteIds = null;
		try {
			// Members are read before DeckDao.deleteDeck runs, so the list holds the deck's notes
			// as they were before the delete.
			ArrayList<Note> occurredNotes = NoteManager.getNotesByDeckId(database, deck.deckId);
			result = DeckDao.deleteDeck(database, deck.deckId);
			if (occurredNotes != null && occurredNotes.size() > 0) {
				notes = new ArrayList<Note>(occurredNotes.size());
				noteIds = new ArrayList<String>(occurredNotes.size());
				for (Note note : occurredNotes) {
					note.deckCount = note.deckCount - 1;
					// The hidden-deck count is only reduced for a hidden deck and never goes below 0.
					if (deck.hideStatus == 1 && note.hideDecksCount > 0) {
						note.hideDecksCount = note.hideDecksCount - 1;
						NoteManager.updateNote(database, note);
					}

					notes.add(note);
					noteIds.add(note.noteId);
				}
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		// "delete" for the deck is broadcast only when deleteDeck reports more than zero affected
		// rows. The former members are then requeued for deck tagging and broadcast as
		// "batch_modify".
		if (result > 0) {
			DBBroadcastIntent dbIntent = new DBBroadcastIntent("delete", "Deck",
					deck);
			context.sendBroadcast(dbIntent);
		}

		if (notes != null && notes.size() > 0) {
			TagSaveService.enqueueTagging(context, noteIds, "user_input", "deck");
			DBBroadcastIntent dbIntent = new DBBroadcastIntent("batch_modify",
					"Note", notes);
			context.sendBroadcast(dbIntent);
		}
	}

	/**
	 * Updates a deck without an explicit transaction. Member ids are read first so those notes can
	 * be requeued for deck tagging. The deck is then read back and broadcast as "modify" only if
	 * the read finds it.
	 */
	public static void updateDeck(Context context, Deck deck) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		ArrayList<String> noteIds = NoteManager.getNoteIdsByDeckId(database, deck.deckId);
		DeckDao.updateDeck(database, deck);

		if (noteIds != null && noteIds.size() > 0) {
			TagSaveService.enqueueTagging(context, noteIds, "user_input", "deck");
		}

		Deck result = DeckDao.getDeck(database, deck.deckId);
		if (result != null) {
			DBBroadcastIntent dbIntent = new DBBroadcastIntent("modify", "Deck",
					result);
			context.sendBroadcast(dbIntent);
		}
	}

	public static long getLastMediaId(Context context) {
		long result = -1;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = MediaDao.getLastMediaId(database);
		return result;
	}

	/**
	 * Same direction check as getNotes, but the notes are taken from one media bucket instead of
	 * from a tag search.
	 */
	public static List<Note> getNotesInOrder(Context context, long bucketId, String sortColumn, String direction) {
		if (!TextUtils.isEmpty(sortColumn) && !TextUtils.isEmpty(direction)
				&& !direction.equals(Direction.ASC.toString())
				&& !direction.equals(Direction.DESC.toString())) {
			throw new IllegalArgumentException("Direction argument use wrong value!");
		}

		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		return NoteManager.getNotesByBucket(database, bucketId, sortColumn, direction);
	}

	public static ArrayList<String> getDeckIds(Context context, String noteId) {
		ArrayList<String> result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = DeckDao.getDeckIdsForNote(database, noteId);
		return result;
	}

	/**
	 * Searches tags whose term matches partialTerm, up to limit. No note is involved despite the
	 * method name. A new empty list is passed as the fourth argument.
	 */
	public static ArrayList<Tag> getTagsByNote(Context context, String partialTerm, int limit) {
		ArrayList<Tag> result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = TagManager.findTagsByPartialMatch(database, partialTerm, limit, new ArrayList<Tag>());
		return result;
	}

	/**
	 * Logs each term and then searches tags matching any of them. A null partialTerms throws at
	 * the size call.
	 */
	public static ArrayList<Tag> getTagsByNames(Context context, List<String> partialTerms) {
		ArrayList<Tag> result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		if (partialTerms.size() > 0) {
			for (String single : partialTerms) {
				Logger.logDebug("DatabaseController", ">>> single : " + single);
			}
		}

		result = TagManager.findTagsByPartialMatches(database, partialTerms, new ArrayList<Tag>());
		return result;
	}

	public static int countNotesByTags(Context context, List<Tag> tags) {
		int result = 0;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		result = NoteManager.countNotesByTags(database, tags);
		return result;
	}

	/**
	 * The values are strings and can be null, so callers must handle null for the favourite
	 * entries.
	 */
	public static LinkedHashMap<String, String> getStatistics(Context context) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();

		List<Tag> tags = new ArrayList<Tag>();
		// The keys PhotoLyticsActivity and the usage report read, kept in the screen's order by the
		// LinkedHashMap. "Photos" counts notes with null tags, "Notes" non-empty notes, "Notes in
		// Decks" notes in at least one deck; the year and "Selfies" counts are the notes carrying
		// the tag their row's tap searches; "Cities" and "Countries" count the distinct
		// location/locality and location/country tags on notes; the favourites are the locality,
		// country and season tags that most notes carry (null when there is none).
		int photoCount = NoteManager.countNotesByTags(database, null);

		int withWordsCount = NoteManager.countNonEmptyNotes(database);

		// Joining note removes notes with a deletion timestamp, and DISTINCT counts a note once
		// however many decks hold it. For example, one live note in three decks plus one deleted
		// note in a deck gives 1.
		int inDecksCount = countByQuery(context, "SELECT count(DISTINCT deck_note.note_id) FROM deck_note"
				+ " INNER JOIN note ON note.note_id = deck_note.note_id WHERE note.ts_deleted IS NULL");
		// Used as the sort order for the tag lists, so element 0 of each list is the tag that
		// sorts first under "occurrences DESC".
		String mostFirst = "occurrences DESC";
		List<Tag> cities = getTagsByField(context, "location", "locality", mostFirst);
		List<Tag> countries = getTagsByField(context, "location", "country", mostFirst);
		List<Tag> seasons = getTagsByField(context, "date_taken", "season", mostFirst);

		LinkedHashMap<String, String> statistics = new LinkedHashMap<String, String>();
		statistics.put("Photos", String.valueOf(photoCount));
		statistics.put("Notes", String.valueOf(withWordsCount));
		statistics.put("Notes in Decks", String.valueOf(inDecksCount));
		statistics.put("Photos in 2015", String.valueOf(countNotesWithTag(database, "2015", "date_taken", "year")));
		statistics.put("Photos in 2014", String.valueOf(countNotesWithTag(database, "2014", "date_taken", "year")));
		// A null tag list counts as 0.
		statistics.put("Cities", String.valueOf(cities == null ? 0 : cities.size()));
		statistics.put("Countries", String.valueOf(countries == null ? 0 : countries.size()));
		statistics.put("Selfies", String.valueOf(countNotesWithTag(database, "Selfie", "exif", "camera")));
		statistics.put("Favorite City", cities == null ? null : cities.get(0).term);
		statistics.put("Favorite Country", countries == null ? null : countries.get(0).term);
		statistics.put("Favorite Season", seasons == null ? null : seasons.get(0).term);

		return statistics;
	}

	/** Notes carrying the tag that findTag gives for term, type and subtype; 0 when there is none. */
	private static int countNotesWithTag(SQLiteDatabase database, String term, String type, String subtype) {
		// Looks the tag up with a null language. The tag is then wrapped in a one-element list
		// because countNotesByTags takes a list.
		Tag tag = TagManager.findTag(database, term, type, subtype, null);
		if (tag == null) {
			return 0;
		}
		List<Tag> tags = new ArrayList<Tag>();
		tags.add(tag);
		return NoteManager.countNotesByTags(database, tags);
	}

	/**
	 * Replaces a note's venue and copies the venue's position and address onto the note, all in
	 * one transaction. The note is then read back and broadcast as "modify" with no null check on
	 * the result.
	 */
	public static void saveVenue(Context context, Note note, Venue venue) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			// unlink the previous venue if existed
			Venue existingVenue = VenueDao.getVenueByNoteId(database, note.noteId);
			if (existingVenue != null) {
				VenueDao.unlinkVenueFromNote(database, existingVenue.id, note.noteId);
			}

			// insert new venue
			long venueId = VenueDao.insertVenue(database, venue);
			// insertVenue returning -1 skips every later step. The unlink above still commits,
			// because setTransactionSuccessful runs regardless, which leaves the note with no
			// venue.
			if (venueId != -1) {
				VenueDao.linkVenueToNote(database, venueId, note.noteId);
				// Coordinates are stored as long values scaled by 10000 and rounded. For example,
				// a latitude of 45.46427 gives 454642.7, which rounds to 454643.
				note.latitude = Math.round(venue.latitude * 10000d);
				note.longitude = Math.round(venue.longitude * 10000d);
				note.address = venue.address;
				NoteManager.updateNote(database, note);
				if (!TextUtils.isEmpty(note.address)) {
					String lang = Locale.getDefault().toString();
					AddressManager.updateAddress(database, note.latitude, note.longitude, note.address,
							lang);
				}

				ArrayList<String> noteIds = new ArrayList<String>();
				noteIds.add(note.noteId);
				// Tagging is queued with the "location" source, unlike saveNote, which passes null
				// for both the source and the type.
				TagSaveService.enqueueTagging(context, noteIds, "location", null);
				//holiday tag
				HolidayFinder.findHolidays(database, note, venue);
			}

			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		Note result = NoteManager.getNoteById(database, note.noteId);
		DBBroadcastIntent dbIntent = new DBBroadcastIntent("modify", "Note", result);
		context.sendBroadcast(dbIntent);
	}

	public static Venue getVenue(Context context, String noteId) {
		Venue venue = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		venue = VenueDao.getVenueByNoteId(database, noteId);
		return venue;
	}


	/**
	 * Returns null, not an empty list, for null or empty tags. Otherwise it runs an unsorted
	 * search with DeckMarker.ALL.
	 */
	public static List<Note> getNotesByTags(Context context, List<Tag> tags) {
		if (tags == null || tags.size() == 0) {
			return null;
		}

		List<Note> notes = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getReadableDatabase();
		notes = NoteManager.searchNotesByTags(database, tags, null, null, DeckMarker.ALL);
		return notes;
	}

	/**
	 * @param includedTags
	 *            the tags must be included in notes
	 */
	public static List<Note> getNotesMatchingAll(Context context, List<List<Tag>> includedTags) {		
		// Each inner list is fetched as a union of notes carrying any of its tags, and the results
		// of the groups are intersected. retainAll runs on the smaller list and relies on
		// Note.equals. For example, groups [[A, B], [C]] giving {1, 2, 3} and then {2, 4} keep
		// {2}. The method returns null as soon as any group finds nothing or an intersection is
		// empty. An empty includedTags returns the initial empty list, and a null includedTags
		// throws.
		List<Note> notes = new ArrayList<Note>();
		List<Note> tempNotes = null;
		int size = includedTags.size();
		for (int i = 0; i < size; i++) {
			List<Tag> tags = includedTags.get(i);
			if (i == 0) {
				notes = NoteManager.getNotesUnionTags(DatabaseHelper.getInstance(context).getReadableDatabase(), tags);
				if (notes != null && notes.size() > 0) {
					Logger.logDebug("DatabaseController", ">>> mNotes size : " + notes.size());
					for (Note note : notes) {
						Logger.logDebug("DatabaseController", note.imagePath);
					}
				} else {
					return null;
				}
			} else {
				
				tempNotes = NoteManager.getNotesUnionTags(DatabaseHelper.getInstance(context).getReadableDatabase(), tags);
				Logger.logDebug("DatabaseController", "<<< mTempNotes size : " + (tempNotes == null ? 0 : tempNotes.size()));
				if (tempNotes != null && tempNotes.size() > 0) {
					if (notes.size() > tempNotes.size()) {
						tempNotes.retainAll(notes);
						if (tempNotes.size() != 0) {
							notes.clear();
							notes.addAll(tempNotes);
							tempNotes.clear();
						} else {
							return null;
						}
					} else {
						notes.retainAll(tempNotes);
						if (notes.size() != 0) {
							tempNotes.clear();
						} else {
							return null;
						}

					}
				} else {
					notes = null;
					tempNotes = null;
					return null;
				}
			}
		}

		return notes;
	}
	
	/**
	 * Same group intersection as getNotesMatchingAll, but each group is fetched with
	 * getNotesCombineTags, which also applies the sort field, direction and deck marker.
	 */
	public static List<Note> getSortedNotesMatchingAll(Context context, List<List<Tag>> includedTags, 
			String sortField, String sortDirection, DeckMarker deckMarker) {		
		// The surviving order is the order of whichever list retainAll ran on, meaning the smaller
		// list at each step, because the kept list is copied or retained in place without
		// re-sorting.
		List<Note> notes = new ArrayList<Note>();
		List<Note> tempNotes = null;
		int size = includedTags.size();
		for (int i = 0; i < size; i++) {
			List<Tag> tags = includedTags.get(i);
			if (i == 0) {
				notes = NoteManager.getNotesCombineTags(DatabaseHelper.getInstance(context).getReadableDatabase(), tags, sortField, sortDirection, deckMarker);
				if (notes != null && notes.size() > 0) {
					Logger.logDebug("DatabaseController", ">>> mNotes size : " + notes.size());
				} else {
					return null;
				}
			} else {
				
				tempNotes = NoteManager.getNotesCombineTags(DatabaseHelper.getInstance(context).getReadableDatabase(), tags, sortField, sortDirection, deckMarker);
				Logger.logDebug("DatabaseController", "<<< mTempNotes size : " + (tempNotes == null ? 0 : tempNotes.size()));
				if (tempNotes != null && tempNotes.size() > 0) {
					if (notes.size() > tempNotes.size()) {
						tempNotes.retainAll(notes);
						if (tempNotes.size() != 0) {
							notes.clear();
							notes.addAll(tempNotes);
							tempNotes.clear();
						} else {
							return null;
						}
					} else {
						notes.retainAll(tempNotes);
						if (notes.size() != 0) {
							tempNotes.clear();
						} else {
							return null;
						}

					}
				} else {
					notes = null;
					tempNotes = null;
					return null;
				}
			}
		}

		return notes;
	}

	public static List<Tag> getTagsByType(Context context, String value, String language) {
		return TagManager.findTagsByTypeOrSubtype(DatabaseHelper.getInstance(context).getReadableDatabase(), value, language);
	}

	/**
	 * sortOrder goes to TagManager unchanged, as "occurrences DESC" does from getStatistics.
	 */
	public static List<Tag> getTagsByField(Context context, String type, String subtype, String sortOrder) {
		// An empty type gives null without querying.
		if (TextUtils.isEmpty(type)) {
			return null;
		}

		List<Tag> tags = TagManager.getAllTagsWithType(DatabaseHelper.getInstance(context).getReadableDatabase(), 
				type, subtype, sortOrder);
		return tags;
	}

	/**
	 * Looks up a single tag by term, type, subtype and language, and logs whether one was found.
	 */
	public static Tag getTag(Context context, String term, String type, String subtype, String language) {
		Tag tag = TagManager.findTag(DatabaseHelper.getInstance(context).getReadableDatabase(),
				term, type, subtype, language);

		if (tag != null) {
			Logger.logDebug("DatabaseController", "### tag : " + tag.id + ", " + tag.toString());
		} else {
			Logger.logDebug("DatabaseController", "### tag is null");
		}

		return tag;
	}

	/**
	 * Turns a timestamp into the month and day-of-month tags for that day, and returns both or
	 * null. The time is formatted as "MMMM dd" in English in the default time zone. For example, a
	 * time on March 2 gives "March 02", which splits into "March" and "02" and becomes the terms
	 * "March" and "2nd". A time of zero or less throws.
	 */
	public static List<Tag> getTagsByDate(Context context, long time) {
		if (time <= 0) {
			throw new IllegalArgumentException("current time is illegal");
		}

		if (time <= 0) {
			throw new IllegalArgumentException("illegal time");
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd", Locale.ENGLISH);
		String today = dateFormat.format(time);
		String[] array = new String[2];
		if (!TextUtils.isEmpty(today)) {
			array = today.split(" ");
			if (array.length == 2) {
				String day = array[1];
				// parseInt drops the leading zero, so "02" becomes 2 before the suffix is added.
				int dayOfMonth = Integer.parseInt(day);
				if (dayOfMonth <= 0 || dayOfMonth > 31) {
					throw new IllegalArgumentException(dayOfMonth + " is wrong number with day of month");
				} else {
					// Only 1, 21 and 31 take "st", only 2 and 22 take "nd", and only 3 and 23 take
					// "rd". Every other day, including 11, 12 and 13, takes "th", so 11 gives
					// "11th".
					if (dayOfMonth == 1 || dayOfMonth == 21 || dayOfMonth == 31) {
						day = dayOfMonth + "st";
					} else if (dayOfMonth == 2 || dayOfMonth == 22) {
						day = dayOfMonth + "nd";
					} else if (dayOfMonth == 3 || dayOfMonth == 23) {
						day = dayOfMonth + "rd";
					} else {
						day = dayOfMonth + "th";
					}
					
					if (!TextUtils.isEmpty(day)) {
						array[1] = day;
					}
				}
			}
		}
		
		if (array.length == 2) {
			Logger.logDebug("DateUtility", array[0] + " " + array[1]);
		}
		
		
		if (array.length != 2) {
			Logger.logWarn("DatabaseController", ">>> should have both of month and day tags!");
			return null;
		}
		
		// The month term must match a tag of type date_taken and subtype month, and the ordinal
		// day must match subtype day_of_month. If either lookup returns null, the method returns
		// null.
		Tag monthTag = TagManager.findTag(DatabaseHelper.getInstance(context).getReadableDatabase(), 
				array[0], "date_taken", "month", null);
		if (monthTag == null) {
			return null;
		}
		
		Tag dayTag = TagManager.findTag(DatabaseHelper.getInstance(context).getReadableDatabase(), 
				array[1], "date_taken", "day_of_month", null);
		if (dayTag == null) {
			return null;
		}
		
		List<Tag> tags = new ArrayList<Tag>();
		tags.add(monthTag);
		tags.add(dayTag);
		return tags;
	}

	/**
	 * Removes each note from the deck and collects the notes that NoteManager returns. Tagging is
	 * queued only after the loop completes. The "batch_modify" broadcast is sent even when an
	 * exception was swallowed, carrying the notes collected up to that point.
	 */
	public static void removeNotesFromDeck(Context context, ArrayList<Note> notes, Deck deck) {
		if (notes == null || notes.size() == 0 || deck == null) {
			throw new IllegalArgumentException("notes or deckId is illegal");
		}

		ArrayList<Note> result = new ArrayList<Note>(notes.size());
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			for (Note note : notes) {
				Note resultNote = NoteManager.removeNoteFromDeck(
						DatabaseHelper.getInstance(context).getReadableDatabase(), note, deck);
				result.add(resultNote);
			}
			database.setTransactionSuccessful();

			ArrayList<String> noteIds = new ArrayList<String>(notes.size());
			for (Note note : notes) {
				noteIds.add(note.noteId);
			}

			TagSaveService.enqueueTagging(context, noteIds, "user_input", "deck");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		DBBroadcastIntent dbIntent = new DBBroadcastIntent("batch_modify",
				"Note", result);
		context.sendBroadcast(dbIntent);
	}

	/**
	 * Passes the note list through each deck in turn: the list returned for one deck is the input
	 * for the next. For example, with two decks, the notes are assigned to the first deck, and the
	 * list that call returns is assigned to the second. A null notes list throws
	 * IllegalArgumentException, but a null decks list throws at decks.size().
	 */
	public static void addNotesToDecks(Context context, ArrayList<Note> notes, ArrayList<Deck> decks) {
		if (notes == null || notes.size() == 0 || decks.size() == 0) {
			throw new IllegalArgumentException("notes or decks is illegal");
		}

		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		ArrayList<Note> result = null;
		try {
			result = notes;
			for (Deck deck : decks) {
				result = NoteManager.assignNotesToDeck(database,result, deck);
			}
			database.setTransactionSuccessful();
			ArrayList<String> noteIds = new ArrayList<String>(result.size());
			for (Note note : result) {
				noteIds.add(note.noteId);
			}	

			TagSaveService.enqueueTagging(context, noteIds, "user_input", "deck");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
		DBBroadcastIntent dbIntent = new DBBroadcastIntent("batch_modify",
				"Note", result);
		context.sendBroadcast(dbIntent);
	}

	/**
	 * Hides the deck (hide_status 1; MainActivity's "hide deck" calls this). Every member note's
	 * hidden-deck count (hide_decks_count) gains one, all in one transaction.
	 */
	public static void showDeck(Context context, Deck deck) {
		if (deck == null) {
			throw new IllegalArgumentException("deck is illegal");
		}

		ArrayList<Note> result = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			// When the deck has no notes, result stays null and the "batch_visibility" broadcast
			// carries null. The notes broadcast is sent before the deck "modify".
			deck.hideStatus = 1;
			DeckDao.updateDeck(database, deck);
			ArrayList<Note> notes = NoteManager.getNotesByDeckId(database, deck.deckId);
			if (notes != null && notes.size() > 0) {
				result = new ArrayList<Note>(notes.size());
				for (Note note : notes) {
					note.hideDecksCount = note.hideDecksCount + 1;
					result.add(NoteManager.updateNote(database, note));
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		DBBroadcastIntent dbIntent = new DBBroadcastIntent("batch_visibility",
				"Note", result);
		context.sendBroadcast(dbIntent);
		
		dbIntent = new DBBroadcastIntent("modify", "Deck",
				deck);
		context.sendBroadcast(dbIntent);
	}

	/**
	 * Shows the deck again (hide_status 0). Each member's hidden-deck count drops by one, but
	 * never below 0.
	 */
	public static void hideDeck(Context context, Deck deck) {
		if (deck == null) {
			throw new IllegalArgumentException("deck is illegal");
		}

		ArrayList<Note> notes = null;
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			deck.hideStatus = 0;
			DeckDao.updateDeck(database, deck);
			// The broadcast below carries every member note, including those whose count was
			// already 0 and were not written back.
			notes = NoteManager.getNotesByDeckId(database, deck.deckId);
			if (notes != null && notes.size() > 0) {
				for (Note note : notes) {
					if (note.hideDecksCount > 0) {
						note.hideDecksCount = note.hideDecksCount - 1;
						NoteManager.updateNote(database, note);
					}
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		DBBroadcastIntent dbIntent = new DBBroadcastIntent("batch_visibility",
				"Note", notes);
		context.sendBroadcast(dbIntent);
		
		dbIntent = new DBBroadcastIntent("modify", "Deck",
				deck);
		context.sendBroadcast(dbIntent);
	}

	public static List<Moment> getMoments(Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
		return MomentManager.getActiveMoments(db);
	}

	/**
	 * Counts new moments through MomentManager.countNewMoments. getMoments above returns active
	 * moments instead.
	 */
	public static int countMoments(Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
		return MomentManager.countNewMoments(db);
	}

	public static Moment getMoment(Context context, long id) {
		return MomentManager.getMoment(DatabaseHelper.getInstance(context).getReadableDatabase(), id);
	}

	/**
	 * Inserts directly without a transaction or broadcast, and returns whatever insertMoment
	 * returns.
	 */
	public static Moment saveMoment(Context context, Moment moment) {
		return MomentManager.insertMoment(DatabaseHelper.getInstance(context).getWritableDatabase(), moment);
	}

	/**
	 * folders are bucket names, and startTime and endTime are passed to NoteManager unchanged.
	 */
	public static List<Note> getNotesInRange(Context context, Set<String> folders, long startTime, long endTime) {
		return NoteManager.getNotesByBucketNamesAndDate(DatabaseHelper.getInstance(context).getReadableDatabase(), 
				folders, startTime, endTime);
	}

	/**
	 * Builds one note-location row from the note's location tags in the given language. Each tag's
	 * subtype becomes a column and its term the value, for example subtype "locality" with term
	 * "Rome" becomes locality = "Rome". The formatted address comes from
	 * AddressManager.getFullAddress for the note's coordinates. Nothing is written when the note
	 * has no such tags.
	 */
	public static void saveGeolocation(Context context, Note note, String language) {
		// query location added tags
		List<Tag> tags = TagManager.findTagsForNoteByTypeAndLanguage(DatabaseHelper
				.getInstance(context).getReadableDatabase(), note.noteId, "location", language);
		if (tags != null && tags.size() > 0) {
			ContentValues values = new ContentValues();
			values.put("note_id", note.noteId);
			String fullAddress = AddressManager.getFullAddress(
					DatabaseHelper.getInstance(context).getReadableDatabase(), note.latitude, note.longitude, language);
			values.put("language", language);
			values.put("formatted_address", fullAddress);

			for (Tag tag : tags) {
				// ContentValues.put replaces an earlier value under the same key, so if two tags
				// share a subtype, the later tag's term is stored.
				values.put(tag.subtype, tag.term);
				Logger.logDebug("DatabaseController", ">>> geolocation data : "
						+ tag.subtype + ", " + tag.term);
			}
			AddressManager.insertNoteLocation(
					DatabaseHelper.getInstance(context).getWritableDatabase(),
					values);
		}
	}

	/**
	 * Groups a country's notes by area. For each AddressInfo, a note-id query is built from the
	 * first-level administrative area and the locality, and the matching notes are stored under
	 * that info. Infos that are equal under AddressInfo.equals share one map entry, and the later
	 * one wins. Returns null when the country has no locations.
	 */
	public static Map<AddressInfo, List<Note>> getNotesByAddress(Context context, String name) {
		Map<AddressInfo, List<Note>> result = null;

		List<AddressInfo> infos = AddressManager.getNoteLocationsByCountry(
				DatabaseHelper.getInstance(context).getReadableDatabase(), name);

		if (infos.size() > 0) {
			result = new HashMap<AddressInfo, List<Note>>();
			for (AddressInfo info : infos) {
				String sql = AddressManager.buildNoteIdQueryByArea(info.administrativeAreaLevel1, info.locality);
				result.put(info, NoteManager.getNotesByIds(DatabaseHelper.getInstance(context).getReadableDatabase(), sql));
			}
		}

		return result;
	}

	public static int countAddresses(Context context, String language) {
		return AddressManager.countNoteLocationsByLanguage(DatabaseHelper.getInstance(context).getReadableDatabase(), language);
	}

	/**
	 * Only 0 is turned away. Any other value, negative included, goes to CalendarEventQueries
	 * together with the context.
	 */
	public static List<CalendarEvent> getEvents(Context context, long timeInMillis) {
		if (timeInMillis == 0) {
			return null;
		}

		return CalendarEventQueries.getEventsAtTime(context, timeInMillis);
	}
	
	
	/**
	 * A negative id gives null, while 0 and above are looked up.
	 */
	public static CalendarEvent getEvent(Context context, long eventId) {
		if (eventId < 0) {
			return null;
		}
		
		return CalendarEventQueries.getEventFromDb(DatabaseHelper.getInstance(
				context).getReadableDatabase(), eventId);
	}

	/**
	 * Links a calendar event to a note, inserting the event row first only if no event with that
	 * id is stored yet. A null event commits an empty transaction. A SQLiteException is printed
	 * and rolls back both writes. No broadcast is sent.
	 */
	public static void saveEvent(Context context, String noteId, CalendarEvent event) {
		SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
		database.beginTransaction();
		try {
			if (event != null) {
				if (event == null) {
					throw new IllegalArgumentException(">>> events should not be null");
				}

				CalendarEvent calendarEvent = CalendarEventQueries.getEventFromDb(database, event.id);
				if (calendarEvent == null) {
					CalendarEventQueries.insertEvent(database, event);
				}

				CalendarEventQueries.insertNoteEvent(database, noteId, event);
			}
			database.setTransactionSuccessful();
		} catch (SQLiteException sqlex) {
			sqlex.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Runs sql exactly as given, with no bind arguments, and returns the int in the first column
	 * of the first row. Empty sql, no rows, or any exception all give 0. The cursor is closed in
	 * finally, which also covers the early return from the catch.
	 */
	public static int countByQuery(final Context context, final String sql) {
		int result = 0;
		if (!TextUtils.isEmpty(sql)) {
			Cursor cursor = null;
			try {
				SQLiteDatabase database = DatabaseHelper.getInstance(
						context).getReadableDatabase();
				cursor = database.rawQuery(sql, null);
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				return result;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
}
