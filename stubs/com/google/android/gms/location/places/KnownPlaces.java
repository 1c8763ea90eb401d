/*
 * Stand-in for Google Play services (absent here: it talks to the Google Play services app and
 * Google's servers). Only the members the app calls, under the names it calls them by (some are
 * the obfuscated names of the build the app was made against; the comment says which real member
 * each one is). Places answers from the small place list in KnownPlaces.
 */
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the stand-in knows: id, name, address, phone, website, latitude, longitude, types
 * (place type codes, comma-separated), tab-separated; an empty field is absent.
 */
final class KnownPlaces {
    private static final String[] ROWS = {
        "ChIJrRMgU7ZhLxMRxAOFkC7I8Sg\tColosseum\tPiazza del Colosseo, 1, 00184 Roma RM, Italy\t+39 06 3996 7700\thttps://parcocolosseo.it/\t41.8902\t12.4922\t66,1013",
        "ChIJD3uTd9hx5kcR1IQvGfr8dbk\tLouvre Museum\tRue de Rivoli, 75001 Paris, France\t+33 1 40 20 50 50\thttps://www.louvre.fr/\t48.8606\t2.3376\t66,1013",
        "ChIJ4zGFAZpYwokRGUGph3Mf37k\tCentral Park\tNew York, NY, USA\t\thttps://www.centralparknyc.org/\t40.7829\t-73.9654\t69,1013",
        "ChIJ6W3FzTRydkgRZ0H2Q1VT548\tHeathrow Airport\tLongford, Hounslow TW6, UK\t+44 844 335 1801\thttps://www.heathrow.com/\t51.4700\t-0.4543\t2",
        "ChIJC3Cf2PuLGGAROO00ukl8JwA\tTokyo Station\t1 Chome Marunouchi, Chiyoda City, Tokyo 100-0005, Japan\t+81 50-2016-1603\t\t35.6812\t139.7671\t92",
        "ChIJ7b2l1eVS8DURSiSl4sMw-vE\tForbidden City\t4 Jingshan Front St, Dongcheng, Beijing, China\t+86 10 8500 7421\thttps://www.dpm.org.cn/\t39.9163\t116.3972\t66,1013",
        "ChIJw____96GhYARCVVwg5cT7c0\tGolden Gate Bridge\t\t\thttps://www.goldengate.org/\t37.8199\t-122.4783\t1013",
        "ChIJ3S-JXmauEmsRUcIaWtf4MzE\tSydney Opera House\tBennelong Point, Sydney NSW 2000, Australia\t+61 2 9250 7111\thttps://www.sydneyoperahouse.com/\t-33.8568\t151.2153\t1013",
    };

    private KnownPlaces() {
    }

    static List<d> all() {
        List<d> places = new ArrayList<d>();
        for (String row : ROWS) {
            String[] f = row.split("\t", -1);
            List<Integer> types = new ArrayList<Integer>();
            for (String type : f[7].split(",")) {
                types.add(Integer.valueOf(type));
            }
            places.add(new d(f[0], f[1], empty(f[2]), empty(f[3]), empty(f[4]),
                    Double.parseDouble(f[5]), Double.parseDouble(f[6]), types));
        }
        return places;
    }

    private static String empty(String field) {
        return field.isEmpty() ? null : field;
    }
}
