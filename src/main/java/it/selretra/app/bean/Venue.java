/*
 * Serializable place record with contact details, coordinates, icon, types, cover and the raw
 * response text.
 */
package it.selretra.app.bean;

import java.io.Serializable;

public class Venue implements Serializable {

	public long id;
    public String phoneNumber;
    public String address;
    public String icon;
    public String types;
    public String rawResponse;
    public double latitude;
    public double longitude;
    public String coverUrl;
    public String placeId;
    public String name;
    public String website;

    /**
     * Prints placeId, name, address and phone only. The coordinates and the raw response are
     * omitted.
     */
    public String toString() {
        return String.format("Venue(%s, %s, %s, %s)", placeId, name, address, phoneNumber);
    }
}
