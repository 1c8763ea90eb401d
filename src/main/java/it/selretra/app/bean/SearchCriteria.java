package it.selretra.app.bean;

import java.util.List;

public final class SearchCriteria {

    public String query;
    public String language;
    public boolean includeHidden;
    /**
     * Only minimum bounds are held; there is no maximum latitude or longitude.
     */
    public double minLatitude;
    public double minLongitude;
    public List<Tag> tags;
    public int limit;
    public int offset;
}
