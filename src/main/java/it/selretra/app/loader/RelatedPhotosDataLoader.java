/*
 * Builds the list of photos related to one source note. It first searches near the note's
 * location, when the note has one, and then tops that list up, or replaces it, with notes taken
 * closest in time. Notes whose image file is gone are deleted from the database, and the rest are
 * appended to loadedNotes. getNotes hands out that same list. applyChange and applyBatchChange
 * pass "Note" events to synchronized helpers that edit the list in place. load never empties the
 * list itself, so reload clears it first.
 */
package it.selretra.app.loader;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;

import it.selretra.app.bean.Bucket;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.NoteManager;
import it.selretra.app.model.Direction;
import it.selretra.app.model.interfaces.DeckMarker;
import it.selretra.app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RelatedPhotosDataLoader extends DataLoader {

	private final static String TAG = "RelatedPhotosDataLoader";
	/**
	 * Row limit passed to the location query, while PAGE_SIZE caps how many related notes are
	 * gathered from both queries.
	 */
	private static int QUERY_LIMIT = 1000;
	private static int PAGE_SIZE = 10;
	private Direction sortDirection = Direction.DESC;
	private Note sourceNote;
	/**
	 * Shared by load, the change handlers, getNotes and clear; notes are matched in it with equals
	 * through indexOf.
	 */
	private ArrayList<Note> loadedNotes = new ArrayList<Note>();

	public RelatedPhotosDataLoader() {
		super();
		loadedNotes.clear();
	}

	@Override
	public int load(Context context, Source src, Direction sortDirection,
			boolean isExcludeDecked) {
		
		this.sortDirection = sortDirection;

			// When src is not a Note, sourceNote keeps the value from an earlier call.
			if ( src != null && (src instanceof Note) ) {
				this.sourceNote = (Note)src;
			}

		List<Note> tempCards = null;

		// The location query runs only for notes with a location; otherwise tempCards stays null
		// and the date query below is used alone.
		if ( sourceNote.hasLocation() ) {
			tempCards = NoteManager.getNotesNearLocation(
					DatabaseHelper.getInstance(context).getReadableDatabase(),
					sourceNote.noteId,
					this.QUERY_LIMIT,
					sourceNote.latitude,
					sourceNote.longitude,
					null,
					null,
					this.PAGE_SIZE,
					DeckMarker.ALL);
		}

		// Reached when the note has no location or the location query returned null.
		if ( tempCards == null ) {

			tempCards = NoteManager.getNotesNearDateTaken(
					DatabaseHelper.getInstance(context).getReadableDatabase(),
					sourceNote.noteId,
					this.PAGE_SIZE,
					sourceNote.dateTaken);

		} else if ( tempCards.size() < PAGE_SIZE ) {


			// Fills up to PAGE_SIZE with the notes nearest in time, leaving out those found by
			// location: with 7 location matches and a page of 10 it adds 3.
			List<Note> nearInTime = NoteManager.getNotesNearDateTaken(
					DatabaseHelper.getInstance(context).getReadableDatabase(),
					sourceNote.noteId,
					this.PAGE_SIZE,
					sourceNote.dateTaken);
			// The location results are copied into a new ArrayList before anything is appended, so
			// the list returned by the query is left unchanged.
			tempCards = new ArrayList<Note>(tempCards);
			// The loop stops once the page is full or the time matches run out, and contains skips
			// notes already found by location.
			for (int i = 0; nearInTime != null && i < nearInTime.size() && tempCards.size() < PAGE_SIZE; i++) {
				if (!tempCards.contains(nearInTime.get(i))) {
					tempCards.add(nearInTime.get(i));
				}
			}

		}

		int tempSize = 0;
		if (tempCards == null || tempCards.isEmpty()) {
			tempSize = 0;
		} else {
			tempSize = tempCards.size();
		}

		// Only notes whose imagePath exists on disk reach loadedNotes, appended after anything
		// loaded earlier.
		if ( tempSize > 0 ) {

			for ( int i=0; i<tempCards.size(); i++ ) {

				Note note = tempCards.get(i);
				File file = new File(note.imagePath);
				if ( !file.exists() ) {
					// The media file is gone, so drop the stale note
					DatabaseController.deleteNote(context, note.noteId);
				} else {
					loadedNotes.add(note);
				}

			}

		}

		Logger.logDebug(TAG, "load cards, size is ===>" + tempSize);

		// The count is taken before missing files are dropped: with 10 matches and 2 missing
		// files, this returns 10 while loadedNotes gains 8.
		return tempSize;
	}

	@Override
	public void reload(Context context, Source src, Direction sortDirection,
			boolean isExcludeDecked) {

		// Emptied first because load only appends.
		loadedNotes.clear();
		
		this.sortDirection = sortDirection;
		this.load(context, src, this.sortDirection, isExcludeDecked);

	}

	@Override
	public boolean applyChange(Context context, String fromWhere,
							   String action, Parcelable data) {

		Logger.logDebug(TAG, "changes are from: " + fromWhere
				+ " and the action is " + action);

		if ("Note".equals(fromWhere)) {

			// Non-Note payloads and other sources are ignored and report no change.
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
		Logger.logDebug(TAG, "changes are from: " + fromWhere
				+ " and the action is " + action);

		if ("Note".equals(fromWhere)) {

			if (data == null) {
				return false;
			}

			// The unchecked cast assumes every element of a "Note" batch is a Note.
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

		boolean changed = false;

		if ("create".equals(action)) {

			Logger.logDebug(TAG,
					"note id is: " + note.noteId + " and note is "
							+ note.text);

			// A note already in the list is not added twice, and a new note goes to the front.
			int index = loadedNotes.indexOf(note);
			Logger.logDebug(TAG, "index is ===>" + index);
			if (index >= 0 && index < loadedNotes.size()) {
				return false;
			}
			loadedNotes.add(0, note);
			changed = true;
			Logger.logDebug(TAG, "added the new card");

		} else if ("delete".equals(action)) {

			Logger.logDebug(TAG,
					"note id is: " + note.noteId + " and note is "
							+ note.text);

			int index = loadedNotes.indexOf(note);

			Logger.logDebug(TAG, "index is ===>" + index);

			if (index >= 0 && index < loadedNotes.size()) {

				loadedNotes.remove(index);
				changed = true;

			}

		} else if ("modify".equals(action)) {

			Logger.logDebug(TAG,
					"note id is: " + note.noteId + " and note is "
							+ note.text);
			int index = loadedNotes.indexOf(note);

			Logger.logDebug(TAG, "index is ===>" + index);

			// sourceNote is checked against Bucket and Deck through an Object cast; a plain Note
			// source falls to the last branch.
			if (sourceNote == null || (Object) sourceNote instanceof Bucket) {

				Logger.logDebug(TAG,
						"======update UI to show data color indicator======00");
				if (index < 0 || index >= loadedNotes.size()) {
					return false;
				}
				loadedNotes.set(index, note);
				changed = true;

			} else if ((Object) sourceNote instanceof Deck) {
				Deck currentDeck = (Deck) (Object) sourceNote;

				// A Deck with an empty deckId keeps the note only while it belongs to at least one
				// deck and removes it otherwise.
				if (currentDeck != null
						&& TextUtils.isEmpty(currentDeck.deckId)) {

					Logger.logDebug(
							TAG,
							"======update UI to show data color indicator======01");
					if (index >= 0 && index < loadedNotes.size()) {

						List<String> noteDeckIDs = DatabaseController
								.getDeckIds(context,
										note.noteId);
						if (noteDeckIDs != null
								&& !noteDeckIDs.isEmpty()) {
							loadedNotes.set(index, note);
						} else {
							loadedNotes.remove(index);
						}

						changed = true;

					} else {
						return false;
					}
				} else if (currentDeck != null
						&& !TextUtils.isEmpty(currentDeck.deckId)) {

					Logger.logDebug(
							TAG,
							"======update UI to show data color indicator======02");
					Logger.logDebug(TAG,
							"======current deck id======"
									+ currentDeck.deckId);
					// For a specific deck, the note stays, or is put at the front if it is absent,
					// only when its deck ids contain this deck's id; otherwise it is removed.
					List<String> noteDeckIDs = DatabaseController
							.getDeckIds(context,
									note.noteId);

					if (noteDeckIDs != null
							&& !noteDeckIDs.isEmpty()) {

						if (!noteDeckIDs
								.contains(currentDeck.deckId)) {

							Logger.logDebug(
									TAG,
									"======remove a note from current deck======03");
							if (index >= 0 && index < loadedNotes.size()) {

								loadedNotes.remove(index);
								changed = true;
							}
						} else {
							Logger.logDebug(
									TAG,
									"======remove a note from current deck======03");

							if (index < 0) {
								loadedNotes.add(0, note);
								changed = true;
							} else if (index >= 0
									&& index < loadedNotes.size()) {

								loadedNotes.set(index, note);
								changed = true;

							} else {
								return false;
							}

						}

					} else if (index >= 0 && index < loadedNotes.size()) {

						loadedNotes.remove(index);
						changed = true;

					} else {
						return false;
					}

				}

			} else {
				// A related-photos list (a Note source) replaces the note in place.
				if (index < 0 || index >= loadedNotes.size()) {
					return false;
				}
				loadedNotes.set(index, note);
				changed = true;
			}

		}

		return changed;
	}

	private synchronized boolean applyBatchChange(Context context, String action,
												  ArrayList<Note> newCards1) {

		if (newCards1 == null || newCards1.isEmpty()) {
			return false;
		}

		if ("batch_create".equals(action)) {

			if (newCards1 == null || newCards1.isEmpty()) {

				return false;
			}

			// Each note is put at the front, so [A, B] ends up as B, A at the head of the list.
			// Stopping on a duplicate leaves the earlier additions in place: with B already
			// present, A is added and false is returned.
			for (int i = 0; i < newCards1.size(); i++) {
				Note note = newCards1.get(i);
				int index = loadedNotes.indexOf(note);
				Logger.logDebug(TAG, "index is ===>" + index);
				if (index >= 0 && index < loadedNotes.size()) {

					return false;
				}
				loadedNotes.add(0, note);
			}

			return true;

		} else if ("batch_delete".equals(action)) {
			for (int j = 0; j < newCards1.size(); j++) {
				Note note = newCards1.get(j);
				int index = loadedNotes.indexOf(note);
				Logger.logDebug(TAG, "index is ===>" + index);
				// A note not in the list aborts the batch with false, and notes removed before it
				// stay removed.
				if (index < 0 || index >= loadedNotes.size()) {
					return false;
				}
				loadedNotes.remove(index);

			}

			return true;

		} else if ("batch_modify".equals(action)) {

			for (int j = 0; j < newCards1.size(); j++) {
				Note note = newCards1.get(j);

				int index = loadedNotes.indexOf(note);

				// Every note in a batch modify must already be in the list; unlike the single
				// modify, a missing note is never added.
				if (index < 0 || index >= loadedNotes.size()) {
					return false;
				}
				
				if (sourceNote == null || (Object) sourceNote instanceof Bucket) {
					loadedNotes.set(index, note);

				} else if ((Object) sourceNote instanceof Deck) {

					Deck currentDeck = (Deck) (Object) sourceNote;

					// With an empty deckId the note is replaced without looking up its decks,
					// unlike the single modify.
					if (currentDeck != null
							&& TextUtils.isEmpty(currentDeck.deckId)) {

						Logger.logDebug(
								TAG,
								"======update UI to show data color indicator======01");

						loadedNotes.set(index, note);

					} else if (currentDeck != null
							&& !TextUtils.isEmpty(currentDeck.deckId)) {

						Logger.logDebug(
								TAG,
								"======update UI to show data color indicator======02");
						Logger.logDebug(
								TAG,
								"======current deck id======"
										+ currentDeck.deckId);
						List<String> noteDeckIDs = DatabaseController
								.getDeckIds(context,
										note.noteId);

						if (noteDeckIDs != null
								&& !noteDeckIDs.isEmpty()) {

							if (!noteDeckIDs
									.contains(currentDeck.deckId)) {

								Logger.logDebug(
										TAG,
										"======remove a note from current deck======03");
								loadedNotes.remove(index);

							} else {
								Logger.logDebug(
										TAG,
										"======remove a note from current deck======03");

								loadedNotes.set(index, note);

							}

						} else {

							loadedNotes.remove(index);

						}

					}

				} else {
					// A related-photos list (a Note source) replaces the note in place.
					loadedNotes.set(index, note);
				}

				
			}

			return true;
		}

		return false;

	}

	@Override
	public ArrayList<Note> getNotes() {
		// The live list is returned, so callers see every later change made by load and the change
		// handlers.
		return loadedNotes;
	}

	@Override
	public void clear() {
		if (loadedNotes != null) {
			loadedNotes.clear();
		}
	}

}
