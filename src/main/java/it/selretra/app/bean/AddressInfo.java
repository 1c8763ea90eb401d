package it.selretra.app.bean;

import android.text.TextUtils;

/**
 * One row of the per-note location table: the address parts of a note's place in one language.
 * Used as a map key, so two infos of the same country, area and locality are equal.
 */
public class AddressInfo {
    public String noteId;
    public String country;
    public String locality;
    public String sublocality;
    public String administrativeAreaLevel1;
    public String administrativeAreaLevel2;
    public String neighborhood;
    public String route;
    public String premise;
    public String airport;
    public String naturalFeature;
    public String establishment;
    public String postalCode;
    public String pointOfInterest;
    public String park;
    public String formattedAddress;
    public String language;
    /**
     * Cover photo of the place and its MediaStore id; not stored.
     */
    public String imagePath;
    public long mediaId;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AddressInfo))
            return false;
        AddressInfo info = (AddressInfo) o;
        return TextUtils.equals(country, info.country)
                && TextUtils.equals(administrativeAreaLevel1, info.administrativeAreaLevel1)
                && TextUtils.equals(locality, info.locality);
    }

    @Override
    public int hashCode() {
        return String.valueOf(country).hashCode() * 31 * 31
                + String.valueOf(administrativeAreaLevel1).hashCode() * 31 + String.valueOf(locality).hashCode();
    }

    @Override
    public String toString() {
        return String.format("AddressInfo(%s, %s, %s)", country, administrativeAreaLevel1, locality);
    }
}
