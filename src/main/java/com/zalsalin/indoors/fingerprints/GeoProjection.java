package com.zalsalin.indoors.fingerprints;

public class GeoProjection {

    private final double lat;
    private final double lng;

    private final double metersPerLat;
    private final double metersPerLng;

    public GeoProjection(double originLatIn, double originLngIn) {
        lat = originLatIn;
        lng = originLngIn;

        // This is meters per 1E-6 degree, measured once at the origin, so the linear projection
        // holds only near it. At the equator 1E-6 degree of latitude is about 0.111 m, and
        // longitude spacing shrinks with cos(lat).
        metersPerLat = haversineMeters(originLatIn, originLngIn, originLatIn + 1E-6, originLngIn);
        metersPerLng = haversineMeters(originLatIn, originLngIn, originLatIn, originLngIn + 1E-6);
    }

    /** Projects a longitude value to its y component in meters from the origin. */
    public double lngToY(double ln) {
        return metersPerLng * ((ln - lng) / 1E-6);
    }

    /** Projects a latitude value to its x component in meters from the origin. */
    public double latToX(double la) {
        return metersPerLat * ((la - lat) / 1E-6);
    }

    /** Converts x into its respective latitude value at the given projection. */
    public double xToLat(double x) {
        // This is the inverse of latToX, so xToLat(latToX(la)) returns la up to rounding.
        return lat + 1E-6 * (x / metersPerLat);
    }

    /** Converts y into its respective longitude value at the given projection. */
    public double yToLng(double y) {
        return lng + 1E-6 * (y / metersPerLng);
    }

    private static double toRadians(double degrees) {
        return Math.PI * degrees / 180;
    }

    /** Returns the distance two geographic coordinates are apart from each other in meters. */
    public static double haversineMeters(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6371000; // in meters
        double dLat = toRadians(lat2 - lat1);
        double dLng = toRadians(lng2 - lng1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2))
            * Math.sin(dLng / 2) * Math.sin(dLng / 2);

        // The atan2 form stays accurate even for separations as small as the 1E-6 degree steps
        // used above.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    @Override
    public String toString() {
        return String.format("(%.6f, %.6f)", lat, lng);
    }
}
