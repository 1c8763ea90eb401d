/*
 * Turns a latitude and longitude into a short comma-separated place description, using the
 * platform Geocoder in the default locale.
 */
package it.selretra.app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class AddressHelper {

    public static String reverseGeocode(Context context, double latitude, double longitude) {
        StringBuilder sb = new StringBuilder();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addressList = null;

        try {
            // Only one result is requested, and only its first address is used.
            addressList = geocoder.getFromLocation(latitude, longitude, 1);
            Logger.logDebug("address", "addresses >>>>>> " + addressList);
            if (addressList != null && !addressList.isEmpty()) {
                Address address = addressList.get(0);

                String addressLine = address.getThoroughfare();
                String country = address.getCountryName();
                String name = address.getFeatureName();
                String city = address.getLocality();

                // Parts go in the order feature name, street, locality, country, and each empty
                // part is skipped; with feature A, no street, locality B and country C the result
                // is A,B,C.
                if (!TextUtils.isEmpty(name)) {
                    sb.append(name).append(",");
                }
                if (!TextUtils.isEmpty(addressLine)) {
                    sb.append(addressLine).append(",");
                }
                if (!TextUtils.isEmpty(city)) {
                    sb.append(city).append(",");
                }
                if (!TextUtils.isEmpty(country)) {
                    sb.append(country).append(",");
                }
                // Drops the single trailing comma left by the last appended part.
                if (!TextUtils.isEmpty(sb.toString()) && sb.toString().endsWith(",")) {
                    sb.deleteCharAt(sb.length() - 1);
                }
            } else {
                return null;
            }

        } catch (IOException e) {
            // swallow
        }

        // An IOException from the lookup leaves nothing appended, so that case returns an empty
        // string, while an empty address list returns null.
        return sb.toString();
    }

}
