/*
 * Public fields describing a search: cover, title, a this-day-in-history flag, coordinates, tags,
 * icon resource and a note count.
 */
package it.selretra.app.bean;

import java.util.List;

public final class SearchCriteria {

    public String coverPath;
    public String title;
    public boolean thisDayInHistory;
    public double latitude;
    public double longitude;
    public List<Tag> tags;
    public int iconRes;
    public int noteCount;
}
