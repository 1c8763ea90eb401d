/*
 * Reads and writes notes in an SQLite database through static methods, and joins each note to its
 * address row and its deck links. Most reads go through createNoteQueryBuilder and then queryNotes
 * or queryFirstNote. The builder groups rows by note id, sets each note's deckCount from a count
 * of its deck_note links, and keeps only rows whose ts_deleted is null, so a deleted note stays in
 * the table but is hidden from those reads. hide_decks_count counts a note's links to decks whose
 * hideStatus is 1: assignNoteToDeck raises it, removeNoteFromDeck lowers it, and many queries keep
 * only notes where it is zero. Writes run in transactions, and the calls that nest inside another
 * method's transaction join that outer transaction.
 */
package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.bean.Tag;
import it.selretra.app.bean.SelretraMedia;
import it.selretra.app.model.AddressProjection;
import it.selretra.app.model.Direction;
import it.selretra.app.model.NoteModel;
import it.selretra.app.model.interfaces.DeckMarker;
import it.selretra.app.util.Logger;
import it.selretra.app.util.SqlJoinBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NoteManager {
    private static final String TAG = "NoteManager";

    /**
     * The column is qualified as note.note_id because deck_note, which createNoteQueryBuilder
     * joins in, also has a note_id column. Returns null when no row matches or when the note has
     * ts_deleted set.
     */
    public static Note getNoteById(SQLiteDatabase db, String noteId) {
        final String where = String.format("%s.%s = ?", "note", "note_id");
        final String[] args = {noteId};
        return queryFirstNote(db, where, args, null);
    }

    /**
     * Returns the first grouped row for the media id, or null when no row matches, the note is
     * deleted or the query throws.
     */
    public static Note getNoteByMediaId(SQLiteDatabase db, Long mediaId) {
        final String where = String.format("%s = ?", "media_id");
        final String[] args = {String.valueOf(mediaId)};
        return queryFirstNote(db, where, args, null);
    }

    /**
     * noteIds is pasted into the IN list as SQL text and is not bound. The caller must pass values
     * that are already quoted and separated by commas, such as 'a','b'. Returns null when nothing
     * matches.
     */
    public static List<Note> getNotesByIds(SQLiteDatabase db, String noteIds) {
        List<Note> notes = null;
        final String where = String.format("%s.%s in (%s)", "note", "note_id", noteIds);
        notes = queryNotes(db, null, where, null, "note.note_id", null, 0);
        return notes;
    }

    /**
     * The lower bound is excluded and the upper bound is included: lower 100 and upper 200 match
     * media ids 101 to 200. The query reads the note table directly, so deleted notes are included
     * too. It returns an empty list, never null, when no row matches or the query fails.
     */
    public static ArrayList<String> getNoteIdsByMediaIdRange(SQLiteDatabase db, long lowerMediaId, long upperMediaId){
        ArrayList<String> noteIds = new ArrayList<>();

        String whereClause = String.format("%s.%s > ? AND %s.%s <= ?", "note", "media_id",
                "note", "media_id");
        String [] whereArgs = {String.valueOf(lowerMediaId), String.valueOf(upperMediaId)};
        Cursor cursor = null;
        try{
            cursor = db.query("note", new String[] {"note_id"}, whereClause, whereArgs, null, null, null);
            while(cursor != null && cursor.moveToNext()){
                noteIds.add(cursor.getString(0));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();
        }

        return noteIds;
    }

    /**
     * Uses the same half-open range as getNoteIdsByMediaIdRange, but returns whole notes through
     * queryNotes. Deleted notes are therefore left out, and the result is null when none match.
     */
    public static ArrayList<Note> getNotesByMediaIdRange(SQLiteDatabase db, long lowerMediaId, long upperMediaId) {
        ArrayList<Note> notes = null;

        String where = String.format("%s.%s > ? AND %s.%s <= ?", "note", "media_id",
                "note", "media_id");
        String[] whereArgs = {String.valueOf(lowerMediaId), String.valueOf(upperMediaId)};
        notes = queryNotes(db, null, where, whereArgs, "note.note_id", null, 0);
        return notes;
    }

    /**
     * A null builder makes queryNotes use createNoteQueryBuilder. The result is every note that is
     * not deleted, one per note id, in the order SQLite returns them, or null when there are none.
     */
    public static List<Note> getAllNotes(SQLiteDatabase db) {
        final SQLiteQueryBuilder builder = null;
        List<Note> notes = queryNotes(db, builder, null, null, "note.note_id",null, 0);
        return notes;
    }

    /**
     * Both bounds are excluded: lower 1000 and upper 2000 match date_taken values 1001 to 1999.
     */
    public static List<Note> getNotesByDateTakenRange(SQLiteDatabase db, long lowerDate, long upperDate) {
        List<Note> notes = null;

        String where = String.format("%s.%s > ? AND %s.%s < ?", "note", "date_taken",
                "note", "date_taken");
        String[] whereArgs = {String.valueOf(lowerDate), String.valueOf(upperDate)};
        notes = queryNotes(db, null, where, whereArgs, "note.note_id", null, 0);
        return notes;
    }

    /**
     * A null deckId leaves the selection empty, so every note that is not deleted is returned.
     * Otherwise a subquery picks the ids linked to the deck. Notes in hidden decks are not
     * filtered out here.
     */
    public static ArrayList<Note> getNotesByDeckId(SQLiteDatabase db, String deckId) {
        long start = System.currentTimeMillis();
        ArrayList<Note> notes = null;
        String where = "";
        ArrayList<String> whereArgs = new ArrayList<>();

        // filter with deckId
        if (deckId != null) {
            where = String.format("note.note_id IN (SELECT note.note_id FROM note " +
                    "INNER JOIN deck_note ON note.note_id = deck_note.note_id " +
                    "WHERE deck_note.deck_id = ?)");
            whereArgs.add(deckId);
        }
        Logger.logWarn(TAG, "where : " + where + ", whereargs : " + whereArgs);
        notes = queryNotes(db, null, where, whereArgs.toArray(new String[whereArgs.size()]), "note.note_id", null, 0);
        Logger.logDebug(TAG, "getNotesByDeckId cost : " + (System.currentTimeMillis() - start) + "ms");
        // The cast holds because queryNotes builds an ArrayList, or returns null.
        return (ArrayList<Note>) notes;
    }

    /**
     * Returns only ids, and only for notes with hide_decks_count zero. The result is null, not an
     * empty list, when no row matches or the query throws.
     */
    public static ArrayList<String> getNoteIdsByDeckId(SQLiteDatabase db, String deckId) {
        String where = "";
        ArrayList<String> whereArgs = new ArrayList<>();
        if (deckId != null) {
            where = String.format("note.note_id IN (SELECT note.note_id FROM note " +
                    "INNER JOIN deck_note ON note.note_id = deck_note.note_id " +
                    "WHERE deck_note.deck_id = ?)");
            whereArgs.add(deckId);
        }
        Logger.logWarn(TAG, "where : " + where + ", whereargs : " + whereArgs);
        ArrayList<String> ids = null;

        SQLiteQueryBuilder builder = createNoteQueryBuilder();
        // appendWhere adds raw text right after the builder's own "ts_deleted IS NULL", so the
        // added clause must begin with AND.
        builder.appendWhere(" AND note.hide_decks_count = '0'");
        Cursor cursor = null;
        try {
            cursor = builder.query(db, null, where, whereArgs.toArray(new String[whereArgs.size()]),
                    "note.note_id", null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                ids = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(cursor.getColumnIndexOrThrow("note_id")));
                }
            } else {
                ids = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ids;
    }

    /**
     * Keyset pagination over notes. cursorKey and cursorValue name the column and value of the
     * last row already shown. filterKey is pasted into a deck subquery and compared with
     * filterDeck.deckId. filterDeck must not be null, because its hideStatus is read before any
     * check.
     */
    public static ArrayList<Note> getNotesByDeckAndFilter(SQLiteDatabase db, String cursorKey,
                                                          String cursorValue, String sortKey, String direction,
                                                          String filterKey, String filterOperator,
                                                          Deck filterDeck) {
        // filterOperator is inserted into the SQL text unbound, so only "=" gets through.
        if (!"=".equals(filterOperator))
            throw new IllegalArgumentException("wrong filter operator");

        ArrayList<Note> notes = null;

        long start = System.currentTimeMillis();
        assert (direction.equals("ASC") || direction.equals("DESC"));
        // Uses media_id DESC unless both sortKey and direction are given.
        String sort = !TextUtils.isEmpty(sortKey) && !TextUtils.isEmpty(direction) ?
                String.format("%s %s", sortKey, direction) :
                String.format("%s %s", "media_id", Direction.DESC.toString());

        // "1" is an always-true base, so each later clause can start with AND. A deck whose
        // hideStatus is 0 adds a rule that keeps only notes linked to no hidden deck.
        String where = "1";
        if (filterDeck.hideStatus == 0)
            where = "note.hide_decks_count = '0'";

        ArrayList<String> whereArgs = new ArrayList<>();

        // filter with cursors
        if (cursorValue != null) {
            // With DESC the next page holds smaller keys, otherwise larger ones. For example,
            // direction DESC, cursorKey media_id and cursorValue "500" add "media_id < ?" bound to
            // 500.
            if (!TextUtils.isEmpty(direction) && !direction.equals("ASC")) {
                where = String.format("%s AND %s < ?", where, cursorKey);
            } else {
                where = String.format("%s AND %s > ?", where, cursorKey);
            }
            whereArgs.add(cursorValue.toString());
        }

        // filter with deck id
        if (filterKey != null && filterDeck.deckId != null) {
            where = String.format("%s AND note.note_id IN " +
                    "(SELECT note.note_id FROM note " +
                    "INNER JOIN deck_note ON note.note_id = deck_note.note_id " +
                    "WHERE %s %s ?)", where, filterKey, filterOperator);
            whereArgs.add(filterDeck.deckId);
        }

        Logger.logWarn(TAG, "where : " + where + ", whereargs : " + whereArgs);

        notes = queryNotes(db, null, where, whereArgs.toArray(new String[whereArgs.size()]),
                "note.note_id", sort, 0);

        Logger.logDebug(TAG, "getNotesByDeckId cost : " + (System.currentTimeMillis() - start) + "ms");
        return notes;
    }

    /**
     * A note is kept when either stored coordinate is non-zero. insertNoteFromMedia treats 0,0 as
     * having no location.
     */
    public static List<Note> getNotesWithLocation(SQLiteDatabase db) {
        List<Note> notes = null;

        String whereClause = String.format("%s.%s <> 0 OR %s.%s <> 0", "note",
                "latitude",
                "note", "longitude");
        notes = queryNotes(db, null, whereClause, null, "note.note_id", null, 0);
        return notes;
    }

    /**
     * Sorting by media_id DESC with the limit of 1 in queryFirstNote returns the note of the
     * newest media item, or null.
     */
    public static Note getLatestNote(SQLiteDatabase db) {
        return queryFirstNote(db, null, null, String.format("%s %s", "media_id", "DESC"));
    }

    /**
     * Returns the notes that are in no deck. With the LEFT JOIN, deck_note.deck_id is null only on
     * the single row of a note with no deck link.
     */
    public static List<Note> getNotesByBucket(SQLiteDatabase db, long bucketId, String sortKey, String sortDirection) {
        List<Note> notes = null;

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append(String.format("%s.%s IS NULL",
                "deck_note", "deck_id"));
        // Note: Filtering on deleted notes in queryNotes().
        Logger.logDebug(TAG, ">>> bucketId : " + bucketId);

        String[] whereArgs = null;
        // A bucketId of zero or less adds no bucket condition, so every bucket is searched.
        if (bucketId > 0) {
            whereBuilder.append(String.format(" AND %s = ?",
                    "bucket_id"));
            whereArgs = new String[]{String.valueOf(bucketId)};
        }
        String whereClause = whereBuilder.toString();
        String sortOrder = String.format("%s %s",
                "media_id", "DESC");

        // The caller's sort is used only when both key and direction are given. Otherwise it is
        // media_id DESC.
        if (!TextUtils.isEmpty(sortKey) && !TextUtils.isEmpty(sortDirection)) {
            sortOrder = String.format("%s %s",
                    sortKey, sortDirection);
        }
        notes = queryNotes(db, null, whereClause, whereArgs, "note.note_id", sortOrder, 0);
        return notes;
    }

    /**
     * Returns the notes that carry every tag in filterTags, are in no hidden deck, and match
     * deckMarker. With no tags it returns every such note. sortValue must not be null when sortKey
     * is given.
     */
    public static List<Note> searchNotesByTags(SQLiteDatabase db, List<Tag> filterTags, String sortKey, String sortValue, DeckMarker deckMarker) {
        Long duration = System.currentTimeMillis();
        final SQLiteQueryBuilder builder = createNoteQueryBuilder();
        String table = builder.getTables();
        ArrayList<String> tags = new ArrayList<>();
        StringBuilder whereBuilder = new StringBuilder("1");
        // filtered with tags
        if (filterTags != null && filterTags.size() > 0) {
            for (int i = 0; i < filterTags.size(); i++) {
                Tag tag = filterTags.get(i);
                // Each tag gets its own aliases nt{i} and t{i}, and every alias must match its
                // bound tag id. So a note comes back only if it has all the tags. With tag ids 3
                // and 7, a note tagged only 3 fails the t1.tag_id=7 test.
                table = String.format("%s INNER JOIN %s nt%d ON %s.%s = nt%d.%s",
                        table, "note_tag", i, "note", "note_id", i, "note_id");
                table = String.format("%s INNER JOIN %s t%d ON nt%d.%s = t%d.%s",
                        table, "tag", i, i, "tag_id", i, "tag_id");
                whereBuilder.append(" AND t").append(i).append(".tag_id=?");
                tags.add(String.valueOf(tag.id));
            }
        }
        // filtered with deckMarker
        if (DeckMarker.NO_DECK == deckMarker) {
            whereBuilder.append(String.format(" AND %s.%s IS NULL", "deck_note", "deck_id"));
        } else {
            if (DeckMarker.WITH_DECK == deckMarker) {
                whereBuilder.append(String.format(" AND %s.%s IS NOT NULL", "deck_note", "deck_id"));
            }
        }
        whereBuilder.append(" AND note.hide_decks_count = '0'");

        String where = whereBuilder.toString();

        builder.setTables(table);
        // Without a sortKey it falls back to date_taken DESC.
        String sort = !TextUtils.isEmpty(sortKey) ?
                String.format("%s %s", sortKey, sortValue.toString()) :
                String.format("%s %s", "date_taken", Direction.DESC.toString());

        List<Note> notes = queryNotes(db, builder, where, tags.toArray(new String[tags.size()]), "note.note_id", sort, 0);

        Logger.logDebug(TAG, ">>> notes.size : " + (notes == null ? 0 : notes.size()));
        duration = System.currentTimeMillis() - duration;
        Logger.logDebug(TAG, "searchNotesByTags(" + filterTags + ") took " + duration + " ms.");
        return notes;
    }

    /**
     * Keyset pagination like getNotesByDeckAndFilter, limited to notes in no hidden deck. A limit
     * of zero or less means no LIMIT.
     */
    public static ArrayList<Note> getPaginatedNotes(SQLiteDatabase db, String cursorKey,
                                                         String cursorValue, String sortKey, String direction,
                                                         int limit, String filterKey, String filterOperator) {
        ArrayList<Note> notes = null;
        long start = System.currentTimeMillis();
        assert (direction.equals("ASC") || direction.equals("DESC"));
        String sort = !TextUtils.isEmpty(sortKey) && !TextUtils.isEmpty(direction) ?
                String.format("%s %s", sortKey, direction) :
                String.format("%s %s", "media_id", Direction.DESC.toString());

        String where = "note.hide_decks_count = '0'";
        ArrayList<String> whereArgs = new ArrayList<>();
        // filter with cursors
        if (cursorValue != null) {
            if (!TextUtils.isEmpty(direction) && !direction.equals("ASC")) {
                where = String.format("%s AND %s < ?", where, cursorKey);
            } else {
                where = String.format("%s AND %s > ?", where, cursorKey);
            }
            whereArgs.add(cursorValue.toString());
        }

        // filterKey is only tested for NULL: "=" gives IS NULL and "<>" gives IS NOT NULL. Any
        // other operator adds nothing, and no argument is bound.
        if (filterKey != null) {
            if (filterOperator.trim().equals("=")) {
                where = String.format("%s AND %s IS NULL", where, filterKey);
            } else if (filterOperator.trim().equals("<>")) {
                where = String.format("%s AND %s IS NOT NULL", where, filterKey);
            }
        }

        Logger.logWarn(TAG, "where : " + where + ", whereargs : " + whereArgs);
        notes = queryNotes(db, null, where, whereArgs.toArray(new String[whereArgs.size()]), "note.note_id",
                sort, limit);
        Logger.logDebug(TAG, "getPaginatedNotesWithSortKeyOffset cost : " + (System.currentTimeMillis() - start)
                + "ms");
        return (ArrayList<Note>) notes;

    }

    /**
     * The cursor is compared against sortKey itself, so cursorValue must be the sortKey value of
     * the last row already shown. A non-null filterValue is bound as text with the operator pasted
     * in unchanged.
     */
    public static ArrayList<Note> getNotesByFilterValue(SQLiteDatabase db, String sortKey,
                                                        String cursorValue, String direction,
                                                        int limit, String filterKey,
                                                        String filterOperator, Object filterValue) {
        ArrayList<Note> notes = null;
        assert (direction.equals("ASC") || direction.equals("DESC"));
        String sort = String.format("%s %s", sortKey, direction);
        String where = "note.hide_decks_count = '0'";
        ArrayList<String> whereArgs = new ArrayList<>();
        // filter with cursors
        if (cursorValue != null) {
            if (!TextUtils.isEmpty(direction) && !direction.equals("ASC")) {
                where = String.format("%s AND %s < ?", where, sortKey);
            } else {
                where = String.format("%s AND %s > ?", where, sortKey);
            }
            whereArgs.add(cursorValue.toString());
        }

        if (filterKey != null) {
            if (filterValue == null) {        // filterValue is null should use "IS" or "IS NOT"
                if (filterOperator.trim().equals("=")) {
                    where = String.format("%s AND %s IS NULL", where, filterKey);
                } else if (filterOperator.trim().equals("<>")) {
                    where = String.format("%s AND %s IS NOT NULL", where, filterKey);
                }
            } else {
                where = String.format("%s AND %s %s ?", where, filterKey, filterOperator);
                whereArgs.add(filterValue.toString());
            }
        }
        notes = queryNotes(db, null, where, whereArgs.toArray(new String[whereArgs.size()]), "note.note_id", sort, limit);
        return (ArrayList<Note>) notes;
    }

    /**
     * Returns the notes that carry any of the tags. A note matching several tags comes back once,
     * as long as its rows from each member are identical. Returns null for a null or empty list.
     */
    public static List<Note> getNotesCombineTags(SQLiteDatabase db, List<Tag> tags, String sortKey, String sortValue, DeckMarker deckMarker) {
        List<Note> notes = null;
        if (tags != null && tags.size() != 0) {
            StringBuilder sqlBuilder = new StringBuilder("SELECT * FROM (");
            // get union subQuerys
            int tagsSize = tags.size();
            // Every member but the last is followed by UNION. Two tags give "SELECT * FROM (q0
            // UNION q1)".
            for (int i = 0; i < tagsSize; i++) {
                if (i != tagsSize - 1) {
                    sqlBuilder.append(getNoteTableByTag(tags.get(i))).append(" UNION ");
                } else {
                    sqlBuilder.append(getNoteTableByTag(tags.get(i)));
                }
            }
            sqlBuilder.append(")");

            // filtered with deckMarker
            if (DeckMarker.NO_DECK == deckMarker) {
                sqlBuilder.append(String.format(" WHERE %s = %s", "deck_count", "0"));
            } else if (DeckMarker.WITH_DECK == deckMarker) {
                sqlBuilder.append(String.format(" WHERE %s > %s", "deck_count", "0"));
            }

            // order the result set (get unions)
            if (!TextUtils.isEmpty(sortKey) && !TextUtils.isEmpty(sortValue)) {
                sqlBuilder.append(" ORDER BY ").append(sortKey).append(" ").append(sortValue);
            } else {
                sqlBuilder.append(" ORDER BY date_taken ").append(Direction.DESC);
            }
            // final query
            String sql = sqlBuilder.toString();
            Logger.logDebug(TAG, ">>> ######sql : " + sql);
            notes = rawQueryNotes(db, sql);
            Logger.logDebug(TAG, "<<< getNotesCombineTags notes size : " + (notes != null ? notes.size() : 0));
        }

        return notes;
    }

    /**
     * Finds notes inside a square around the given stored coordinates and excludes noteId. Results
     * are ordered nearest first by _radius, and ties are broken by sortKey or by newest
     * date_taken.
     */
    public static List<Note> getNotesNearLocation(SQLiteDatabase db, final String noteId, final int rangeM, long latitude,
                                                  long longitude, String sortKey, String orderType, int limit, DeckMarker deckMarker) {
        List<Note> notes = null;
        // stored coordinates are degrees * 10000, so one unit is about 11 m
        int difMicro = rangeM % 11 > 0 ? rangeM / 11 + 1 : rangeM / 11;
        // The box edges are excluded by the strict < and > in whereClause. Latitude 454642 with 10
        // units keeps latitudes 454633 to 454651.
        long minLatMicro = latitude - difMicro;
        long maxLatMicro = latitude + difMicro;
        long minLonMicro = longitude - difMicro;
        long maxLonMicro = longitude + difMicro;

        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String tables = noteAddressDeckTables();
        builder.setTables(tables);

        final Map<String, String> projectionMap = new HashMap<String, String>();
        for (String columnName : AddressProjection.addressProjection) {
            final String aliased = String.format("address.%s AS %s", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }
        for (String columnName : NoteModel.noteProjection) {
            final String aliased = String.format("note.%s AS %s", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }

        projectionMap.put("deck_count", String.format("count(deck_note.deck_id) AS deck_count"));
        // _radius is the sum of the absolute differences in stored units. A note 3 units off in
        // latitude and 4 in longitude gets 7. The values are formatted into the SQL text, not
        // bound.
        projectionMap.put("_radius", String.format("abs(note.latitude - %d) + abs(note.longitude - %d) AS %s",
                latitude, longitude, "_radius"));
        builder.setProjectionMap(projectionMap);
        // The clause excludes the centre note itself, notes in hidden decks and deleted notes.
        // ts_deleted is also tested here because this builder is not made by
        // createNoteQueryBuilder.
        String whereClause = String.format("%s.%s > ? AND %s.%s < ? AND %s.%s > ? AND %s.%s < ? AND %s.%s <> ? AND " +
                "note.hide_decks_count = '0' AND note.ts_deleted is null",
                "note", "latitude",
                "note", "latitude",
                "note", "longitude",
                "note", "longitude",
                "note", "note_id");

        StringBuilder sb = new StringBuilder(whereClause);
        // filtered by deckMarker
        if (DeckMarker.NO_DECK == deckMarker) {
            sb.append(String.format(" AND %s.%s IS NULL", "deck_note", "deck_id"));
        } else {
            if (DeckMarker.WITH_DECK == deckMarker) {
                sb.append(String.format(" AND %s.%s IS NOT NULL", "deck_note", "deck_id"));
            }
        }
        whereClause = sb.toString();
        String[] whereArgs = {String.valueOf(minLatMicro), String.valueOf(maxLatMicro), String.valueOf(minLonMicro),
                String.valueOf(maxLonMicro), noteId};
        String sortOrder = "_radius ASC";    // radius's distance to currentNote, ascending.

        // The caller's sortKey only orders notes at equal _radius. Without an orderType it sorts
        // ascending, and without a sortKey it sorts by newest date_taken.
        if (!TextUtils.isEmpty(sortKey)) {
            if (!TextUtils.isEmpty(orderType)) {
                String sortBy = ", " + String.format("%s.%s %s", "note", sortKey, orderType);
                sortOrder += sortBy;
            } else {
                String sortBy = ", " + String.format("%s.%s %s", "note", sortKey, Direction.ASC.toString());
                sortOrder += sortBy;
            }
        } else {
            String sortBy = ", " + String.format("%s.%s %s",
                    "note", "date_taken", Direction.DESC.toString());
            sortOrder += sortBy;
        }

        notes = queryNotes(db, builder, whereClause, whereArgs, "note.note_id", sortOrder, limit);

        return notes;
    }

    /**
     * Counts notes within 91 stored units on each axis, not counting noteId. It reads the note
     * table alone, so deleted and hidden notes are counted too. Returns 0 when the query throws.
     */
    public static int countNotesNearLocation(SQLiteDatabase db, final String noteId, long latitude, long longitude) {
        int dif = 91;
        long minLat = latitude - dif;
        long maxLat = latitude + dif;
        long minLon = longitude - dif;
        long maxLon = longitude + dif;

        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("note");
        final Map<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("note_id", String.format("%s.%s AS %s",
                "note", "note_id", "note_id"));
        builder.setProjectionMap(projectionMap);
        String whereClause = String.format("%s.%s > ? AND %s.%s < ? AND %s.%s > ? AND %s.%s < ? AND %s.%s <> ?",
                "note", "latitude",
                "note", "latitude",
                "note", "longitude",
                "note", "longitude",
                "note", "note_id");
        String[] whereArgs = {String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLon),
                String.valueOf(maxLon), noteId};

        int size = 0;
        Cursor cursor = null;
        try {
            cursor = builder.query(db, null, whereClause, whereArgs, null, null, null);
            // getCount is the number of matching rows, since nothing is grouped.
            size = cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return size;
    }

    /**
     * Returns up to limit notes closest in date_taken to currentDateTaken, leaving out
     * currentNoteId. With a current date of 1000, notes at 900 and 1100 both get near_time 100,
     * and the DESC tie-break puts 1100 first. Hidden notes are not filtered out.
     */
    public static List<Note> getNotesNearDateTaken(SQLiteDatabase db, final String currentNoteId, int limit, long currentDateTaken) {
        List<Note> nearNotes = null;
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String tables = noteAddressDeckTables();
        builder.setTables(tables);

        final Map<String, String> projectionMap = new HashMap<String, String>();
        for (String columnName : AddressProjection.addressProjection) {
            final String aliased = String.format("address.%s AS %s", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }
        for (String columnName : NoteModel.noteProjection) {
            final String aliased = String.format("note.%s AS %s", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }

        projectionMap.put("deck_count", String.format("count(deck_note.deck_id) AS deck_count"));
        projectionMap.put("near_time", String.format("abs(note.date_taken - %d) AS near_time", currentDateTaken));
        builder.setProjectionMap(projectionMap);
        // This builder is built by hand, so it adds the deleted-note filter itself.
        builder.appendWhere(String.format("%s IS NULL",
                "ts_deleted"));

        String sortOrder = "near_time ASC";    // time distance to currentNote, ascending.
        sortOrder += ", " + String.format("%s.%s DESC", "note", "date_taken");

        String whereClause = String.format("%s.%s <> ?", "note", "note_id");
        String[] whereArgs = {currentNoteId};
        nearNotes = queryNotes(db, builder, whereClause, whereArgs, "note.note_id", sortOrder, limit);
        return nearNotes;
    }

    /**
     * Both bounds are included, because BETWEEN includes them. direction's text is used as the SQL
     * sort keyword, and notes in hidden decks are left out.
     */
    public static List<Note> getNotesByDateTakenRangeSorted(SQLiteDatabase db, long startTime, long endTime, Direction direction) {
        List<Note> notes = null;
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String tables = noteAddressDeckTables();
        builder.setTables(tables);

        final Map<String, String> projectionMap = new HashMap<String, String>();
        for (String columnName : AddressProjection.addressProjection) {
            final String aliased = String.format("address.%s AS %s", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }
        for (String columnName : NoteModel.noteProjection) {
            final String aliased = String.format("note.%s AS %s", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }

        projectionMap.put("deck_count", String.format("count(deck_note.deck_id) AS deck_count"));
        builder.setProjectionMap(projectionMap);
        builder.appendWhere(String.format("%s IS NULL",
                "ts_deleted"));

        String sortOrder = String.format("%s.%s %s",
                "note", "date_taken", direction.toString());

        String where = String.format("%s.%s BETWEEN ? AND ? AND note.hide_decks_count = '0'",
                "note", "date_taken");
        String[] whereArgs = {String.valueOf(startTime), String.valueOf(endTime)};
        notes = queryNotes(db, builder, where, whereArgs, "note.note_id", sortOrder, 0);
        return notes;
    }


    /**
     * Returns the notes that match every tag filter. Throws for a null or empty list, and returns
     * null when TagManager cannot build a filter for any of the tags.
     */
    public static List<Note> getNotesFilteredByTags(SQLiteDatabase db, List<Tag> filterTags) {
        List<Note> notes = null;
        if (filterTags == null || filterTags.size() == 0) {
            throw new IllegalArgumentException("empty query tags...");
        }

        final SQLiteQueryBuilder builder = createNoteQueryBuilder();
        // The added text follows the builder's "ts_deleted IS NULL", so it starts with AND.
        builder.appendWhere(String.format(" AND %s = '0'", "hide_decks_count"));

        String tables = builder.getTables();

        Logger.logDebug(TAG, "getNotesFilteredByTags(" + filterTags + ")");

        List<String> subQueryTables = new ArrayList<String>();
        for (int i = 0; i < filterTags.size(); i++) {
            // A null subquery for any tag stops the search, and the method returns null without
            // querying.
            if (TagManager.buildTagFilterQuery(filterTags.get(i)) == null) {
                Logger.logError(TAG, "getInnerJoinedTablesForTagFilters(" + filterTags + ") received null table.");
                return notes;
            }

            subQueryTables.add(TagManager.buildTagFilterQuery(filterTags.get(i)));
            // Each subquery is inner-joined under its own alias t1, t2 and so on, so a note must
            // appear in every one of them. This is an intersection, unlike the UNION in
            // getNotesUnionTags.
            tables = String.format("%s INNER JOIN (%s) t%d ON %s.%s = t%d.%s",
                    tables, subQueryTables.get(i), i + 1,
                    "note", "note_id",
                    i + 1, "note_id");
        }

        builder.setTables(tables);
        notes = queryNotes(db, builder, null, null, "note.note_id", null, 0);
        return notes;
    }


    /**
     * Works like getNotesCombineTags without the outer SELECT or deck filter. Returns null for a
     * null or empty list.
     */
    public static ArrayList<Note> getNotesUnionTags(SQLiteDatabase db, List<Tag> tags) {
        ArrayList<Note> notes = null;
        if (tags != null && tags.size() != 0) {
            StringBuilder sqlBuilder = new StringBuilder();
            // get union subQuerys
            int tagsSize = tags.size();
            for (int i = 0; i < tagsSize; i++) {
                if (i != tagsSize - 1) {
                    sqlBuilder.append(getNoteTableByTag(tags.get(i))).append(" UNION ");
                } else {
                    sqlBuilder.append(getNoteTableByTag(tags.get(i)));
                }
            }
            // An ORDER BY at the end of a compound SELECT sorts the whole union, not only its last
            // member.
            sqlBuilder.append(" ORDER BY date_taken DESC");
            // final query
            String sql = sqlBuilder.toString();
            Logger.logDebug(TAG, ">>> ######sql : " + sql);
            notes = rawQueryNotes(db, sql);
            Logger.logDebug(TAG, "<<< getNotesCombineTags notes size : " + (notes != null ? notes.size() : 0));
        }

        return notes;
    }


    /**
     * Counts rows that are not deleted in the note table, or in the join TagManager builds for the
     * filters. Nothing is grouped, so each joined row counts once.
     */
    public static int countNotesByTags(SQLiteDatabase db, List<Tag> filterTags) {

        String tables = "note";

        if (filterTags != null && filterTags.size() > 0) {
            tables = TagManager.getInnerJoinedTablesForTagFilters(filterTags);
        }
        String whereClause = String.format("%s IS NULL",
                "ts_deleted");
        return countRows(db, tables, whereClause, null);
    }

    /**
     * endTime is formatted into the SQL text, and the bound is excluded: endTime 5000 counts dates
     * up to 4999.
     */
    public static int countNotesByTagsBefore(SQLiteDatabase db, List<Tag> filterTags, long endTime) {

        String tables = "note";

        if (filterTags != null && filterTags.size() > 0) {
            tables = TagManager.getInnerJoinedTablesForTagFilters(filterTags);
        }
        String whereClause = String.format("%s IS NULL AND %s < %s",
                "ts_deleted", "date_taken", String.valueOf(endTime));
        return countRows(db, tables, whereClause, null);
    }


    // Counts notes that are not deleted and have a title or a text.
    public static int countNonEmptyNotes(SQLiteDatabase db) {
        String tables = "note";

        // COALESCE turns a null title or text into '', so both null and empty count as blank. Each
        // empty-string argument is bound to one of the two placeholders.
        String whereClause = String.format("%s.%s IS NULL AND (",
                "note",
                "ts_deleted"
        ) +
                String.format("COALESCE(%s.%s, '') <> ? OR ",
                        "note",
                        "title"
                ) + String.format("COALESCE(%s.%s, '') <> ?)",
                "note",
                "note");

        final String[] whereArgs = {"", ""};

        return countRows(db, tables, whereClause, whereArgs);
    }


    /**
     * Creates the note for a media item, or refreshes its bucket when a note for that media_id
     * already exists (the result then carries that note's id). Returns null on an SQLite failure.
     */
    public static Note insertNoteFromMedia(SQLiteDatabase db, SelretraMedia media) {
        // A new UUID is generated at once. If a note already exists for this media_id, it is
        // replaced with the stored id.
        final Note note = new Note();
        note.noteId = UUID.randomUUID().toString();
        note.mediaId = media.id;
        note.imagePath = media.path;
        note.bucketName = media.bucket;
        note.bucketId = media.bucketId;
        note.dateTaken = media.date_taken;
        note.orientation = media.orientation;
        // Coordinates are stored as degrees times 10000 and rounded, so 45.46421 becomes 454642.
        // When either coordinate is missing, or both are zero, the note keeps its default
        // coordinates.
        if ((media.latitude != null) && (media.longitude != null)) {
            if ((media.latitude != 0) || (media.longitude != 0)) {
                note.latitude = Math.round(media.latitude * 10000);
                note.longitude = Math.round(media.longitude * 10000);
            }
        }

        Cursor cursor = null;
        try {
            final String WHERE = String.format("%s = ?", "media_id");
            final String[] WHERE_ARGS = {Long.toString(media.id)};
            cursor = db.query(
                    "note",
                    new String[]{"note_id"},
                    WHERE,
                    WHERE_ARGS,
                    null,
                    null,
                    null
            );
            if (cursor == null) {
                Logger.logError(TAG, "insertNoteFromMedia: count() for media ID = " + media.id + " failed");
            } else {
                // No existing row means this media item is new. The full note is inserted with
                // insertOrThrow, so a failed insert reaches the SQLiteException handler, and then
                // the date row is added.
                if (cursor.moveToFirst() == false) {
                    final ContentValues values = toContentValues(note);
                    Logger.logDebug(TAG, "insertNoteFromMedia: " + values);
                    db.insertOrThrow("note", null, values);
                    DateTimeManager.insertDateTime(db, note.noteId, note.dateTaken);
                } else {
                    // The note of this media keeps its id (and its date row).
                    note.noteId = cursor.getString(0);
                    // For an existing note only the two bucket columns change. The other fields on
                    // the returned object come from the media item, not from the stored row.
                    final ContentValues values = new ContentValues();
                    values.put("bucket_id", media.bucketId);
                    values.put("bucket_name", media.bucket);
                    db.update("note", values, WHERE, WHERE_ARGS);
                }
            }
        } catch (SQLiteException ex) {
            Logger.logError(TAG, "insertNoteFromMedia failed for media ID " + media.id);
            ex.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return note;
    }

    /**
     * Writes every column from toContentValues for note.noteId and returns the same object. Errors are
     * logged, not thrown. The caller cannot tell a failed update from a successful one.
     */
    public static Note updateNote(SQLiteDatabase db, Note note) {
        // When the caller is already in a transaction, such as removeNoteFromDeck or
        // assignNoteToDeck, this one nests inside it, and the write commits only when the outer
        // transaction ends successfully.
        db.beginTransaction();
        try {
            final ContentValues values = toContentValues(note);
            final String where = String.format("%s = ?", "note_id");
            final String[] whereArgs = {note.noteId};
            db.update("note", values, where, whereArgs);
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Logger.logWarn(TAG, ">>> updateNote error!");
        } finally {
            db.endTransaction();
        }
        return note;
    }

    /**
     * Changes only the palette_color column, inside its own transaction. An SQLiteException is
     * logged and swallowed.
     */
    public static void updateNotePaletteColor(SQLiteDatabase db, String noteId, String paletteColor) {
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("palette_color", paletteColor);
            final String where = String.format("%s = ?", "note_id");
            final String[] whereArgs = {noteId};
            db.update("note", values, where, whereArgs);
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            Logger.logWarn(TAG, ">>> updateNoteWithPaletteColor error!");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the link between the note and the deck. For a deck whose hideStatus is 1, it also
     * lowers and saves the note's hide_decks_count. Exceptions are printed, not thrown.
     */
    public static Note removeNoteFromDeck(SQLiteDatabase db, Note note, Deck deck) {
        db.beginTransaction();
        try {
            // delete the deck assignment
            final String deletion = String.format("%s = ? AND %s = ?", "note_id", "deck_id");
            final String[] deleteParams = {note.noteId, deck.deckId};
            db.delete("deck_note", deletion, deleteParams);

            // decrease hideDecksCount
            if (deck.hideStatus == 1) {
                if (note.hideDecksCount > 0) {
                    note.hideDecksCount--;
                    note = updateNote(db, note);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // decrease deckCount
        if (note.deckCount > 0) {
            note.deckCount--;
        }
        return note;
    }

    /**
     * Links the note to the deck. A null note is returned as null. A null deck, or a deck with an
     * empty id, leaves the note unchanged and commits an empty transaction.
     */
    public static Note assignNoteToDeck(SQLiteDatabase db, Note note, Deck newDeck) {
        if (note == null) {
            Logger.logWarn(TAG, ">>> note is null");
        } else {
            if (newDeck == null) {
                Logger.logWarn(TAG, ">>> deck is null");
            }

            db.beginTransaction();
            try {
                long id = 0L;

                // insert the deck assignment
                if ((newDeck != null) && (TextUtils.isEmpty(newDeck.deckId) == false)) {
                    Logger.logDebug(TAG, "newDeck : " + newDeck.deckName + ", " + newDeck.hideStatus);
                    final ContentValues values = new ContentValues();
                    values.put("deck_id", newDeck.deckId);
                    values.put("note_id", note.noteId);
                    // insert returns -1 on failure instead of throwing. The id > 0 checks below
                    // therefore skip both counters when no link row was written.
                    id = db.insert("deck_note", null, values);

                    // add hideDecksCount
                    if (id > 0 && newDeck.hideStatus == 1) {
                        note.hideDecksCount++;
                        note = updateNote(db, note);
                    }
                }

                db.setTransactionSuccessful();

                // add deckCount
                if (id > 0) {
                    note.deckCount++;
                }
            } catch (SQLiteException ex) {
                ex.printStackTrace();
                Logger.logWarn(TAG, ">>> reassignNoteToDeck error!");
            } finally {
                db.endTransaction();
            }
        }
        return note;
    }

    /**
     * Runs assignNoteToDeck for each note inside one outer transaction, so the inner transactions
     * nest within it. The result has one entry per input, in the same order, and holds null for a
     * null input.
     */
    public static ArrayList<Note> assignNotesToDeck(SQLiteDatabase db, List<Note> notes, Deck newDeck) {
        ArrayList<Note> result = new ArrayList<Note>();
        db.beginTransaction();
        try {
            for (Note item : notes) {
                result.add(assignNoteToDeck(db, item, newDeck));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Soft-deletes a note. It removes the note's deck links and tags and stamps ts_deleted, then
     * deletes its date row after the transaction. Returns the note as it was before deletion, or
     * null when it was missing or already deleted, because getNoteById skips deleted rows.
     */
    public static Note deleteNote(SQLiteDatabase db, String noteId) {
        // load the note before it is marked as deleted
        Note note = NoteManager.getNoteById(db, noteId);
        db.beginTransaction();
        try {
            // delete decks with noteId
            final String where = String.format("%s = ?",
                    "note_id");
            db.delete("deck_note", where, new String[]{noteId});
            // update ts_deleted with current time
            ContentValues values = new ContentValues();
            // The time is stored in whole seconds since the epoch, cast to int.
            values.put("ts_deleted", (int) (System.currentTimeMillis() / 1000));
            db.update("note", values, where, new String[]{noteId});
            TagManager.removeTagsFromNote(db, noteId, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // delete date_time with noteId
        DateTimeManager.deleteDateTimeForNote(db, noteId);
        return note;
    }

    /**
     * Deletes each id through deleteNote inside one outer transaction. Ids that were already
     * deleted or do not exist still go through the delete steps, but leave no entry in the
     * returned list.
     */
    public static List<Note> deleteNotes(SQLiteDatabase db, String [] noteIds){

        List<Note> notes = new ArrayList<>();
        db.beginTransaction();
        try {
            for(String noteId : noteIds){
                Note note = deleteNote(db, noteId);
                if (note != null) {
                    notes.add(note);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return notes;
    }

    /**
     * Returns the notes taken in the folders between the dates, newest first. Both date bounds are
     * included. Bucket names that are empty are skipped.
     */
    public static List<Note> getNotesByBucketNamesAndDate(SQLiteDatabase db, Set<String> bucketNames, long startDate, long endDate) {
        List<Note> notes = null;
        String where;
        String [] whereArgs;
        // A non-empty set adds an IN list with one placeholder for each non-empty name. A null or
        // empty set filters by date only.
        if(bucketNames != null && !bucketNames.isEmpty()){
            StringBuilder sb = new StringBuilder("(");
            List<String> args = new ArrayList<>();
            for(String name : bucketNames){
                if(!TextUtils.isEmpty(name)){
                    sb.append("?,");
                    args.add(name);
                }
            }
            // The code drops the last comma and closes the list. Names A and B build "(?,?," and
            // lastIndexOf gives 4, so the list is "(?,?)". If every name is empty, the list is
            // "()", which SQLite accepts and which matches no row, so the result is null.
            String finalNames = sb.substring(0, Math.max(sb.lastIndexOf(","), 1))+")";
            Logger.logDebug(TAG, "final names >>>" + args);
            where = String.format("%s IN %s AND %s BETWEEN ? AND ? AND %s IS NULL",
                    "bucket_name", finalNames, "date_taken", "ts_deleted");
            // The date arguments go after the names, in the same order as the placeholders in
            // where.
            args.add(String.valueOf(startDate));
            args.add(String.valueOf(endDate));
            whereArgs = args.toArray(new String[args.size()]);
        }else{
            where = String.format("%s BETWEEN ? AND ? AND %s IS NULL",
                    "date_taken", "ts_deleted");
            whereArgs = new String[] {String.valueOf(startDate), String.valueOf(endDate)};
        }

        // Whole notes: DatabaseController.addNotesToDecks writes them back for a hidden deck.
        notes = queryNotes(db, null, where, whereArgs, "note.note_id", "date_taken DESC", 0);

        return notes;
    }

    // Helper --------------------------------------

    private static ContentValues toContentValues(Note note) {
        // Writes exactly eleven columns. title is always set to an empty string, and orientation,
        // palette_color and ts_deleted are not included. Because of this, updateNote blanks the
        // title and leaves those other columns as they are.
        final ContentValues values = new ContentValues();
        values.put("note_id", note.noteId);
        values.put("latitude", note.latitude);
        values.put("longitude", note.longitude);
        values.put("title", "");
        values.put("note", note.text);
        values.put("media_id", note.mediaId);
        values.put("path", note.imagePath);
        values.put("bucket_id", note.bucketId);
        values.put("bucket_name", note.bucketName);
        values.put("date_taken", note.dateTaken);
        values.put("hide_decks_count", note.hideDecksCount);
        return values;
    }

    /**
     * Builds the shared query for notes. It left-joins note to address and deck_note, aliases each
     * note and address column to its bare name, and adds deck_count. Callers that pass a null
     * projection get every value in the map as a selected column.
     */
    private static SQLiteQueryBuilder createNoteQueryBuilder() {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(noteAddressDeckTables());

        final Map<String, String> projectionMap = new HashMap<String, String>();
        for (String columnName : AddressProjection.addressProjection) {
            final String aliased = String.format("%s.%s AS %s", "address", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }

        for (String columnName : NoteModel.noteProjection) {
            final String aliased = String.format("%s.%s AS %s", "note", columnName, columnName);
            projectionMap.put(columnName, aliased);
        }

        // With the GROUP BY on note.note_id that callers pass, count ignores the null deck_id of
        // an unlinked note. So a note with no deck gets 0, and a note in two decks gets 2.
        projectionMap.put("deck_count", String.format("count(%s.%s) AS deck_count",
                "deck_note", "deck_id"));
        builder.setProjectionMap(projectionMap);
        // The text must stay free of a trailing AND. Callers that need more conditions append "
        // AND ..." after it.
        builder.appendWhere(String.format("%s IS NULL",
                "ts_deleted"));
        return builder;
    }

    /**
     * note, its address in the default locale's language and its deck links. Only the first two
     * characters of the locale are used, so every region of a language shares the same addresses.
     */
    private static String noteAddressDeckTables() {
        // With locale en_US, the first two characters are en, and the join matches address rows
        // whose language is like 'en%'.
        String language = Locale.getDefault().toString().substring(0, 2);
        // The language and coordinate tests sit in the ON clause of a LEFT OUTER JOIN. A note with
        // no matching address therefore still comes back, with null address columns.
        String tables = String.format("%s LEFT OUTER JOIN %s ON %s.%s = %s.%s AND %s.%s = %s.%s AND %s.%s",
                "note",
                "address",
                "note", "latitude",
                "address", "latitude",
                "note", "longitude",
                "address", "longitude",
                "address", "language") + " like '" + language + "%'";
        // The note_id join to deck_note is handed to SqlJoinBuilder.leftOuterJoin.
        return SqlJoinBuilder.leftOuterJoin(tables, "note", "deck_note", "note_id");
    }

    /**
     * Groups by note id and limits to 1, so the first grouped row in sortOrder becomes the note,
     * with deckCount set. Returns null when there are no rows or the query throws.
     */
    private static Note queryFirstNote(SQLiteDatabase db, String selection, String[] selectionArgs, String sortOrder) {
        Note note = null;
        final SQLiteQueryBuilder builder = createNoteQueryBuilder();

        Cursor cursor = null;
        try {
            cursor = builder.query(db, null, selection, selectionArgs,
                    "note.note_id", null, sortOrder, "1");
            if (cursor != null && cursor.moveToFirst()) {
                note = NoteModel.noteFromCursor(cursor);
                note.deckCount = cursor.getInt(cursor.getColumnIndex("deck_count"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return note;
    }

    /**
     * Selects every column and counts the rows in the cursor. Returns 0 when the query throws or
     * finds nothing.
     */
    private static int countRows(SQLiteDatabase db, String tables, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        int totalCount = 0;

        try {
            cursor = db.query(tables, null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                totalCount = cursor.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return totalCount;
    }

    /**
     * This is where most reads in this class end. It runs the builder with the given selection,
     * grouping, sort and limit, and turns each row into a Note. The result is null, not an empty
     * list, when nothing matches or an exception is caught.
     */
    private static ArrayList<Note> queryNotes(SQLiteDatabase db, SQLiteQueryBuilder secondBuilder, String selection,
                                              String[] selectionArgs, String groupBy, String sortOrder, int limit) {
        ArrayList<Note> notes = null;
        // A null builder means the default one from createNoteQueryBuilder. Callers that need
        // extra tables, projections or conditions pass their own builder.
        final SQLiteQueryBuilder firstBuilder = (secondBuilder == null) ? createNoteQueryBuilder() : secondBuilder;

        Cursor cursor = null;

        try {
            // A limit of zero or less means no LIMIT clause.
            cursor = firstBuilder.query(db, null, selection, selectionArgs,
                    groupBy, null, sortOrder, limit > 0 ? String.valueOf(limit) : null);
            if (cursor != null && cursor.getCount() > 0) {
                notes = new ArrayList<Note>();
                while (cursor.moveToNext()) {
                    Note note = NoteModel.noteFromCursor(cursor);
                    // deck_count is not among the columns NoteModel reads, so it is copied into
                    // deckCount here. Every builder used with this method must therefore select
                    // deck_count.
                    note.deckCount = cursor.getInt(cursor.getColumnIndex("deck_count"));
                    notes.add(note);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Runs finished SQL with no bound arguments. The SQL must select the note columns and
     * deck_count, which each member from getNoteTableByTag provides. Returns null on no rows or on
     * an exception.
     */
    private static ArrayList<Note> rawQueryNotes(SQLiteDatabase db, String sql) {
        ArrayList<Note> notes = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                notes = new ArrayList<Note>();
                while (cursor.moveToNext()) {
                    Note note = NoteModel.noteFromCursor(cursor);
                    note.deckCount = cursor.getInt(cursor.getColumnIndex("deck_count"));
                    notes.add(note);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Builds one SELECT for the notes that pass the tag's filter query. Notes that are deleted or
     * in a hidden deck are left out, and the columns are the same as createNoteQueryBuilder's. The
     * UNION methods join several of these.
     */
    private static String getNoteTableByTag(Tag tag) {
        if (tag == null) {
            Logger.logWarn(TAG, "getNoteTableByTag: tag is empty.");
        }
        StringBuilder builder = new StringBuilder();
        String tables = noteAddressDeckTables();
        tables = String.format("%s INNER JOIN (%s) t ON %s.%s = t.%s",
                tables, TagManager.buildTagFilterQuery(tag), "note",
                "note_id", "note_id");

        builder.append("SELECT ");
        // The columns are written in the same fixed order for every tag, so each member of a UNION
        // has the same number and order of columns.
        for (String columnName : AddressProjection.addressProjection) {
            builder.append(String.format("%s.%s AS %s, ", "address", columnName, columnName));
        }

        for (String columnName : NoteModel.noteProjection) {
            builder.append(String.format("%s.%s AS %s, ", "note", columnName, columnName));
        }

        // deck_count is the last column and has no trailing comma, which closes the list opened by
        // the loops that end with ", ".
        builder.append(String.format("count(%s.%s) AS deck_count", "deck_note", "deck_id"));
        builder.append(" FROM ").append(tables);
        // Each member groups its own rows, so every member gives one row per note.
        String sql = builder.append(" WHERE ts_deleted IS NULL").append(" AND hide_decks_count = '0'")
                .append(" GROUP BY note.note_id").toString();

        Logger.logDebug(TAG, "getNoteTableByTag(" + sql + ")");
        return sql;
    }

}
