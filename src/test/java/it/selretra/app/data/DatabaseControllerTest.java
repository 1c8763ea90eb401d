/*
 * Exercises DatabaseController together with the DAO and manager classes against the app's SQLite
 * database under Robolectric. Before each test, install gives the content resolver that the
 * calendar stub uses, and the database helper singleton gives a writable database. The time, deck,
 * tagged, list and ids helpers build and compare rows. Each test creates its own notes, decks,
 * tags, moments and events, then checks what the controller reads back: null for empty results,
 * counts kept by schema triggers, and soft-deleted rows.
 */
package it.selretra.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import it.selretra.app.bean.AddressInfo;
import it.selretra.app.bean.Bucket;
import it.selretra.app.bean.CalendarEvent;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Moment;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.Venue;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.AddressManager;
import it.selretra.app.db.BucketDao;
import it.selretra.app.db.DeckDao;
import it.selretra.app.db.MomentManager;
import it.selretra.app.db.NoteManager;
import it.selretra.app.db.ShareEventDao;
import it.selretra.app.db.TagManager;
import it.selretra.app.model.interfaces.DeckMarker;
import it.selretra.app.service.SvcTestSupport;
import it.selretra.app.service.TagSaveService;
import it.selretra.app.stubs.CalendarStubProvider;

