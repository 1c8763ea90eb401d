package it.selretra.app.bean;

public final class MomentDraft {

    public String id;
    public String title;
    public String description;
    public String folder;
    public String location;
    public String mimeType;
    public String coverPath;
    /**
     * These are boxed so they can be null, which the primitive time fields cannot be.
     */
    public Integer width;
    public Integer height;
    public Integer orientation;
    public long takenTime;
    public long modifiedTime;
    public Boolean isHidden;
}
