/*
 * Projection of four share-statistics columns, keyed by app name.
 */
package it.selretra.app.model;

public final class ShareStatsProjection {
    public static final String[] shareStatsProjection = new String[] {"app_name", "share_count",
            "share_photo_count", "last_share_time"};
}
