/*
 * Loads notes from the database into one list shared by all instances and keeps that list in step
 * with later note changes. load picks a query from the kind of Source (Bucket, Deck, or anything
 * else including null) and the newestFirst flag, moves forward with a cursor held in lastMediaId,
 * drops notes whose image file is missing, and appends the rest. applyChange and applyBatchChange
 * then insert, remove or replace entries while holding a lock on that list. They use the source
 * and newestFirst saved by the last load to judge whether a note still belongs. reload resets the
 * cursor and the list before loading again.
 */
package it.selretra.app.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import it.selretra.app.bean.Bucket;
import it.selretra.app.bean.Deck;
import it.selretra.app.bean.Note;
import it.selretra.app.data.DatabaseController;
import it.selretra.app.database.DatabaseHelper;
import it.selretra.app.db.NoteManager;
import it.selretra.app.model.Direction;
import it.selretra.app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DefaultDataLoader extends DataLoader {
    /**
     * Passed as the limit argument of the cursor-based queries.
     */
    private final static Integer START_OFFSET = 0;

    /**
     * Cursor shared by every instance because it is static: 0 or below sends a null cursor to the
     * query, any other value is passed as its decimal text.
     */
    private static long lastMediaId = -1;
    private Direction direction = Direction.DESC;
    private boolean newestFirst = false;
    /**
     * Last source given to load; the change handlers use it to decide whether a changed note still
     * belongs in the list. It stays null until the first load.
     */
    private Source source;
    private ArrayList<Integer> loadedIds = new ArrayList<>();

    /**
     * Static, so every instance reads and writes one list; constructing a new loader empties the
     * list that an older one returns from getNotes.
     */
    private static ArrayList<Note> notes = new ArrayList<>();

    /**
     * Resets the shared cursor to 0 and empties the shared list, so the first load after
     * construction starts with a null cursor.
     */
    public DefaultDataLoader() {
        loadedIds.clear();
        setLastMediaId(0);
        Logger.logDebug("DefaultDataLoader", "create loader...");

        notes.clear();
        Logger.logDebug("DefaultDataLoader", "data set has been cleared in DefaultDataLoader >>> 01");
    }

    /**
     * Runs one query chosen by source type and newestFirst, appends the fetched notes whose files
     * exist to the shared list, and returns the fetched row count. Calls without reload keep
     * appending, each one starting from the current lastMediaId. A null source takes the last
     * branch, with no bucket or deck filter.
     */
    @Override
    public int load(Context context, Source source, Direction direction, boolean newestFirst) {
        // Saved first, so change events applied later are judged against this source and ordering.
        this.source = source;
        this.direction = direction;
        this.newestFirst = newestFirst;
        Logger.logDebug("DefaultDataLoader", ">>> direction : " + direction.toString());

        ArrayList<Note> data;
        int size = 0;
        // A Bucket with newestFirst makes one getNotesInOrder call with the bucket id, date_taken
        // and the direction, without the cursor.
        if (source instanceof Bucket) {
            if(newestFirst) {
                data = (ArrayList<Note>) DatabaseController.getNotesInOrder(context, ((Bucket)source).id, "date_taken", direction.toString());
            }
            else {
                // Without newestFirst a bucket is read from the lastMediaId cursor: mediaId 0 or
                // below gives a null cursor, and any other value gives its decimal text.
                long mediaId = lastMediaId;
                int limit = START_OFFSET;
                String order = direction.toString();
                long bucketId = ((Bucket) source).id;
                Logger.logDebug("DatabaseController", ">>> getPaginatedNotesOrderedByMediaIDDescWithBucketId ..");
                if (TextUtils.isEmpty("date_taken") || TextUtils.isEmpty(order)) {
                    Logger.logDebug("DatabaseController", ">>> getPaginatedNotesOrderedByMediaIDDescWithBucketId ..");
                    SQLiteDatabase readableDatabase = DatabaseHelper.getInstance(context).getReadableDatabase();
                    if (bucketId == 0L) {
                        NoteManager.getNotesByFilterValue(readableDatabase, "media_id", mediaId > 0L ? String.valueOf(mediaId) : null,
                                Direction.DESC.toString(), limit, null, null, null);
                    } else {
                        NoteManager.getNotesByFilterValue(readableDatabase, "media_id", mediaId > 0L ? String.valueOf(mediaId) : null,
                                Direction.DESC.toString(), limit, "bucket_id", "=", Long.valueOf(bucketId));
                    }
                }
                Logger.logDebug("DatabaseController", "");
                // Only the ASC and DESC texts of Direction are accepted; any other text throws
                // IllegalArgumentException before the query runs.
                if (!order.equals(Direction.ASC.toString()) && !order.equals(Direction.DESC.toString())) {
                    throw new IllegalArgumentException("Direction argument use wrong value!");
                }
                SQLiteDatabase readableDatabase = DatabaseHelper.getInstance(context).getReadableDatabase();
                // Bucket id 0 adds no bucket filter, and any other id adds bucket_id = id.
                // Example: id 0 with lastMediaId 0 queries with neither a filter nor a cursor.
                if (bucketId == 0L) {
                    data = NoteManager.getNotesByFilterValue(readableDatabase, "date_taken", mediaId <= 0L ? null : String.valueOf(mediaId),
                            order, limit, null, null, null);
                } else {
                    data = NoteManager.getNotesByFilterValue(readableDatabase, "date_taken", mediaId > 0L ? String.valueOf(mediaId) : null,
                            order, limit, "bucket_id", "=", Long.valueOf(bucketId));
                }
            }
        } else if (source instanceof Deck) {
            // Deck sources ignore newestFirst. A deck with a non-empty deckId is read through
            // deck_note.deck_id = that deck, with the cursor on media_id and the order on
            // date_taken.
            if (source != null && !TextUtils.isEmpty(((Deck) source).deckId)) {
                long mediaId = lastMediaId;
                Deck currentDeck = (Deck) this.source;
                String order = direction.toString();
                Logger.logDebug("DatabaseController", ">>> getPaginatedNotesOrderedByMediaIDDescInDeck ..");
                if (!TextUtils.isEmpty("date_taken") && !TextUtils.isEmpty(order) && !order.equals(Direction.ASC.toString())
                        && !order.equals(Direction.DESC.toString())) {
                    throw new IllegalArgumentException("Direction argument use wrong value!");
                }
                data = NoteManager.getNotesByDeckAndFilter(DatabaseHelper.getInstance(context).getReadableDatabase(), "media_id",
                        mediaId <= 0L ? null : String.valueOf(mediaId), "date_taken", order,
                        String.format("%s.%s", "deck_note", "deck_id"), "=", currentDeck);
            } else {
                // A deck with an empty deckId is queried with the "<>" comparison on
                // deck_note.deck_id; the change handlers treat this as the deck without id case.
                long mediaId = lastMediaId;
                int limit = START_OFFSET;
                String order = direction.toString();
                Logger.logDebug("DatabaseController", ">>> getPaginatedNotesOrderedByMediaIDDescInAllDecks ..");
                if (!TextUtils.isEmpty("date_taken") && !TextUtils.isEmpty(order) && !order.equals(Direction.ASC.toString())
                        && !order.equals(Direction.DESC.toString())) {
                    throw new IllegalArgumentException("Direction argument use wrong value!");
                }
                data = NoteManager.getPaginatedNotes(DatabaseHelper.getInstance(context).getReadableDatabase(), "media_id",
                        mediaId <= 0L ? null : String.valueOf(mediaId), "date_taken", order, limit,
                        String.format("%s.%s", "deck_note", "deck_id"), "<>");
            }
        } else {
            // Any other source, null included: with newestFirst, getNotesInOrder is called with
            // bucket id 0; otherwise a cursor query runs with no filter.
            if(newestFirst) {
                data = (ArrayList<Note>) DatabaseController.getNotesInOrder(context, 0, "date_taken", direction.toString());
            }
            else {
                long mediaId = lastMediaId;
                String order = direction.toString();
                int limit = START_OFFSET;
                Logger.logDebug("DatabaseController", ">>> getPaginatedNotesOrderedByMediaIDDesc ..");
                if (!TextUtils.isEmpty("date_taken") && !TextUtils.isEmpty(order) && !order.equals(Direction.ASC.toString())
                        && !order.equals(Direction.DESC.toString())) {
                    throw new IllegalArgumentException("Direction argument use wrong value!");
                }
                data = NoteManager.getPaginatedNotes(DatabaseHelper.getInstance(context).getReadableDatabase(), "media_id",
                        mediaId <= 0L ? null : String.valueOf(mediaId), "date_taken", order, limit, null, null);
            }
        }

        // currentThreadTimeMillis counts only the time this thread spends running, so the logged
        // spend leaves out time the thread spends waiting.
        long startTime = SystemClock.currentThreadTimeMillis();
        Logger.logDebug("DefaultDataLoader", "start at:" + startTime);

        Logger.logDebug("DefaultDataLoader", "notes size is " + (data == null ? 0 : data.size()));
        // A note whose image file is gone is deleted from the database and left out of the list.
        // The returned size still counts it: if 10 rows come back and 2 files are missing, 8 notes
        // are added and 10 is returned.
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                Note card = data.get(i);
                // new File(null) throws NullPointerException.
                File file = new File(card.imagePath);

                // do not make any changes in the original notes list. Only add the note instance to the
                // loader list.
                if(!file.exists()) {
                    // The row is deleted through DatabaseController and not added, and the loop
                    // goes on with the next row.
                    DatabaseController.deleteNote(context, card.noteId);
                }
                else {
                    // Appended at the end, so each later call's notes follow the earlier ones in
                    // the shared list.
                    notes.add(card);
                }
            }

            if(data == null || data.isEmpty()) {
                size = 0;
            }
            else {
                size = data.size();
            }

            if (size < START_OFFSET) {
                setLastMediaId(-1);
            } else {
                // The cursor for the next page comes from the mediaId field of the last row
                // fetched, including a row whose note was just deleted.
                setLastMediaId(data.get(size - 1).mediaId);
            }

            Logger.logDebug("DefaultDataLoader", "lastMediaId is===>" + lastMediaId);
            Logger.logDebug("DefaultDataLoader", "cards size is " + notes.size());

            long currentTime = SystemClock.currentThreadTimeMillis();

            Logger.logDebug("DefaultDataLoader", "start at:" + currentTime);
            Logger.logDebug("DefaultDataLoader", "spend:" + (currentTime - startTime));
        }

        // When nothing is fetched, lastMediaId keeps its value and 0 is returned, so calling load
        // again repeats the same query.
        return size;
    }

    /**
     * Clears the shared list and resets the cursor to 0 before loading, so the list holds only
     * what the first query for the new source returns. The row count that load returns is dropped.
     */
    @Override
    public void reload(Context context, Source source, Direction direction, boolean newestFirst) {
        loadedIds.clear();
        this.newestFirst = newestFirst;
        this.direction = direction;
        setLastMediaId(0);
        Logger.logDebug("DefaultDataLoader", "reset loader...");
        if (notes.size() > 0) {
            notes.clear();
            Logger.logDebug("DefaultDataLoader", "data set has been cleared in DefaultDataLoader >>> 02");
        }
        load(context, source, this.direction, newestFirst);
    }

    /**
     * Returns a new ArrayList holding the same Note objects, so callers can reorder or resize it
     * without touching the loader's list, though edits to a Note are seen through both.
     */
    @Override
    public ArrayList<Note> getNotes() {
        return new ArrayList<>(notes);
    }

    /**
     * Only a change with type "Note" whose object is a Note reaches applyNoteChange; any other
     * type returns false and leaves the list as it is.
     */
    @Override
    public boolean applyChange(Context context, String type, String action, Parcelable parcelable) {
        if ("Note".equals(type) && parcelable != null && parcelable instanceof Note) {
            return applyNoteChange(context, action, (Note) parcelable);
        }

        return false;
    }

    /**
     * Only type "Note" with a non-null list is handled, and the list is treated as an ArrayList of
     * Note.
     */
    @Override
    public boolean applyBatchChange(Context context, String type, String action, ArrayList<? extends Parcelable> list) {
        if ("Note".equals(type) && list != null) {
            return applyNoteListChange(context, action, (ArrayList<Note>) list);
        }
        return false;
    }

    /**
     * Applies one create, delete or modify to the shared list while holding its lock, and returns
     * true when it acted. A null note or any other action returns false. Entries are found with
     * indexOf, so matching goes by Note.equals.
     */
    private boolean applyNoteChange(Context context, String action, Note value) {
        boolean res = false;
        if (value == null) {
            return false;
        } else {
            synchronized (notes) {
                if ("create".equals(action)) { // note have been created.
                    Logger.logDebug("DefaultDataLoader", "note id is: " + value.noteId + " and path is " + value.imagePath);
                    // adding the note at the top of the list;

                    int index = notes.indexOf(value);
                    Logger.logDebug("DefaultDataLoader", "index is ===>" + index);
                    // already in the existing notes list, do not add it twice.
                    if (index >= 0 && index < notes.size()) {
                        return false;
                    }
                    // A new photo is in no deck yet, and in its own album only.
                    if (source instanceof Deck || (source instanceof Bucket && ((Bucket) source).id != 0
                            && !String.valueOf(((Bucket) source).id).equals(value.bucketId))) {
                        return false;
                    }
                    // Example: with a Bucket source of id 7, a note whose bucketId is "7" is put
                    // at index 0 and true is returned, while bucketId "9" gives false. Bucket id 0
                    // and a null source accept any new note.
                    notes.add(0, value);
                    res = true;
                } else if ("delete".equals(action)) {// note have been deleted.
                    Logger.logDebug("DefaultDataLoader", "note id is: " + value.noteId + " and note is " + value.text);

                    // Delete needs the note to be listed; otherwise it returns false and nothing
                    // changes.
                    int index = notes.indexOf(value);
                    Logger.logDebug("DefaultDataLoader", "index is ===>" + index);
                    // not found in the existing notes list, something is wrong...
                    if (index < 0 || index >= notes.size()) {
                        return false;
                    }
                    notes.remove(index);
                    res = true;
                } else  if ("modify".equals(action)) { // note value has been modified.
                    Logger.logDebug("DefaultDataLoader", "note id is: " + value.noteId + " and note is " + value.text);

                    int index = notes.indexOf(value);
                    Logger.logDebug("DefaultDataLoader", "index is ===>" + index);
                    // The note must already be listed. If it is in a deck and newestFirst is set,
                    // it is removed. Otherwise it is removed when hideDecksCount > 0 and replaced in place
                    // when not.
                    if (source == null || source instanceof Bucket) {
                        if (index < 0 || index >= notes.size()) {
                            // index 为-1， 说明数据是新创建的，没有找到对应的card id在原来的数据中。这里删除不存在
                            return false;
                        }

                        // Deck membership is read from the database by noteId, not from the fields
                        // of the changed note.
                        List<String> deckIds =
                            DatabaseController.getDeckIds(context, value.noteId);
                        if(deckIds != null && !deckIds.isEmpty()) {
                            if(newestFirst) {
                                notes.remove(index);
                            }
                            else {
                                if (value.hideDecksCount > 0) {
                                    notes.remove(index);
                                } else {
                                    notes.set(index, value);
                                }
                            }
                        }
                        else {
                            if (value.hideDecksCount > 0) {
                                notes.remove(index);
                            } else {
                                notes.set(index, value);
                            }
                        }
                    } else if (source instanceof Deck) {
                        // A deck with a deckId keeps the note only if it is still in that deck,
                        // and a note newly added to that deck is inserted at the top because it
                        // was not listed before. hideDecksCount is not consulted here.
                        Deck deck = (Deck) source;
                        if (deck != null && !TextUtils.isEmpty(deck.deckId)) {
                            Logger.logDebug("DefaultDataLoader", "======current deck id======" + deck.deckId);
                            List<String> deckIds =
                                    DatabaseController.getDeckIds(context, value.noteId);

                            if (deckIds == null || deckIds.isEmpty()) {
                                if (index < 0 || index >= notes.size()) {
                                    return false;
                                }
                                notes.remove(index);
                            } else {
                                // in current deck.
                                boolean isCurrentDeck = deckIds.contains(deck.deckId);
                                if (!isCurrentDeck) {
                                    if (index < 0 || index >= notes.size()) {
                                        return false;
                                    }
                                    notes.remove(index);
                                } else {
                                    // Example: a note just added to the shown deck has index -1,
                                    // so it goes to index 0 and true is returned.
                                    if (index < 0) {
                                        notes.add(0, value);
                                    } else {
                                        if (index < 0 || index >= notes.size()) {
                                            return false;
                                        }
                                        notes.set(index, value);
                                    }
                                }
                            }
                        } else {
                            // The note must be listed. If it is in any deck, the hideDecksCount rule
                            // applies; if it is in none, it is removed.
                            if (index < 0 || index >= notes.size()) {
                                return false;
                            }
                            List<String> deckIds =
                                    DatabaseController.getDeckIds(context, value.noteId);
                            // deck without id: notes of all decks
                            if (deckIds != null && !deckIds.isEmpty()) {
                                if (value.hideDecksCount > 0) {
                                    notes.remove(index);
                                } else {
                                    notes.set(index, value);
                                }
                            } else {
                                notes.remove(index);
                            }
                        }
                    }

                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Applies a batch while holding the list lock, item by item in list order. It stops and
     * returns false at the first item that fails its check, and changes already made for earlier
     * items stay in place. An empty or null batch, or an unknown action, returns false.
     */
    private boolean applyNoteListChange(Context context, String action, ArrayList<Note> value) {
        long startTime = System.currentTimeMillis();
        Logger.logDebug("DefaultDataLoader", ">>> start make changed data ...");

        int index = -1;
        if (value == null || value.isEmpty()) {
            return false;
        } else {
            synchronized (notes) {
                if ("batch_create".equals(action)) { // note changed.
                    if (value == null || value.isEmpty()) {
                        return false;
                    }
                    for (int i = 0; i < value.size(); i++) {
                        Note valueItem = value.get(i);

                        index = notes.indexOf(valueItem);
                        Logger.logDebug("DefaultDataLoader", "index is ===>" + index);

                        if (index >= 0 && index < notes.size()) {
                            return false;
                        }
                        // Each item goes to index 0, so the batch ends up reversed at the top: a,
                        // b, c is listed as c, b, a.
                        notes.add(0, valueItem);
                    }
                    return true;
                } else if ("batch_delete".equals(action)) {// note changed.
                    for (int i = 0; i < value.size(); i++) {
                        Note valueItem = value.get(i);
                        index = notes.indexOf(valueItem);
                        Logger.logDebug("DefaultDataLoader", "index is ===>" + index);

                        // not found in the existing notes list, something is wrong...
                        if (index < 0 || index >= notes.size()) {
                            return false;
                        }
                        notes.remove(index);
                    }
                    return true;
                } else if ("batch_modify".equals(action)) { // note changed.
                    for (int i = 0; i < value.size(); i++) {
                        Note valueItem = value.get(i);
                        index = notes.indexOf(valueItem);

                        if (index < 0 || index >= notes.size()) {
                            // batch_modify never inserts, so every item must already be listed.
                            return false;
                        }

                        // A Bucket or null source follows the same rules as a single modify.
                        if (source == null || source instanceof Bucket) {
                            List<String> deckIds =
                                    DatabaseController.getDeckIds(context, valueItem.noteId);

                            if(deckIds != null && !deckIds.isEmpty()) {
                                if(newestFirst) {
                                    notes.remove(index);
                                }
                                else {
                                    if (valueItem.hideDecksCount > 0) {
                                        notes.remove(index);
                                    } else {
                                        notes.set(index, valueItem);
                                    }
                                }
                            }
                            else {
                                if (valueItem.hideDecksCount > 0) {
                                    notes.remove(index);
                                } else {
                                    notes.set(index, valueItem);
                                }
                            }

                        } else if (source instanceof Deck) {
                            Deck deck = (Deck) source;
                            if (deck != null && !TextUtils.isEmpty(deck.deckId)) {
                                Logger.logDebug("DefaultDataLoader", "======current deck id======" + deck.deckId);
                                List<String> deckIds =
                                        DatabaseController.getDeckIds(context, valueItem.noteId);

                                if (deck != null && TextUtils.isEmpty(deck.deckId)) {
                                    notes.remove(index);
                                } else if (deckIds == null || deckIds.isEmpty()) {
                                    notes.remove(index);
                                } else {
                                    // in current deck.
                                    boolean isCurrentDeck = deckIds.contains(deck.deckId);
                                    // In the shown deck an item is removed only when its
                                    // hideDecksCount is above 0 and the deck's hideStatus is 0;
                                    // otherwise it is replaced. Unlike a single modify, a deck
                                    // note that is not listed fails the batch instead of being
                                    // inserted.
                                    if (isCurrentDeck) {
                                        if (valueItem.hideDecksCount > 0 && deck.hideStatus == 0) {
                                            notes.remove(index);
                                        } else {
                                            notes.set(index, valueItem);
                                        }
                                    } else {
                                        notes.remove(index);
                                    }
                                }
                            } else {
                                Logger.logDebug("DefaultDataLoader", "======update UI to show data color indicator======01");
                                List<String> deckIds = DatabaseController.getDeckIds(context, valueItem.noteId);
                                // deck without id: notes of all decks
                                if (deckIds != null && !deckIds.isEmpty()) {
                                    if (valueItem.hideDecksCount > 0) {
                                        notes.remove(index);
                                    } else {
                                        notes.set(index, valueItem);
                                    }
                                } else {
                                    notes.remove(index);
                                }
                            }
                        }
                    }

                    // Only batch_modify logs its elapsed time, and it uses
                    // System.currentTimeMillis here, unlike the thread time that load logs.
                    long endTime = System.currentTimeMillis();
                    Logger.logDebug("DefaultDataLoader", ">>> spend : " + ( endTime - startTime )  + " ms");
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Empties the shared static list that every instance sees. The cursor in lastMediaId is left
     * as it is, so a following load continues from it.
     */
    @Override
    public void clear() {
        if (notes != null) {
            notes.clear();
            Logger.logDebug("DefaultDataLoader", "data set has been cleared in DefaultDataLoader >>> 03");
        }
    }

    /**
     * Static, like the field it sets, so it moves the cursor for every instance.
     */
    private static void setLastMediaId(long mediaId) {
        lastMediaId = mediaId;

        Logger.logDebug("DefaultDataLoader", "set lastMeidaId to ====>" + mediaId);
    }


}
