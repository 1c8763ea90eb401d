/*
 * A named point given by latitude and longitude in double precision.
 */
package it.selretra.app.bean;

public final class GeoPoint {

    public String name;
    public double latitude;
    public double longitude;
}
