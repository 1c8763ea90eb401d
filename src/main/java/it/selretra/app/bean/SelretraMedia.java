/*
 * Serializable record of one media file. It holds path, bucket, name, type, size in pixels and
 * bytes, timestamps, orientation and optional coordinates.
 */
package it.selretra.app.bean;

import java.io.Serializable;

public class SelretraMedia implements Serializable {

    private static final long serialVersionUID = 6999828792440291364L;
    
    public long id;
    
    public String path;
    
    public String bucket;
    
    public String fileName;
    
    public String bucketId;
    
    public String type;
    
    public int width;
    
    public int height;
    
    public long date_added;
    
    public long date_taken;
    
    public long date_modified;
    
    public int orientation;
    
    public long size;
    
    /**
     * Boxed Doubles start out null, so a missing coordinate can be told apart from a real zero.
     */
    public Double longitude = null;
    
    public Double latitude = null;
    
}
