/*
 * Maps each deck color constant to its Android color resource id, so callers keep the enum and
 * look up a drawable color only when needed.
 */
package it.selretra.app.enums;

import it.selretra.app.R;

public enum DeckColor {
    BLACK, LIGHT_BLUE, GREEN, LIGHT_PURPLE, LIGHT_GREEN, YELLOW, DARK_GREEN, GRAY, DARK_BLUE, RED, PINK, DARK_PURPLE, TRANSPARENT;

    /**
     * A null color throws NullPointerException, because switching on an enum reads its ordinal;
     * every constant except TRANSPARENT has its own case.
     */
    public static int getColorRes(DeckColor color) {
        switch (color) {
            case BLACK:
                return R.color.deck_color_black;
            case LIGHT_BLUE:
                return R.color.deck_color_light_blue;
            case GREEN:
                return R.color.deck_color_green;
            case LIGHT_PURPLE:
                return R.color.deck_color_light_purple;
            case LIGHT_GREEN:
                return R.color.deck_color_light_green;
            case YELLOW:
                return R.color.deck_color_yellow;
            case DARK_GREEN:
                return R.color.deck_color_dark_green;
            case GRAY:
                return R.color.deck_color_gray;
            case DARK_BLUE:
                return R.color.deck_color_dark_blue;
            case RED:
                return R.color.deck_color_red;
            case PINK:
                return R.color.deck_color_pink;
            case DARK_PURPLE:
                return R.color.deck_color_dark_purple;
            // TRANSPARENT shares the default branch, so a constant added later without its own
            // case also gets the transparent color instead of failing.
            case TRANSPARENT:
            default:
                return R.color.transparent;
        }
    }
}
