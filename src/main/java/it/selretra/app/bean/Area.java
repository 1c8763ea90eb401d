/*
 * Plain key and value strings, printed as "Area(key, value)".
 */
package it.selretra.app.bean;

public final class Area {

    public String key;
    public String value;

    @Override
    public final String toString() {
        return String.format("Area(%s, %s)", key, value);
    }
}
