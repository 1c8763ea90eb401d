/*
 * Builds the cards of an explore screen from the note database: pairs of tags that share notes, a
 * holiday or this-day-in-history card plus a nearby card, and one card per city. buildTagGroups
 * walks the tag level rows from a random start, pairs a first-column tag with tags of the row's
 * other types, keeps pairs that match notes, and turns up to 15 of them into TagGroups with a
 * random cover note. buildCityTagGroups groups notes by address instead, and both TagGroup
 * builders fill the taken-time range through setTakenTimes.
 */
package it.selretra.app.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import it.selretra.app.R;
import it.selretra.app.bean.AddressInfo;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.SearchCriteria;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.TagGroup;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.NoteManager;
import it.selretra.app.framework.camera.HolidayFinder;
import it.selretra.app.model.Direction;
import it.selretra.app.model.interfaces.DeckMarker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class ExploreHelper {
	/**
	 * Each row starts with the type whose tags lead a pair; the later entries are the types a
	 * partner tag may come from.
	 */
	private static String[][] tagLevels = {
			{ "year", "month", "holiday", "country", "sublocality", "category", "name" },
			{ "month", "country", "sublocality", "hour_of_day", "category", "name" },
			{ "country", "holiday", "category", "name" },
			{ "sublocality", "holiday", "hour_of_day", "category", "name" },
			{ "holiday", "hour_of_day", "category", "name" },
	};

	/**
	 * Maps a holiday name to its card icon; holidays not listed get iconRes -1.
	 */
	private static Map<String, Integer> holidayIcons = new HashMap<String, Integer>();

	static {
		holidayIcons.put("Valentine's Day", R.drawable.ic_valentine);
        holidayIcons.put("April Fool's Day", R.drawable.ic_aprilfool);
		holidayIcons.put("New Year's Eve", R.drawable.ic_newyeareve);
		holidayIcons.put("Christmas Eve", R.drawable.ic_xmaseve);
	}

	public static List<TagGroup> buildTagGroups(Context context) {
		List<TagGroup> rets = new ArrayList<TagGroup>();
		List<Set<Tag>> tagSets = new ArrayList<Set<Tag>>();
		List<String> usedTags = new ArrayList<String>();
		List<String> skipTags = new ArrayList<String>();
		// Thread CPU time, used only for the debug log of how long the build took.
		long s = SystemClock.currentThreadTimeMillis();
		Logger.logDebug("tg", "start at:" + s);
		Random random = new Random();
		// One random offset rotates the start row, the order of first tags, partner types and
		// partner tags, so each call tries combinations in a different order.
		int rA = random.nextInt(100);
		String language = Locale.getDefault().toString();
		for (int i = 0, tagLevelsLen = tagLevels.length; i < tagLevelsLen; i++) {
			// With five rows and rA 7, j runs 2, 3, 4, 0, 1, so every row is visited once.
			int j = (rA + i) % tagLevels.length;
			String typeStr1 = tagLevels[j][0];
			// skipTags remembers types with no tags in this language so the database is not asked
			// for them again.
			if (skipTags.contains(typeStr1)) {
				continue;
			}
			List<Tag> tagsByType1 = DatabaseController.getTagsByType(context, typeStr1, language);
			if (tagsByType1 == null || tagsByType1.isEmpty()) {
				skipTags.add(typeStr1);
				continue;
			}
			for (int k = 0; k < tagsByType1.size(); k++) {
				Tag tag1 = tagsByType1.get((rA + k) % tagsByType1.size());
				// Terms of kept pairs are not taken again as a later first tag or as a partner,
				// though the current first tag goes on pairing across the remaining partner types.
				if (tag1 == null || usedTags.contains(tag1.term)) {
					continue;
				}
				for (int m = 0; m < tagLevels[j].length; m++) {
					int n = (m + rA) % tagLevels[j].length;
					// Index 0 is the first tag's own type, so it is never used as a partner type.
					if (n == 0) {
						continue;
					}
					String typeStr2 = tagLevels[j][n];
					if (skipTags.contains(typeStr2)) {
						continue;
					}
					List<Tag> tagsByType2 = DatabaseController.getTagsByType(context, typeStr2,
							language);
					if (tagsByType2 == null || tagsByType2.isEmpty()) {
						skipTags.add(typeStr2);
						continue;
					}
					for (int p = 0; p < tagsByType2.size(); p++) {
						Set<Tag> ts = new HashSet<Tag>();
						ts.add(tag1);
						Tag tag2 = tagsByType2.get((rA + p) % tagsByType2.size());
						if (tag2 == null || usedTags.contains(tag2.term)) {
							continue;
						}
						ts.add(tag2);
						int noteCount = DatabaseController.countNotesByTags(context,
								new ArrayList<Tag>(ts));
						// A pair matching no notes is dropped and the next partner tag of this
						// type is tried.
						if (noteCount <= 0) {
							continue; // try next
						} else {
							usedTags.add(tag1.term);
							usedTags.add(tag2.term);
							tagSets.add(ts);
							// This break leaves only the partner-tag loop, so the first tag still
							// moves on to the next partner type.
							break; // try next tag
						}
					}
				}
			}
			// Checked only after a whole row is done, so the number of pairs can run past 21
			// before the loop stops.
			if (tagSets.size() > 20) {
				break;
			} else {
				continue; // try other types
			}
		}

		// Each pair is counted again and its notes loaded; pairs without listed notes are skipped,
		// and the loop ends after 15 groups.
		for (Set<Tag> tagSet : tagSets) {
			TagGroup tagGroup = new TagGroup();
			List<Tag> tags = new ArrayList<Tag>(tagSet);
			tagGroup.tags = tags;
			tagGroup.noteCount = DatabaseController.countNotesByTags(context, tagGroup.tags);
			if (tagGroup.noteCount <= 0) {
				Logger.logDebug("tg", "No!");
				continue;
			}
			List<Note> notesByTags = DatabaseController.getNotesByTags(context, tagGroup.tags);
			if (notesByTags == null || notesByTags.size() <= 0) {
				continue;
			}
			// The count above includes notes in hidden decks, which the list leaves out.
			tagGroup.noteCount = notesByTags.size();
			// index picks both the cover note and which tag leads the name; an even index, say 4,
			// puts the list's first tag first.
			int index = random.nextInt(notesByTags.size());
			Note coverNote = notesByTags.get(index);

			setTakenTimes(tagGroup, notesByTags);
			tagGroup.coverPath = coverNote.imagePath;

			String tag1 = tagGroup.tags.get(index % 2).term;
			String tag2 = tagGroup.tags.get((index + 1) % 2).term;
			tagGroup.name = tag1 + " " + tag2;
			Logger.logDebug("tg", "name: " + tagGroup.name);
			Logger.logDebug("tg", "cover path: " + tagGroup.coverPath);
			rets.add(tagGroup);
			notesByTags.clear();
			if (rets.size() >= 15) {
				break;
			}
		}
		long e = SystemClock.currentThreadTimeMillis();
		Logger.logDebug("tg", "end at:" + e);
		Logger.logDebug("tg", "spend:" + (e - s));
		return rets;
	}

	/**
	 * Yields at most two items. The first is a holiday item or a this-day-in-history item, only
	 * when notes match today's date tags. The second is a nearby item. iconRes is -1 for a holiday
	 * without an icon.
	 */
	public static List<SearchCriteria> buildNearbyItems(Context context, double latitude,
			double longitude, Random random) {
		List<SearchCriteria> items = new ArrayList<SearchCriteria>();

		// check nearby
		Logger.logDebug("tg", "CHECK");
		int minDistance = 1000;
		int countOfNearbyNote = 0;
		if (!(latitude == 0 && longitude == 0)) {
			// A location of exactly 0,0 counts as none, so no nearby search runs; coordinates are
			// sent as degrees times 10000 truncated, so 45.46421 becomes 454642.
			countOfNearbyNote = NoteManager.countNotesNearLocation(
					DatabaseHelper.getInstance(context).getReadableDatabase(),
					"note_id", (long) (10000 * latitude), (long) (10000 * longitude));
		}
		Logger.logDebug("Explore", ">>> count of near by notes : " + countOfNearbyNote);

		Calendar calendar = Calendar.getInstance();
		// Hour and minute are zeroed but seconds and milliseconds are kept, so the time is today
		// at 00:00 plus the current seconds.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		List<Tag> tags = DatabaseController.getTagsByDate(context, calendar.getTimeInMillis());
		List<Note> notes = null;

		if (tags != null && !tags.isEmpty()) {
			notes = DatabaseController.getNotes(context, tags, "date_taken", Direction.DESC.toString(), DeckMarker.ALL);
		}

		// Today's holiday decides which kind of first item is built, though only when today's date
		// tags matched notes.
		String holiday = HolidayFinder.findHoliday(context, Long.valueOf(calendar.getTimeInMillis()));
		int noteSize = (notes == null || notes.isEmpty()) ? 0 : notes.size();
		Logger.logDebug("Explore", ">>> count of this day in history notes : " + noteSize);
		// check history
		if (noteSize > 0) {
			Logger.logDebug("tg", "get random note from this day in history " + noteSize);

			// get holiday
			if (!TextUtils.isEmpty(holiday)) {
				SearchCriteria criteria = null;
				Logger.logDebug("tg", "holiday >>>>>> " + holiday);
				// Only the first tag returned for the holiday name is used.
				ArrayList<Tag> tagsByNote = DatabaseController.getTagsByNote(context, holiday, 10);
				if (tagsByNote != null && tagsByNote.size() > 0) {
					List<Tag> tagList = new ArrayList<Tag>();
					tagList.add(tagsByNote.get(0)); // choose the first tag
					// Counted from the list, which leaves out notes in hidden decks.
					List<Note> holidayNotes = DatabaseController.getNotesByTags(context, tagList);
					int countOfHolidayNotes = holidayNotes == null ? 0 : holidayNotes.size();
					if (countOfHolidayNotes > 0) {
						criteria = new SearchCriteria();
						criteria.tags = tagList;
						Note holidayNote = holidayNotes.get(random.nextInt(countOfHolidayNotes));
						criteria.coverPath = holidayNote.imagePath;

						criteria.title = holiday;
						criteria.noteCount = countOfHolidayNotes;
						criteria.iconRes = holidayIcons.containsKey(holiday) ? holidayIcons.get(holiday) : -1;
					}
				}
				if (criteria != null) {
					items.add(criteria);
				}
			} else { // get previous years' notes of this day
				List<Note> thisDayNotes = new ArrayList<Note>();
				long currentMillis = calendar.getTimeInMillis();
				for (Note note : notes) {
					// Keeps only notes whose dateTaken falls before the time computed above.
					if (note.dateTaken < currentMillis) {
						thisDayNotes.add(note);
					}
				}
				if (thisDayNotes.size() > 0) {
					int countOfThisDay = thisDayNotes.size();
					SearchCriteria criteria = new SearchCriteria();
					// The card keeps all of today's date tags, while its count covers only notes
					// from before today.
					criteria.tags = tags;
					criteria.coverPath = thisDayNotes.get(random.nextInt(countOfThisDay)).imagePath;
					criteria.title = context.getString(R.string.this_day_in_history);
					criteria.noteCount = countOfThisDay;
					criteria.iconRes = R.drawable.ic_mark_icon;
					criteria.thisDayInHistory = true;
					items.add(criteria);
				}
			}

		}

		if (countOfNearbyNote > 0) {
			Logger.logDebug("tg", "get random note from nearby " + countOfNearbyNote);
			SearchCriteria criteria = new SearchCriteria();
			// The earlier count only decides whether to query; the card's noteCount is the size of
			// this list.
			ArrayList<Note> notesNearLocation = (ArrayList<Note>) NoteManager.getNotesNearLocation(
					DatabaseHelper.getInstance(context).getReadableDatabase(),
					"note_id", minDistance, (long) (10000 * latitude),
					(long) (10000 * longitude), null, null, 0, DeckMarker.ALL);
			if (notesNearLocation == null || notesNearLocation.isEmpty()) {
				criteria = null;
			} else {
				criteria.noteCount = notesNearLocation.size();
				// The cover is drawn with a fresh Random rather than the caller's.
				criteria.coverPath = notesNearLocation.get(
						new Random().nextInt(notesNearLocation.size())).imagePath;
				criteria.latitude = latitude;
				criteria.longitude = longitude;

				criteria.title = context.getString(R.string.around_me_hint);
				criteria.iconRes = R.drawable.ic_photos_around_me;
			}
			if (criteria != null) {
				items.add(criteria);
			}
		}

		return items;
	}

	/**
	 * Returns null, not an empty list, when no notes have an address; otherwise one group per
	 * address whose tag can be found.
	 */
	public static List<TagGroup> buildCityTagGroups(Context context, String language) {
		List<TagGroup> rets = new ArrayList<TagGroup>();
		Map<AddressInfo, List<Note>> infoListMap = DatabaseController.getNotesByAddress(context,
				language);
		if (infoListMap == null || infoListMap.size() <= 0) {
			rets = null;
		} else {
			for (AddressInfo info : infoListMap.keySet()) {
				Logger.logDebug("ExploreUtil", "### city : " + info.locality);
				// The tag is looked up by locality, then by first-level administrative area, each
				// first in the device language and then with a null language.
				Tag tag = DatabaseController.getTag(context, info.locality, "location",
						"locality", Locale.getDefault().toString());
				if (tag == null) {
					tag = DatabaseController.getTag(context, info.administrativeAreaLevel1, "location",
							"administrative_area_level_1", Locale.getDefault().toString());
				}
				if (tag == null) {
					tag = DatabaseController
							.getTag(context, info.locality, "location", "locality", null);
				}
				if (tag == null) {
					tag = DatabaseController.getTag(context, info.administrativeAreaLevel1, "location",
							"administrative_area_level_1", null);
				}
				if (tag != null) {
					TagGroup tagGroup = new TagGroup();
					List<Tag> tags = new ArrayList<Tag>(1);
					tags.add(tag);
					tagGroup.tags = tags;
					// The group's count is the size of the address's note list, which is cleared
					// once the group is built.
					tagGroup.noteCount = infoListMap.get(info).size();
					if (tagGroup.noteCount <= 0) {
						Logger.logDebug("ExploreUtil", "No!");
						continue;
					}
					List<Note> notes = infoListMap.get(info);
					Note coverNote = notes.get(new Random().nextInt(notes.size()));
					setTakenTimes(tagGroup, notes);
					tagGroup.coverPath = coverNote.imagePath;
					tagGroup.name = TextUtils.isEmpty(info.locality) ? info.administrativeAreaLevel1 : info.locality;
					Logger.logDebug("ExploreUtil", "name: " + tagGroup.name);
					Logger.logDebug("ExploreUtil", "cover path: " + tagGroup.coverPath);
					rets.add(tagGroup);
					notes.clear();
				} else {
					continue;
				}
			}
		}
		return rets;
	}

	// The notes come newest first or unsorted, so the first and last taken times are their oldest and newest.
	private static void setTakenTimes(TagGroup tagGroup, List<Note> notes) {
		// The first time starts at Long.MAX_VALUE so any note lowers it; the last time is not
		// reset and starts from what the group already holds, and an empty list leaves the first
		// time at Long.MAX_VALUE.
		tagGroup.firstNoteTakenTime = Long.MAX_VALUE;
		for (Note note : notes) {
			tagGroup.firstNoteTakenTime = Math.min(tagGroup.firstNoteTakenTime, note.dateTaken);
			tagGroup.lastNoteTakenTime = Math.max(tagGroup.lastNoteTakenTime, note.dateTaken);
		}
	}
}
