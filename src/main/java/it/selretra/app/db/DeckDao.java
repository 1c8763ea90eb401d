package it.selretra.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.selretra.app.bean.Deck;
import it.selretra.app.model.DeckModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers over the "deck" table and its "deck_note" assignments. Read methods print and
 * swallow exceptions, so a failed query looks the same as no match: null, or 0 for counts.
 */
public final class DeckDao {

    /**
     * Retrieve the deck for the given deck ID. If no deck exists for
     * the give ID {@code null} will be returned.
     * @param db A readable or writable database.
     * @param deckId A valid deck ID.
     * @return A valid {@link Deck} instance, or {@code null} if no deck
     *         exists for the given ID.
     */
    public static Deck getDeck(SQLiteDatabase db, String deckId) {
        Deck deck = null;
        // A null or empty ID returns null without touching the database.
        if (!TextUtils.isEmpty(deckId)) {
            String deckIdFilter =
                    String.format("%s = ?", "deck_id");
            String[] deckIdFilterArgs = new String[] { deckId };
            Cursor cursor = null;
            try {
                cursor = db.query("deck", null,
                        deckIdFilter, deckIdFilterArgs, null, null, null);
                // Only the first matching row is read; any further rows with the same ID are
                // ignored.
                if (cursor != null && cursor.moveToFirst()) {
                    deck = DeckModel.deckFromCursor(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return deck;
    }

    /**
     * Retrieve the deck for the given deck name, or {@code null} if
     * no such deck exists.
     * @param db A readable or writable database.
     * @param deckName A valid deck name.
     * @return A valid {@link Deck} instance, or {@code null} if no deck
     *         was found for the given name.
     */
    public static Deck getDeckByName(SQLiteDatabase db, String deckName) {
        String deckNameFilter =
                String.format("%s = ?", "deck_name");
        String[] deckNameFilterArgs = new String[] { deckName };
        Cursor cursor = null;
        try {
            cursor = db.query("deck", null,
                    deckNameFilter, deckNameFilterArgs, null, null, null);
            // Deck names are matched exactly. If several decks share a name, the first row is
            // returned, and with no sort order which one that is is not fixed.
            if (cursor != null && cursor.moveToFirst()) {
                return DeckModel.deckFromCursor(cursor);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Retrieve the IDs of all decks which are assigned to the given note ID.
     * If no such decks exist, {@code null} will be returned.
     * @param db A readable or writable database.
     * @param noteId A valid note ID.
     * @return A list of deck IDs. If no such decks were found, {@code null}
     *         will be returned.
     */
    public static ArrayList<String> getDeckIdsForNote(SQLiteDatabase db,
                                                      String noteId) {
        ArrayList<String> decks = null;
        Cursor cursor = null;
        try {
            String noteFilter =
                    String.format("%s = ?", "note_id");
            String[] columns = new String[] { "deck_id" };
            cursor = db.query("deck_note", columns,
                    noteFilter, new String[] { noteId },
                    null, null, null);
            // No rows gives null rather than an empty list, so callers must null-check. The list
            // is presized to the row count.
            if (cursor != null && cursor.getCount() > 0) {
                decks = new ArrayList<String>(cursor.getCount());
                while (cursor.moveToNext()) {
                    String deckId = cursor.getString(0);
                    decks.add(deckId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return decks;
    }

    /**
     * Retrieve all decks from the database as a list of
     * {@link Deck} instances. If no decks exist, {@code null}
     * will be returned.
     * @param db A readable or writable database.
     * @return All {@link Deck} instances, or {@code null}.
     */
    public static ArrayList<Deck> getAllDecks(SQLiteDatabase db) {
        Cursor cursor = null;
        ArrayList<Deck> decks = null;
        try {
            String query = null;
            // NOCASE makes the order case-insensitive, so "apple" and "Apple" sort together ahead
            // of "banana".
            String sort = String.format("%s COLLATE NOCASE ASC",
                    "deck_name");
            cursor = db.query("deck", null,
                    query, null, null, null, sort);
            if (cursor != null && cursor.getCount() > 0) {
                decks = new ArrayList<Deck>();
                while (cursor != null && cursor.moveToNext()) {
                    Deck deck = DeckModel.deckFromCursor(cursor);
                    decks.add(deck);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return decks;
    }

    /**
     * Retrieve all decks from the database as a mapping between deck
     * ID and the corresponding {@link Deck} instance. If no decks
     * exist, {@code null} will be returned.
     * @param db A readable or writable database.
     * @return All {@link Deck} instances in a mapping, or {@code null}.
     */
    public static Map<String, Deck> getDeckMap(SQLiteDatabase db) {
        Cursor cursor = null;
        Map<String, Deck> decks = null;
        try {
            String query = null;
            String sort = String.format("%s COLLATE NOCASE ASC",
                    "deck_name");
            cursor = db.query("deck", null,
                    query, null, null, null, sort);
            if (cursor != null && cursor.getCount() > 0) {
                decks = new HashMap<String, Deck>();
                while (cursor != null && cursor.moveToNext()) {
                    Deck deck = DeckModel.deckFromCursor(cursor);
                    // Rows whose deck has no ID are skipped, so the map can hold fewer entries
                    // than there are rows. A repeated ID keeps the later row.
                    if (deck != null && !TextUtils.isEmpty(deck.deckId)) {
                        decks.put(deck.deckId, deck);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return decks;
    }

    /**
     * Count the total number of decks in the database.
     * @param db A readable or writable database.
     * @return A valid number >= 0.
     */
    public static int countDecks(SQLiteDatabase db) {
        int count = 0;
        Cursor cursor = null;
        try {
            String query = null;
            String sort = null;
            // Rows are counted by fetching them, so only the ID column is projected. Any error
            // yields 0.
            String[] columns = new String[] { "deck_id" };
            cursor = db.query("deck", columns,
                    query, null, null, null, sort);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Create a new deck database entry in the database.
     * @param db A writable database.
     * @param deck A valid deck instance to store in the database. If
     *             the given deck instance does not have a valid ID,
     *             it will be assigned a new one.
     * @return The deck read back from the database by the deck's name,
     *         or {@code null} if it could not be read.
     */
    public static Deck insertDeck(SQLiteDatabase db, Deck deck) {
        // The new ID is written into the caller's object, so the caller sees it after the call.
        if (TextUtils.isEmpty(deck.deckId)) {
            deck.deckId = UUID.randomUUID().toString();
        }
        db.beginTransaction();
        try {
            ContentValues deckValues = new ContentValues();
            deckValues.put("deck_name", deck.deckName);
            deckValues.put("color", deck.color);
            deckValues.put("deck_id", deck.deckId);
            // The insert result is not checked, so a failed insert still commits and falls through
            // to the read-back below.
            db.insert("deck", null, deckValues);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The read-back is by name, not by ID. If another deck already has this name, that deck
        // may be returned instead.
        return getDeckByName(db, deck.deckName);
    }

    /**
     * Update a deck entry in the database.
     * @param db A writable database.
     * @param deck A valid deck instance to store in the database.
     */
    public static void updateDeck(SQLiteDatabase db, Deck deck) {
        db.beginTransaction();
        try {
            String deckIdFilter =
                    String.format("%s = ?", "deck_id");
            String[] deckIdFilterArgs = new String[] { deck.deckId };
            ContentValues deckValues = new ContentValues();
            deckValues.put("deck_name", deck.deckName);
            deckValues.put("color", deck.color);
            // hide_status is written here but not on insert. deck_id is never changed. On an
            // exception the transaction is not marked successful, so nothing is kept.
            deckValues.put("hide_status", deck.hideStatus);
            db.update("deck", deckValues, deckIdFilter,
                    deckIdFilterArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Delete the database entry for a deck with the given ID, together
     * with its note assignments.
     * @param db A writable database.
     * @param deckId The ID of the deck to delete.
     * @return The number of deleted deck entries.
     */
    public static int deleteDeck(SQLiteDatabase db, String deckId) {
        int deleted = 0;
        String deckIdFilter =
                String.format("%s = ?", "deck_id");
        String[] deckIdFilterArgs = new String[] { deckId };
        db.beginTransaction();
        try {
            // Assignments are removed before the deck, inside one transaction, so both deletes
            // apply or neither does. On failure the result is 0.
            db.delete("deck_note", deckIdFilter,
                    deckIdFilterArgs);
            deleted = db.delete("deck", deckIdFilter,
                    deckIdFilterArgs);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return deleted;
    }

}
