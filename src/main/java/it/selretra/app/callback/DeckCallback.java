package it.selretra.app.callback;

import it.selretra.app.bean.Deck;

/**
 * Told when a deck has been created from a picker's dialog.
 */
public interface DeckCallback {

    void dismissDialog();

    void onDeckCreated(Deck deck);
}
