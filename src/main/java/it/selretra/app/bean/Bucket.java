/*
 * Serializable record of a media bucket with an id, name, cover URL and item count, usable as a
 * DataLoader source. Equality and hash both come from the id.
 */
package it.selretra.app.bean;

import it.selretra.app.loader.DataLoader;

import java.io.Serializable;

public class Bucket implements Serializable, DataLoader.Source {

    private static final long serialVersionUID = 6999828792440291360L;

    public long id;

    public String name;

    public String coverUrl = null;

    public int count = 0;

    @Override
    public boolean equals(Object o) {
        if (o != null && (o instanceof Bucket)) {
            Bucket obj = (Bucket) o;
            // A bucket with an id of zero or below never counts as equal to anything, not even
            // itself.
            return id > 0 && obj.id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

}
