/*
 * Callback invoked with a Deck when that deck is selected.
 */
package it.selretra.app.callback;

import it.selretra.app.bean.Deck;

public interface DeckListener {
    void onDeckSelected(Deck deck);
}