/** The data calls, one test a group, on rows each test makes. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseControllerTest {

    /**
     * App context that every DatabaseController call takes.
     */
    private Context ctx;
    /**
     * Writable database that the DAO and manager calls use directly.
     */
    private SQLiteDatabase db;
    /**
     * Resolver returned by install. The calendar test adds stub calendars and events through it.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = SvcTestSupport.install();
        ctx = SvcTestSupport.app();
        db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
    }

    /**
     * Local time at noon on the given date. Month is 1-based here and shifted to Calendar's
     * 0-based field, so time(2015, 3, 2) is 2 March 2015 at 12:00.
     */
    private static long time(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Inserts a green deck through DeckDao. The returned deck is the one whose deckId later calls
     * use.
     */
    private Deck deck(String name) {
        Deck deck = new Deck();
        deck.deckName = name;
        deck.color = "GREEN";
        return DeckDao.insertDeck(db, deck);
    }

    /**
     * Tags the note in en_US and returns the same note, so calls can nest as in
     * tagged(tagged(note, ...), ...).
     */
    private Note tagged(Note note, String term, String type, String subtype) {
        TagManager.addTagToNote(db, note, term, type, subtype, "en_US");
        return note;
    }

    /**
     * Builds a mutable ArrayList of the items, the list type the controller calls take. It also
     * compares equal to any List holding the same items in the same order.
     */
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * Note ids in result order, so assertions check both membership and order.
     */
    private static List<String> ids(List<Note> notes) {
        List<String> ids = new ArrayList<String>();
        for (Note note : notes) ids.add(note.noteId);
        return ids;
    }

    @Test
    public void decks() throws Exception {
        // deck() makes decks through DeckDao as CreateDeckDialog does (a deck with a note)
        Note a = SvcTestSupport.addNote("a.jpg", time(2015, 3, 2), 0, 0);
        Note b = SvcTestSupport.addNote("b.jpg", time(2015, 3, 3), 0, 0);
        Deck trips = deck("Trips");
        // Both notes join Trips. Note a then reports one deck id and a deckCount of 1.
        DatabaseController.addNotesToDecks(ctx, list(a, b), list(trips));
        assertEquals(list(trips.deckId), DatabaseController.getDeckIds(ctx, a.noteId));
        assertEquals(1, DatabaseController.getNote(ctx, a.noteId).deckCount);

        trips.deckName = "Holidays";
        trips.color = "RED";
        DatabaseController.updateDeck(ctx, trips);
        assertEquals("Holidays", DatabaseController.getDeck(ctx, trips.deckId).deckName);
        assertEquals("RED", DatabaseController.getDecks(ctx).get(0).color);

        // showDeck is the one that hides
        DatabaseController.showDeck(ctx, DatabaseController.getDeck(ctx, trips.deckId));
        assertEquals(1, DatabaseController.getDeck(ctx, trips.deckId).hideStatus);
        assertEquals(1, DatabaseController.getNote(ctx, a.noteId).hideDecksCount);
        DatabaseController.hideDeck(ctx, DatabaseController.getDeck(ctx, trips.deckId));
        assertEquals(0, DatabaseController.getNote(ctx, a.noteId).hideDecksCount);

        DatabaseController.removeNotesFromDeck(ctx, list(DatabaseController.getNote(ctx, a.noteId)), trips);
        // Once a note belongs to no deck, getDeckIds returns null rather than an empty list.
        assertNull(DatabaseController.getDeckIds(ctx, a.noteId));

        // deleting a hidden deck gives its members their hidden count back
        DatabaseController.showDeck(ctx, DatabaseController.getDeck(ctx, trips.deckId));
        DatabaseController.deleteDeck(ctx, DatabaseController.getDeck(ctx, trips.deckId));
        // With no decks left, getDecks returns null. Note b, still a member when the hidden deck
        // was deleted, ends with a hidden-deck count of 0 and no deck ids.
        assertNull(DatabaseController.getDecks(ctx));
        assertEquals(0, DatabaseController.getNote(ctx, b.noteId).hideDecksCount);
        assertNull(DatabaseController.getDeckIds(ctx, b.noteId));
    }

    @Test
    public void notes() throws Exception {
        Note a = SvcTestSupport.addNote("a.jpg", time(2015, 3, 2), 0, 0);
        Note b = SvcTestSupport.addNote("b.jpg", time(2015, 3, 3), 0, 0);
        assertTrue(DatabaseController.getNote(ctx, a.noteId).imagePath.endsWith("a.jpg"));
        assertEquals(b.noteId, NoteManager.getNoteByMediaId(db, b.mediaId).noteId);
        assertEquals(b.noteId, NoteManager.getLatestNote(db).noteId);
        // The first argument 1 returns every note, so date_taken ascending gives a then b.
        assertEquals(list(a.noteId, b.noteId), ids(DatabaseController.getNotesInOrder(ctx, 1, "date_taken", "ASC")));
        // Paging from b's media id in descending media_id order with a page size of 1 returns just
        // a.
        assertEquals(list(a.noteId), ids(NoteManager.getPaginatedNotes(db, "media_id", String.valueOf(b.mediaId),
                "media_id", "DESC", 1, null, null)));

        Deck trips = deck("Trips");
        DatabaseController.addNotesToDecks(ctx, list(a), list(trips));
        // Filtering by deck_note.deck_id equal to Trips returns a, the only member.
        assertEquals(list(a.noteId), ids(NoteManager.getNotesByDeckAndFilter(db, "media_id", null, "date_taken",
                "DESC", "deck_note.deck_id", "=", trips)));
        // unfiled only
        assertEquals(list(b.noteId), ids(DatabaseController.getNotesInOrder(ctx, 0, "date_taken", "DESC")));

        a = DatabaseController.getNote(ctx, a.noteId);
        a.text = "at the lake";
        DatabaseController.saveNote(ctx, a, null);
        // The palette string is stored as given, two comma-separated integers.
        NoteManager.updateNotePaletteColor(db, a.noteId, "-1,-16777216");
        assertEquals("at the lake", DatabaseController.getNote(ctx, a.noteId).text);
        assertEquals("-1,-16777216", DatabaseController.getNote(ctx, a.noteId).paletteColor);

        DatabaseController.deleteNote(ctx, b.noteId);
        assertNull(DatabaseController.getNote(ctx, b.noteId));
        // getNote hides the deleted note, but its row stays with ts_deleted set.
        assertEquals(1, SvcTestSupport.count("SELECT count(1) FROM note WHERE ts_deleted IS NOT NULL"));
        // a batch that also holds the photo deleted above still deletes the others
        DatabaseController.deleteNotes(ctx, new String[] {b.noteId, a.noteId});
        assertNull(DatabaseController.getNote(ctx, a.noteId));
    }

    @Test
    public void tags() throws Exception {
        long march2 = time(2015, 3, 2);
        Note a = tagged(SvcTestSupport.addNote("a.jpg", march2, 0, 0), "Milano", "location", "locality");
        // Tagging a with the same term again leaves the count at 2 (notes a and b), so a repeat on
        // one note is not counted twice.
        tagged(a, "Milano", "location", "locality");
        tagged(tagged(a, "March", "date_taken", "month"), "2nd", "date_taken", "day_of_month");
        Note b = tagged(SvcTestSupport.addNote("b.jpg", time(2016, 5, 9), 0, 0), "Milano", "location", "locality");
        tagged(b, "Lake", "user_input", "text");
        // an en_US tag is found again, not made twice
        assertEquals(1, SvcTestSupport.count("SELECT count(1) FROM tag WHERE term = 'Milano'"));
        Tag milano = DatabaseController.getTag(ctx, "Milano", "location", "locality", "en_US");
        Tag march = DatabaseController.getTag(ctx, "March", "date_taken", "month", null);
        Tag lake = DatabaseController.getTag(ctx, "Lake", "user_input", "text", null);
        // the stored count the schema's triggers keep
        assertEquals(2, milano.occurrences);

        // A prefix such as "Mil" finds Milano with its two occurrences.
        assertEquals(2, DatabaseController.getTagsByNote(ctx, "Mil", 0).get(0).occurrences);
        // Each of the three prefixes finds one tag: Milano, March and Lake.
        assertEquals(3, DatabaseController.getTagsByNames(ctx, Arrays.asList("Mil", "Ma", "La")).size());
        assertEquals("Milano", DatabaseController.getTagsByField(ctx, "location", "locality", null).get(0).term);
        assertEquals("Milano", DatabaseController.getTagsByType(ctx, "locality", "en_US").get(0).term);
        // Two tags match 2 March 2015, the same number as the two date_taken tags put on a.
        assertEquals(2, DatabaseController.getTagsByDate(ctx, march2).size());
        // autocomplete among the notes of a tag already chosen
        assertEquals("March", TagManager.findTagsByPartialMatch(db, "Ma", 0, list(milano)).get(0).term);

        // all words / any word
        assertEquals(list(a.noteId), ids(DatabaseController.getNotesMatchingAll(ctx, list(list(milano), list(march)))));
        // Tags within one group are joined with OR. March OR Lake matches a (March) and b (Lake),
        // giving 2.
        assertEquals(2, DatabaseController.getNotesMatchingAll(ctx, list(list(march, lake))).size());
        // Filing b into a deck splits the Milano notes for the two deck markers below.
        DatabaseController.addNotesToDecks(ctx, list(b), list(deck("Trips")));
        // NO_DECK keeps only the unfiled Milano note, a.
        assertEquals(list(a.noteId), ids(DatabaseController.getSortedNotesMatchingAll(ctx, list(list(milano)),
                "date_taken", "DESC", DeckMarker.NO_DECK)));
        // WITH_DECK keeps only the filed Milano note, b.
        assertEquals(list(b.noteId), ids(DatabaseController.getNotes(ctx, list(milano), "date_taken", "DESC",
                DeckMarker.WITH_DECK)));
        assertEquals(2, DatabaseController.countNotesByTags(ctx, list(milano)));
    }

    @Test
    public void places() throws Exception {
        Note a = SvcTestSupport.addNote("a.jpg", time(2023, 1, 16), 0, 0);
        Venue venue = new Venue();
        venue.name = "Bryant Park";
        venue.address = "Bryant Park, New York, NY 10018, USA";
        venue.latitude = 40.75362;
        venue.longitude = -73.98377;
        DatabaseController.saveVenue(ctx, a, venue);

        Note stored = DatabaseController.getNote(ctx, a.noteId);
        // Coordinates are stored as degrees times 10,000 and rounded. 40.75362 becomes 407536 and
        // -73.98377 (-739837.7) becomes -739838.
        assertEquals(407536, stored.latitude);
        assertEquals(-739838, stored.longitude);
        assertEquals(venue.address, stored.address);
        assertEquals("Bryant Park", DatabaseController.getVenue(ctx, a.noteId).name);
        // The note's date, 16 January 2023, gets that day's holiday tag when the venue is saved.
        assertEquals(list("Martin Luther King Jr. Day"), SvcTestSupport.tagTerms(a.noteId, "holiday"));
        List<android.content.Intent> tagging = SvcTestSupport.started(TagSaveService.class);
        // Saving a venue starts TagSaveService with the location tag type.
        assertEquals("location", tagging.get(tagging.size() - 1).getStringExtra(TagSaveService.INTENT_EXTRA_TAG_TYPE_KEY));

        ContentValues location = new ContentValues();
        location.put("note_id", a.noteId);
        location.put("language", "en_US");
        location.put("country", "United States");
        location.put("administrative_area_level_1", "New York");
        location.put("locality", "New York");
        AddressManager.insertNoteLocation(db, location);
        // Results are grouped by city within the given country. Here that is one New York key
        // holding note a.
        Map<AddressInfo, List<Note>> byCity = DatabaseController.getNotesByAddress(ctx, "United States");
        AddressInfo city = byCity.keySet().iterator().next();
        assertEquals("New York", city.locality);
        assertEquals(list(a.noteId), ids(byCity.get(city)));
        assertEquals(1, DatabaseController.countAddresses(ctx, "en_US"));
    }

    @Test
    public void moments() throws Exception {
        Moment moment = new Moment();
        moment.title = "March 02, 2015";
        moment.startTime = time(2015, 3, 2);
        // The moment lasts one hour from noon.
        moment.endTime = moment.startTime + 3600000;
        long id = DatabaseController.saveMoment(ctx, moment).id;
        assertEquals(1, DatabaseController.getMoments(ctx).size());
        // Only moments not yet viewed are counted, so marking this one viewed drops the count to
        // 0.
        assertEquals(1, DatabaseController.countMoments(ctx));

        MomentManager.markViewed(db, id);
        assertEquals(0, DatabaseController.countMoments(ctx));
        assertEquals(1, DatabaseController.getMoment(ctx, id).viewStatus);
        MomentManager.markDismissed(db, id);
        // A dismissed moment leaves getMoments with nothing, so it returns null. Clearing the flag
        // brings the moment back.
        assertNull(DatabaseController.getMoments(ctx));
        MomentManager.clearFlag(db, "dismissed", id);
        assertEquals(1, DatabaseController.getMoments(ctx).size());

        // save as deck (SuggestionFragment): the moment's notes join the deck whole, even a hidden one
        Note a = SvcTestSupport.addNote("a.jpg", moment.startTime + 60000, 45.46, 9.19);
        Deck trips = deck("Trips");
        // showDeck hides Trips, so the note joins a hidden deck.
        DatabaseController.showDeck(ctx, trips);
        // Notes in the Camera bucket within the moment's start and end times are what the deck
        // receives.
        DatabaseController.addNotesToDecks(ctx, new ArrayList<Note>(DatabaseController.getNotesInRange(ctx,
                Collections.singleton("Camera"), moment.startTime, moment.endTime)), list(trips));
        Note saved = DatabaseController.getNote(ctx, a.noteId);
        assertEquals(a.mediaId, saved.mediaId);
        assertEquals(454600, saved.latitude);
        // Joining the hidden Trips deck gives the note a hidden-deck count of 1.
        assertEquals(1, saved.hideDecksCount);
        assertEquals("Trips", MomentManager.saveMoment(db, id, "Trips").title);
        // Saving the moment as a deck sets its hideStatus to 1, and unsaving returns 0.
        assertEquals(1, DatabaseController.getMoment(ctx, id).hideStatus);
        assertEquals(0, MomentManager.unsaveMoment(db, DatabaseController.getMoment(ctx, id)).hideStatus);
        MomentManager.updateMoment(db, DatabaseController.getMoment(ctx, id));
        assertNull(DatabaseController.getMoments(ctx));
    }

    @Test
    public void calendar() throws Exception {
        Note a = SvcTestSupport.addNote("a.jpg", time(2015, 3, 2), 0, 0);
        // The events run from an hour before the note to an hour after it, so both cover its
        // date_taken.
        long start = time(2015, 3, 2) - 3600000;
        long mine = CalendarStubProvider.addCalendar(resolver, "me@example.org");
        long holidays = CalendarStubProvider.addCalendar(resolver, "en.usa#holiday@group.v.calendar.google.com");
        long party = CalendarStubProvider.addEvent(resolver, mine, "Party", start, start + 7200000);
        // This event sits in the holiday calendar, and getEvents leaves it out. Only Party is
        // returned.
        CalendarStubProvider.addEvent(resolver, holidays, "Some holiday", start, start + 7200000);

        List<CalendarEvent> events = DatabaseController.getEvents(ctx, a.dateTaken);
        assertEquals(1, events.size());
        assertEquals(party, events.get(0).id);
        assertEquals(start, events.get(0).startTime);
        DatabaseController.saveEvent(ctx, a.noteId, events.get(0));
        // Saving the same event twice keeps one calendar_events row and one link to the note.
        DatabaseController.saveEvent(ctx, a.noteId, events.get(0));
        assertEquals(1, SvcTestSupport.count("SELECT count(1) FROM calendar_events"));
        assertEquals(1, SvcTestSupport.count("SELECT count(1) FROM note_events WHERE note_id = ?", a.noteId));
        assertEquals("Party", DatabaseController.getEvent(ctx, party).title);
    }

    @Test
    public void statistics() throws Exception {
        // 1 March 2015 was a Sunday and 2 March a Monday, so the weekend query counts 1.
        Note a = SvcTestSupport.addNote("a.jpg", time(2015, 3, 1), 0, 0);
        Note b = SvcTestSupport.addNote("b.jpg", time(2015, 3, 2), 0, 0);
        a.text = "first";
        DatabaseController.saveNote(ctx, a, null);
        Map<String, String> statistics = DatabaseController.getStatistics(ctx);
        assertEquals("2", statistics.get("Photos"));
        // Only a has text, so Notes is 1 while Photos is 2.
        assertEquals("1", statistics.get("Notes"));
        assertEquals(1, DatabaseController.countByQuery(ctx,
                "select count(note_id) from formated_date_time where _day_of_week in ('Sun', 'Sat')"));

        List<Bucket> albums = BucketDao.getBuckets(db);
        assertEquals(1, albums.size());
        assertEquals(2, albums.get(0).count);
        // The single album counts both photos and uses b, the later photo, as its cover.
        assertEquals(b.imagePath, albums.get(0).coverUrl);

        ContentValues share = new ContentValues();
        share.put("app_name", "mail");
        share.put("share_count", 3);
        db.insert("share_event", null, share);
        assertEquals(3, (int) ShareEventDao.getShareEvent(db, "mail").getAsInteger("share_count"));
    }

    @Test
    public void statisticsCountTagsDecksAndFavourites() throws Exception {
        // the keys PhotoLyticsActivity and the usage report read
        Note a = SvcTestSupport.addNote("a.jpg", time(2015, 7, 1), 0, 0);
        Note b = SvcTestSupport.addNote("b.jpg", time(2015, 7, 2), 0, 0);
        Note c = SvcTestSupport.addNote("c.jpg", time(2014, 12, 24), 0, 0);
        // The 2026 photo has no tags, so it raises Photos to 4 and nothing else.
        SvcTestSupport.addNote("d.jpg", time(2026, 1, 5), 0, 0);
        for (Note note : list(a, b)) {
            tagged(tagged(note, "2015", "date_taken", "year"), "Summer", "date_taken", "season");
            tagged(tagged(note, "Rome", "location", "locality"), "Italy", "location", "country");
        }
        tagged(tagged(c, "2014", "date_taken", "year"), "Winter", "date_taken", "season");
        tagged(tagged(c, "Paris", "location", "locality"), "France", "location", "country");
        tagged(c, "Selfie", "exif", "camera");
        // Notes a and c each join two decks, yet Notes in Decks is 2, so notes are counted rather
        // than memberships.
        DatabaseController.addNotesToDecks(ctx, list(a, c), list(deck("Trips"), deck("Family")));

        Map<String, String> statistics = DatabaseController.getStatistics(ctx);
        assertEquals("4", statistics.get("Photos"));
        assertEquals("2", statistics.get("Notes in Decks"));
        assertEquals("2", statistics.get("Photos in 2015"));
        assertEquals("1", statistics.get("Photos in 2014"));
        assertEquals("2", statistics.get("Cities"));
        assertEquals("2", statistics.get("Countries"));
        assertEquals("1", statistics.get("Selfies"));
        // Rome tags two notes and Paris one, so the favourites come from a and b: Rome, Italy and
        // Summer.
        assertEquals("Rome", statistics.get("Favorite City"));
        assertEquals("Italy", statistics.get("Favorite Country"));
        assertEquals("Summer", statistics.get("Favorite Season"));
    }

    @Test
    public void duplicateDeckNameIsFound() {
        deck("Trips");
        // the deck dialogs refuse a name that getDeckByName finds
        assertNotNull(DatabaseController.getDeckByName(ctx, "Trips"));
        assertNull(DatabaseController.getDeckByName(ctx, "Family"));
    }

    @Test
    public void emptySearchWordFindsNothing() throws Exception {
        Note a = tagged(SvcTestSupport.addNote("a.jpg", time(2015, 3, 2), 0, 0), "Milano", "location", "locality");
        Tag milano = DatabaseController.getTag(ctx, "Milano", "location", "locality", "en_US");
        // An empty tag list returns null, not an empty list.
        assertNull(DatabaseController.getNotesByTags(ctx, new ArrayList<Tag>()));
        // A single empty group makes the whole all-words search return null, even though the other
        // group would match a.
        assertNull(DatabaseController.getNotesMatchingAll(ctx, list(list(milano), new ArrayList<Tag>())));
    }

    @Test
    public void unknownNoteIdGivesNull() {
        assertNull(DatabaseController.getNote(ctx, "no-such-note"));
        assertNull(NoteManager.getNoteByMediaId(db, 999L));
    }
}
