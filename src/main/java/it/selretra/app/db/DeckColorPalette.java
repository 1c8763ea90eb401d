/*
 * Keeps a lazily created shared instance and returns a fixed, ordered array of twelve DeckColor
 * values.
 */
package it.selretra.app.db;

import it.selretra.app.enums.DeckColor;

public final class DeckColorPalette {

    static DeckColorPalette instance = null;

    public static DeckColorPalette getInstance() {
        if (instance == null) {
            instance = new DeckColorPalette();
        }
        return instance;
    }

    /**
     * A new array is built on each call, so changing the returned array affects no other caller.
     */
    public static DeckColor[] getDeckColors() {
        return new DeckColor[] {DeckColor.LIGHT_BLUE, DeckColor.LIGHT_PURPLE, DeckColor.LIGHT_GREEN, DeckColor.YELLOW,
                DeckColor.DARK_GREEN, DeckColor.GRAY, DeckColor.DARK_BLUE, DeckColor.RED, DeckColor.DARK_PURPLE,
                DeckColor.PINK, DeckColor.BLACK, DeckColor.GREEN};
    }

}
