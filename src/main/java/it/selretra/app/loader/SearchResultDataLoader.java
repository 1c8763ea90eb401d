/*
 * Fills a results list from exactly one query, picked in this order: the photos in a Moment's date
 * range, photos near nonzero coordinates, notes matching a flat tag list, or notes matching tag
 * groups. When none of these applies, nothing is queried and 0 is returned. The mode comes from
 * the constructor or from the TagSearchParams given to load. The beforeToday flag can narrow the
 * results to notes taken before local midnight. Note change events then edit the results in place,
 * dropping notes that gained a deck while decked notes are excluded.
 */
package it.selretra.app.loader;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.NoteManager;
import it.selretra.app.model.Direction;
import it.selretra.app.model.interfaces.DeckMarker;
import it.selretra.app.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class SearchResultDataLoader extends DataLoader {

	/**
	 * Carries the search tags. The flat tags list is checked before tagGroups, so tagGroups is
	 * used only when tags is null or empty.
	 */
	public static final class TagSearchParams implements Source {
	public List<Tag> tags;
	public List<List<Tag>> tagGroups;
	}

	private static final String TAG = "SearchResultDataLoader";

	/**
	 * Each instance has its own list. Each constructor clears it.
	 */
	private ArrayList<Note> results = new ArrayList<>();
	private List<Tag> tags;
	private List<List<Tag>> tagGroups;
	private Direction sortDirection = Direction.DESC;
	private boolean excludeDecked = false;
	private Moment moment = null;
	private boolean beforeToday = false;
	/**
	 * Location mode is on while either coordinate is nonzero; exactly 0,0 counts as no location.
	 */
	private double latitude = 0d;
	private double longitude = 0d;

	public SearchResultDataLoader() {
	super();
	results.clear();
	}

	public SearchResultDataLoader(double latitude, double longitude) {
	this();
	this.latitude = latitude;
	this.longitude = longitude;
	}

	public SearchResultDataLoader(Moment moment) {
	this();
	this.moment = moment;
	}

	public SearchResultDataLoader(boolean beforeToday) {
	this();
	this.beforeToday = beforeToday;
	}

	@Override
	public int load(Context context, Source source, Direction sortDirection,
			boolean isExcludeDecked) {

	  this.sortDirection = sortDirection;
	  this.excludeDecked = isExcludeDecked;

	  // A non-null source must be a TagSearchParams, or the cast throws. It also zeroes the
	  // coordinates, so a location instance falls through to the tag branches, although a moment
	  // still takes priority.
	  if (source != null) {
		  latitude = 0d;
		  longitude = 0d;
		  this.tags = ((TagSearchParams)source).tags;
		  this.tagGroups = ((TagSearchParams)source).tagGroups;
	  }

		List<Note> showedNotes = null;
		if ( moment != null ) {
			showedNotes = NoteManager.getNotesByDateTakenRangeSorted(
					DatabaseHelper.getInstance(context).getReadableDatabase(),
					moment.startTime,
					moment.endTime,
					sortDirection
			);
			Logger.logDebug(TAG, "get photos in moment..." + (showedNotes == null ? 0
					: showedNotes.size()));
		} else if ( latitude != 0d || longitude != 0d ) {
			String direction = this.sortDirection.toString();
			DeckMarker marker = this.excludeDecked ? DeckMarker.NO_DECK : DeckMarker.ALL;
			Logger.logDebug("DatabaseController", ">>> getPaginatedNotesOrderedByMediaIDDesc ..");
			// The direction text must equal that of ASC or DESC, or an IllegalArgumentException is
			// thrown. For example, a latitude of 45.46421 is sent as 454642 once scaled and
			// truncated.
			if (!TextUtils.isEmpty("date_taken") && !TextUtils.isEmpty(direction)
					&& !direction.equals(Direction.ASC.toString())
					&& !direction.equals(Direction.DESC.toString())) {
				throw new IllegalArgumentException("Direction argument use wrong value!");
			}
			// Coordinates are queried scaled by 10000
			showedNotes = NoteManager.getNotesNearLocation(
					DatabaseHelper.getInstance(context).getReadableDatabase(),
					"note_id", 1000, (long) (latitude * 10000.0),
					(long) (longitude * 10000.0), "date_taken", direction, 0, marker);

			Logger.logDebug(TAG, "get photos around me ..." + (showedNotes == null ? 0
					: showedNotes.size()));

		} else if ( tags != null && tags.size() != 0 ) {

		showedNotes = DatabaseController.getNotes(context, tags, "date_taken",
		 this.sortDirection.toString(),
		 this.excludeDecked ? DeckMarker.NO_DECK : DeckMarker.ALL);

		} else if ( tagGroups != null && tagGroups.size() > 0 ) {
		showedNotes = DatabaseController.getSortedNotesMatchingAll(context, tagGroups, "date_taken",
		 this.sortDirection.toString(),
		 this.excludeDecked ? DeckMarker.NO_DECK : DeckMarker.ALL);

		} else {
		return 0;
		}


		// The returned count is the query size, taken before filtering: with 12 matches of which 5
		// were taken today and beforeToday set, this returns 12 while results gains 7.
		int showedCardCount = 0;
		if (showedNotes != null && showedNotes.size() > 0) {
			if (showedNotes == null || showedNotes.isEmpty()) {
				showedCardCount = 0;
			} else {
				showedCardCount = showedNotes.size();
			}

			// The hour, minute, second and millisecond are zeroed, giving 00:00:00.000 today.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			long todayTime = calendar.getTimeInMillis();

			for (int i = 0; i < showedNotes.size(); i++) {
				Note note = showedNotes.get(i);
				// Null notes and notes with an empty noteId are never added.
				if (note != null
						&& !TextUtils.isEmpty(note.noteId)) {
					if (beforeToday) {

						// dateTaken is compared as milliseconds against that local start of day.
						if (note.dateTaken < todayTime) {
							results.add(note);
						}

					} else {
						results.add(note);
					}

				}
			}
			Logger.logDebug(TAG, "cards size is "
					+ (results == null ? 0 : results.size()));
		}

	return showedCardCount;
	}

	@Override
	public void reload(Context context, Source source,
			Direction sortDirection, boolean isExcludeDecked) {

		this.excludeDecked = isExcludeDecked;
		this.sortDirection = sortDirection;

		// load only appends, so the list is emptied before reloading.
		if (results.size() > 0) {
			// Cleared here because load appends to results and does not clear it.
			results.clear();
		}

		load(context, source, this.sortDirection, this.excludeDecked);

	}

	@Override
	public ArrayList<Note> getNotes() {
		// Returns this instance's list itself.
		return results;
	}

	@Override
	public boolean applyChange(Context context, String fromWhere,
							   String action, Parcelable data) {
		if ("Note".equals(fromWhere)) {

			if (data == null || !(data instanceof Note)) {
				return false;
			}

			return applyNoteChange(context, action, (Note) data);

		}
		return false;
	}


	@Override
	public boolean applyBatchChange(Context context, String fromWhere,
									String action, ArrayList<? extends Parcelable> data) {

		if ("Note".equals(fromWhere)) {

			if (data == null) {
				return false;
			}

			return applyBatchChange(context, action,
					(ArrayList<Note>) data);

		}
		return false;

	}

	private synchronized boolean applyNoteChange(Context context,
												 String action, Note note) {

		if (note == null) {
			return false;
		}

		boolean isChanged = false;

		// Single changes cover only delete and modify; any other action, such as create, reports
		// no change.
		if ("delete".equals(action)) {

			Logger.logDebug(TAG,
					"note id is: " + note.noteId + " and note is "
							+ note.text);

			int index = results.indexOf(note);

			Logger.logDebug(TAG, "index is ===>" + index);

			if (index >= 0 && index < results.size()) {
				results.remove(index);
				isChanged = true;
			}

		} else if ("modify".equals(action)) {

			Logger.logDebug(TAG,
					"note id is: " + note.noteId + " and note is "
							+ note.text);
			int index = results.indexOf(note);

			Logger.logDebug(TAG, "index is ===>" + index);
			if (index >= 0 && index < results.size()) {

				List<String> noteDeckIDs = DatabaseController
						.getDeckIds(context,
								note.noteId);

				// With decked notes excluded, a note that gained a deck drops out. A positive
				// hideDecksCount also removes it.
				if (noteDeckIDs != null && !noteDeckIDs.isEmpty()
						&& this.excludeDecked) {

					results.remove(index);
					Logger.logDebug(TAG, "===removed===");

				} else {

					// Otherwise the note is removed when hideDecksCount is positive and replaced
					// in place when it is not.
					if ( note.hideDecksCount > 0 ) {
                        results.remove(index);
                    } else {
						results.set(index, note);
					}

					Logger.logDebug(TAG, "===changed===");

				}

				isChanged = true;

			}

		}

		return isChanged;

	}

	private synchronized boolean applyBatchChange(Context context,
												  String action, ArrayList<Note> values) {

		if (values == null || values.isEmpty()) {
			return false;
		}

		Logger.logDebug(TAG, "modified size ===>" + values.size());

		if ("batch_delete".equals(action)) {
			for (int j = 0; j < values.size(); j++) {
				Note note = values.get(j);
				Logger.logDebug(TAG, "note id is ===>" + note.noteId);
				int index = results.indexOf(note);
				Logger.logDebug(TAG, "index is ===>" + index);
				// The first note missing from the list ends the batch with false, and earlier
				// removals stay.
				if (index < 0 || index >= results.size()) {
					return false;
				}
				results.remove(index);
				Logger.logDebug(TAG, "===removed===" + index);
			}

			return true;

		} else if ("batch_modify".equals(action)) {

			for (int j = 0; j < values.size(); j++) {
				Note note = values.get(j);
				int index = results.indexOf(note);

				if (index < 0 || index >= results.size()) {
					return false;
				}

				List<String> noteDeckIDs = DatabaseController
						.getDeckIds(context, note.noteId);

				if (noteDeckIDs != null && !noteDeckIDs.isEmpty()
						&& this.excludeDecked) {

					results.remove(index);
					Logger.logDebug(TAG, "===removed===");

				} else {

					if ( note.hideDecksCount > 0 ) {
                        results.remove(index);
                    } else {
						results.set(index, note);
					}
					Logger.logDebug(TAG, "===changed===");

				}

			}

			return true;
		} else if ("create_selfie".equals(action)) {

			Logger.logDebug(TAG, "===new selfies===");

			// Each note replaces its equal if present, or else goes to the front, so a batch
			// always returns true.
			for ( int i = 0; i < values.size(); i++ ) {
				Note note = values.get(i);

				int index = results.indexOf(note);

				Logger.logDebug(TAG, "index is ===>" + index);

				if ( index >= 0 && index < results.size() ) {
					results.set(index, note);
				} else {
					results.add(0, note);
				}

			}

			return true;

		}

		return false;
	}

	@Override
	public void clear() {
		// Only the list and the coordinates are reset; moment, tags and beforeToday keep their
		// values.
		if (results != null && results.size() > 0) {
			results.clear();
		}
		latitude = 0d;
		longitude = 0d;
	}

}
