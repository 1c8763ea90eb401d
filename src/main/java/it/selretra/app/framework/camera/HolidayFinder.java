package it.selretra.app.framework.camera;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;
import android.text.TextUtils;

import it.selretra.app.bean.Deck;
import it.selretra.app.bean.MomentDraft;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.Venue;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.TagManager;
import it.selretra.app.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Makes the tags of a note: from its date taken, the holidays of that day (assets
 * holidays/Universal.tsv with MM-dd dates, holidays/CC.tsv with yyyy-MM-dd dates per country
 * code), its place, its EXIF data, its faces, its calendar events, and what the user gave it
 * (decks, album, words of the note). Each tag is a subtype and a term; TagSaveService stores them
 * under the tag type.
 */
public final class HolidayFinder {
    private static final String TAG = "HolidayFinder";
    private static final String UNIVERSAL = "Universal";
    private static final String[] LOCATION_PARTS = {"country", "locality", "sublocality",
            "administrative_area_level_1", "administrative_area_level_2", "neighborhood", "route", "premise",
            "airport", "natural_feature", "establishment", "postal_code", "point_of_interest", "park"};
    private static final String[] SEASONS = {"Winter", "Winter", "Spring", "Spring", "Spring", "Summer",
            "Summer", "Summer", "Fall", "Fall", "Fall", "Winter"};

    /**
     * Replaces the note's holiday tags by those of the country of its new place.
     */
    public static void findHolidays(SQLiteDatabase db, Note note, Venue venue) {
        Context context = DatabaseHelper.getContext();
        if (context == null || note == null || venue == null || note.dateTaken == 0) {
            return;
        }
        String country = null;
        if (!TextUtils.isEmpty(venue.address)) {
            String[] parts = venue.address.split(",");
            country = parts[parts.length - 1].trim();
        }
        TagManager.removeTagsFromNote(db, note.noteId, "holiday");
        for (Tag tag : createHolidayTags(context, note.dateTaken, country)) {
            TagManager.addTagToNote(db, note, tag.term, "holiday", tag.subtype, null);
        }
        TagManager.updateTagGeneratedTime(db, note.noteId, "holiday", Locale.US.toString());
    }

    /**
     * The name of a holiday on that day (universal ones first, then the device's country), or "".
     */
    public static String findHoliday(Context context, long time) {
        List<String> names = findHolidayNames(context, time, Locale.getDefault().getCountry());
        return names.isEmpty() ? "" : names.get(0);
    }

    /**
     * holiday tags of that day: the universal holidays and those of the country, given by ISO
     * code ("GB", "GBR") or English or local name ("United Kingdom"); null means the device's.
     */
    public static Set<Tag> createHolidayTags(Context context, long time, String country) {
        Set<Tag> tags = new HashSet<Tag>();
        for (String name : findHolidayNames(context, time, country == null ? Locale.getDefault().getCountry() : country)) {
            tags.add(Tag.create("holiday", name));
        }
        return tags;
    }

