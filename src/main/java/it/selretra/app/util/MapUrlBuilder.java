/*
 * Builds a static map image URL centred on a point with one red mid-sized marker, at zoom 13 and
 * 332 by 186 pixels.
 */
package it.selretra.app.util;

public final class MapUrlBuilder {

    public static String buildStaticMapUrl(double latitude, double longitude) {
        String ret = null;

        // A point at exactly 0,0 is treated as no location and gives null.
        if (latitude != 0 || longitude != 0) {
            final int MAP_ZOOM = 13;
            final String MAP_SENSOR = "false";
            final int MAP_WIDTH = 332;
            final int MAP_HEIGHT = 186;
            // %7C is the URL-encoded pipe between marker options; for 45.5, 9.2 the marker value
            // is size:mid%7Ccolor:red%7C45.5,9.2.
            final String MAP_OTPION = "size:mid%7Ccolor:red%7C";

            StringBuilder sb = new StringBuilder();
            sb.append("http://maps.googleapis.com/maps/api/staticmap?");
            sb.append(String.format("center=%s,%s", String.valueOf(latitude),
                    String.valueOf(longitude)));
            sb.append("&");
            sb.append(String.format("zoom=%d", MAP_ZOOM)).append("&");
            sb.append(String.format("markers=%s", MAP_OTPION + latitude + "," + longitude))
                    .append("&");
            sb.append(String.format("size=%dx%d", MAP_WIDTH, MAP_HEIGHT)).append("&");
            sb.append(String.format("sensor=%s", MAP_SENSOR));
            ret = sb.toString();
        }
        return ret;
    }
}
