/*
 * Three deck filter values: without a deck, with a deck, or all of them.
 */
package it.selretra.app.model.interfaces;

public enum DeckMarker {
    NO_DECK,
    WITH_DECK,
    ALL
}
