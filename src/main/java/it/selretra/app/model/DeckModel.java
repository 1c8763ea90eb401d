/*
 * Maps a cursor row to a Deck, reading the four columns listed in deckProjection.
 */
package it.selretra.app.model;

import android.database.Cursor;
import android.text.TextUtils;

import it.selretra.app.bean.Deck;
import it.selretra.app.util.Logger;

public final class DeckModel {
    public static final String[] deckProjection = new String[] {"deck_id", "deck_name", "color", "hide_status"};

    public static Deck deckFromCursor(final Cursor cursor) {
        Deck deck = null;
        // Returns null when deck_id is absent (index -1), SQL NULL or empty. Otherwise deck_id
        // stays a string and hide_status is read as an int.
        if (cursor.getColumnIndex("deck_id")!= -1&& !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("deck_id")))) {
            Logger.logDebug("DeckModel", ">>> new deck");
            deck = new Deck();
            deck.deckId = cursor.getString(cursor.getColumnIndex("deck_id"));
            deck.deckName = cursor.getString(cursor.getColumnIndex("deck_name"));
            deck.color = cursor.getString(cursor.getColumnIndex("color"));
            deck.hideStatus = cursor.getInt(cursor.getColumnIndex("hide_status"));
        }

        return deck;
    }
}
