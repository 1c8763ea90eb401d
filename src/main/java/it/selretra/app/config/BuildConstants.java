/*
 * Declares the app editions, each of which renders as a short string code, and fixes this build's
 * edition as a constant.
 */
package it.selretra.app.config;

public class BuildConstants extends BuildConfigBase {

    public enum APP_EDITION {
        UNKNOWN,
        GLOBAL,
        CHINA,
        ALL;

        @Override
        public final String toString() {
            final String retStr;
                // GLOBAL yields the empty string, so appending its code adds nothing; UNKNOWN has
                // no case of its own and reaches default, giving "none".
                switch (this) {
                case GLOBAL:
                    retStr = "";
                    break;
                case CHINA:
                    retStr = "cn";
                    break;
                case ALL:
                    retStr = "all";
                    break;
                default:
                    retStr = "none";
                    break;
            }
            return retStr;
        }
    }

    /**
     * This is static final, so every reader sees one fixed edition for the whole build.
     */
    public static final APP_EDITION edition = APP_EDITION.GLOBAL;
}
