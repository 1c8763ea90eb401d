/*
 * Photo metadata for a moment draft. The boxed Integer and Boolean fields can be null, while the
 * long fields default to zero.
 */
package it.selretra.app.bean;

public final class MomentDraft {

    public String focalLength;
    public String aperture;
    public String noteId;
    public String dateTime;
    public String make;
    public String exposureTime;
    public String model;
    public Integer width;
    public Integer height;
    public Integer orientation;
    public long createdTime;
    public long gpsTime;
    public Boolean flashUsed;
}