    /**
     * year ("2015"), month ("March"), day_of_month ("2nd"), day_of_week ("Monday"), week_of_year,
     * hour_of_day ("14:00"), weekend or weekday, and season, in English.
     */
    public static Set<Tag> createDateTakenTags(long time) {
        Set<Tag> tags = new HashSet<Tag>();
        if (time <= 0) {
            return tags;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        tags.add(Tag.create("year", String.valueOf(calendar.get(Calendar.YEAR))));
        tags.add(Tag.create("month", format("MMMM", time)));
        tags.add(Tag.create("day_of_month", ordinal(calendar.get(Calendar.DAY_OF_MONTH))));
        tags.add(Tag.create("day_of_week", format("EEEE", time)));
        tags.add(Tag.create("week_of_year", String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR))));
        tags.add(Tag.create("hour_of_day", format("HH:00", time)));
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
            tags.add(Tag.create("weekend", "Weekend"));
        } else {
            tags.add(Tag.create("weekday", "Weekday"));
        }
        tags.add(Tag.create("season", SEASONS[calendar.get(Calendar.MONTH)]));
        return tags;
    }

    /**
     * The stored address parts of a coordinate (degrees x 10^4) in one language, each a tag of
     * that language whose subtype is the part's name.
     */
    public static Set<Tag> createLocationTags(SQLiteDatabase db, long latitude, long longitude, String language) {
        Set<Tag> tags = new HashSet<Tag>();
        Cursor cursor = null;
        try {
            cursor = db.query("address", LOCATION_PARTS, "latitude = ? AND longitude = ? AND language = ?",
                    new String[] {String.valueOf(latitude), String.valueOf(longitude), language}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < LOCATION_PARTS.length; i++) {
                    if (!TextUtils.isEmpty(cursor.getString(i))) {
                        tags.add(Tag.create(LOCATION_PARTS[i], cursor.getString(i), "location", language));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tags;
    }

    /**
     * camera "Selfie" when the photo was taken with this device's front camera, plus make and model.
     */
    public static Set<Tag> createExifTags(Context context, Note note, MomentDraft exif) {
        Set<Tag> tags = new HashSet<Tag>();
        if (!TextUtils.isEmpty(exif.make)) {
            tags.add(Tag.create("make", exif.make));
        }
        if (!TextUtils.isEmpty(exif.model)) {
            tags.add(Tag.create("model", exif.model));
        }
        try {
            if (CameraSpec.getInstance(context).guessCameraFacing(exif) == CameraSpec.FRONT) {
                tags.add(Tag.create("camera", "Selfie"));
            }
        } catch (NumberFormatException e) {
            Logger.logWarn(TAG, "createExifTags: " + e);
        }
        return tags;
    }

    /**
     * faces "Face" when the photo shows at least one face.
     */
    public static Set<Tag> createFaceTags(String path) {
        Set<Tag> tags = new HashSet<Tag>();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 4;
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path, options);
        if (bitmap != null && bitmap.getWidth() > 1) {
            // FaceDetector needs an even width.
            Bitmap even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() & ~1, bitmap.getHeight());
            int found = new FaceDetector(even.getWidth(), even.getHeight(), 5)
                    .findFaces(even, new FaceDetector.Face[5]);
            if (found > 0) {
                tags.add(Tag.create("faces", "Face"));
            }
        }
        return tags;
    }

    /**
     * calendar_events_id: the ids of the calendar events the note is linked to.
     */
    public static Set<Tag> createCalendarEventTags(Context context, Note note) {
        Set<Tag> tags = new HashSet<Tag>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query("note_events",
                    new String[] {"events_id"}, "note_id = ?", new String[] {note.noteId}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                tags.add(Tag.create("calendar_events_id", cursor.getString(0)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tags;
    }

    /**
     * deck (names of the note's decks), bucket (its album) and text (the words of its note).
     */
    public static Set<Tag> createUserInputTags(Context context, Note note) {
        Set<Tag> tags = createUserInputTagsForSubtype(context, note, "deck");
        tags.addAll(createUserInputTagsForSubtype(context, note, "bucket"));
        tags.addAll(createUserInputTagsForSubtype(context, note, "text"));
        return tags;
    }

    public static Set<Tag> createUserInputTagsForSubtype(Context context, Note note, String subtype) {
        Set<Tag> tags = new HashSet<Tag>();
        if ("deck".equals(subtype)) {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            List<String> deckIds = DeckDao.getDeckIdsForNote(db, note.noteId);
            if (deckIds != null) {
                for (String deckId : deckIds) {
                    Deck deck = DeckDao.getDeck(db, deckId);
                    if (deck != null && !TextUtils.isEmpty(deck.deckName)) {
                        tags.add(Tag.create(subtype, deck.deckName));
                    }
                }
            }
        } else if ("bucket".equals(subtype)) {
            if (!TextUtils.isEmpty(note.bucketName)) {
                tags.add(Tag.create(subtype, note.bucketName));
            }
        } else if ("text".equals(subtype) && !TextUtils.isEmpty(note.text)) {
            for (String word : note.text.split("[^\\p{L}\\p{N}']+")) {
                if (!TextUtils.isEmpty(word)) {
                    tags.add(Tag.create(subtype, word));
                }
            }
        }
        return tags;
    }

    private static List<String> findHolidayNames(Context context, long time, String country) {
        List<String> names = new ArrayList<String>();
        if (time <= 0) {
            return names;
        }
        String day = format("MM-dd", time);
        for (String[] holiday : readHolidays(context, UNIVERSAL)) {
            if (day.equals(holiday[0])) {
                names.add(holiday[1]);
            }
        }
        String code = countryCode(country);
        if (code != null) {
            String date = format("yyyy-MM-dd", time);
            for (String[] holiday : readHolidays(context, code)) {
                if (date.equals(holiday[0]) && !names.contains(holiday[1])) {
                    names.add(holiday[1]);
                }
            }
        }
        return names;
    }

    /**
     * The ISO code of a country given by code or by name, or null.
     */
    private static String countryCode(String country) {
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        for (String code : Locale.getISOCountries()) {
            Locale locale = new Locale("", code);
            if (code.equalsIgnoreCase(country) || locale.getISO3Country().equalsIgnoreCase(country)
                    || locale.getDisplayCountry(Locale.US).equalsIgnoreCase(country)
                    || locale.getDisplayCountry().equalsIgnoreCase(country)) {
                return code;
            }
        }
        return null;
    }

    /**
     * The (date, name) lines of holidays/NAME.tsv; none when there is no such file.
     */
    private static List<String[]> readHolidays(Context context, String name) {
        List<String[]> holidays = new ArrayList<String[]>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("holidays/" + name + ".tsv"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                if (fields.length >= 2) {
                    holidays.add(new String[] {fields[0].trim(), fields[1].trim()});
                }
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "no holidays for " + name);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return holidays;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(time);
    }

    /**
     * 1 gives "1st", 2 "2nd", 3 "3rd", 11 to 13 "th" (as DatabaseController.getTagsByDate reads them).
     */
    private static String ordinal(int day) {
        if (day == 1 || day == 21 || day == 31) {
            return day + "st";
        } else if (day == 2 || day == 22) {
            return day + "nd";
        } else if (day == 3 || day == 23) {
            return day + "rd";
        }
        return day + "th";
    }
}
