package de.calvavio.norcamps.util;

import java.util.Locale;

/**
 * Coordinate helpers: great-circle distance, degree/minute/second display and EXIF parsing.
 */
public class GeoUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Great-circle distance in km between two points given in decimal degrees.
     */
    public static float haversineDistanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /**
     * E.g. 59.9133 gives 59° 54' 47.9" N. Null gives an empty text.
     */
    public static String formatLatitude(Double lat) {
        return lat == null ? "" : toDms(lat) + (lat < 0 ? " S" : " N");
    }

    /**
     * E.g. -3.5 gives 3° 30' 0.0" W. Null gives an empty text.
     */
    public static String formatLongitude(Double lon) {
        return lon == null ? "" : toDms(lon) + (lon < 0 ? " W" : " E");
    }

    /**
     * Parses an EXIF GPS rational triple "d/1,m/1,s/100" into unsigned decimal degrees.
     */
    public static double parseCoordinate(String rational) {
        String[] parts = rational.split(",", 3);
        double result = 0;
        double divisor = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/", 2);
            double value = Double.parseDouble(fraction[0]);
            if (fraction.length > 1) {
                value /= Double.parseDouble(fraction[1]);
            }
            result += value / divisor;
            divisor *= 60;
        }
        return result;
    }

    private static String toDms(double value) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        double minutesFull = (abs - degrees) * 60;
        int minutes = (int) minutesFull;
        double seconds = (minutesFull - minutes) * 60;
        return String.format(Locale.US, "%d° %d' %.1f\"", degrees, minutes, seconds);
    }
}
