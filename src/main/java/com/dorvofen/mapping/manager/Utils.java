package com.dorvofen.mapping.manager;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Map helpers for the manager: web-Mercator world coordinates (a 256-unit world at zoom 0, the
 * projection of the floor tiles) and great-circle headings and offsets on a spherical earth.
 * Headings are in degrees clockwise from north, in [-180, 180); distances are in metres.
 */
final class Utils {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371009;
    private static final double WORLD_SIZE = 256;

    private Utils() {
    }

    /**
     * Web-Mercator y of a latitude; the equator maps to 128 and y grows southwards.
     */
    static double lat2y(double lat) {
        double latRad = Math.toRadians(lat);
        // Latitude 0 gives log(0 + 1) = 0, hence 128. About ±85.0511° reaches 0 and 256, and at
        // ±90° the result is not finite.
        return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * WORLD_SIZE;
    }

    /**
     * Web-Mercator x of a longitude: -180..180 maps to 0..256.
     */
    static double lon2x(double lon) {
        // For example, longitude 90 gives 270 / 360 × 256 = 192.
        return (lon + 180) / 360 * WORLD_SIZE;
    }

    /**
     * The latitude of a web-Mercator y, the inverse of {@link #lat2y(double)}.
     */
    static double y2lat(double y) {
        // A y of 0 gives atan(sinh(π)), about 85.0511°, the top edge of the world.
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD_SIZE))));
    }

    /**
     * The longitude of a web-Mercator x, the inverse of {@link #lon2x(double)}.
     */
    static double x2lng(double x) {
        return x / WORLD_SIZE * 360 - 180;
    }

    /**
     * @return the web-Mercator points of the given locations, in order
     */
    static List<Vector2D> convertToPoint(List<LatLng> locations) {
        List<Vector2D> points = new ArrayList<>(locations.size());
        for (LatLng location : locations) {
            points.add(new Vector2D(lon2x(location.longitude), lat2y(location.latitude)));
        }
        return points;
    }

    /**
     * @return the distance in metres between two locations on the earth
     */
    static float distanceBetween(double startLatitude, double startLongitude,
                                 double endLatitude, double endLongitude) {
        float[] results = new float[1];
        // Location.distanceBetween measures on the WGS84 ellipsoid while computeOffset uses a
        // sphere, so the two can disagree slightly. results[0] holds the distance, and a
        // one-element array asks for nothing else.
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }

    /**
     * @return the heading at {@code from} of the shortest path to {@code to}
     */
    static double computeHeading(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double toLat = Math.toRadians(to.latitude);
        double deltaLng = Math.toRadians(to.longitude - from.longitude);
        // atan2 returns (-π, π]; wrapHeading then turns due south, 180°, into -180°.
        double heading = Math.atan2(Math.sin(deltaLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(deltaLng));
        return wrapHeading(Math.toDegrees(heading));
    }

    /**
     * @return the location reached from {@code from} after {@code distance} metres on the given
     * heading
     */
    static LatLng computeOffset(LatLng from, double distance, double heading) {
        // This is the arc angle in radians: 1000 m gives about 0.000157.
        double angle = distance / EARTH_RADIUS;
        double headingRad = Math.toRadians(heading);
        double fromLat = Math.toRadians(from.latitude);
        double sinLat = Math.sin(fromLat) * Math.cos(angle)
                + Math.cos(fromLat) * Math.sin(angle) * Math.cos(headingRad);
        double toLat = Math.asin(sinLat);
        double deltaLng = Math.atan2(Math.sin(headingRad) * Math.sin(angle) * Math.cos(fromLat),
                Math.cos(angle) - Math.sin(fromLat) * sinLat);
        return new LatLng(Math.toDegrees(toLat), wrapLongitude(from.longitude + Math.toDegrees(deltaLng)));
    }

    /**
     * @return the location from which {@code distance} metres on the given heading (the heading at
     * the start) lead to {@code to}, or null if there is none
     */
    static LatLng computeOffsetOrigin(LatLng to, double distance, double heading) {
        double angle = distance / EARTH_RADIUS;
        double headingRad = Math.toRadians(heading);
        double toLat = Math.toRadians(to.latitude);
        // sin(toLat) = a sin(fromLat) + b cos(fromLat) = r sin(fromLat + phase)
        double a = Math.cos(angle);
        double b = Math.sin(angle) * Math.cos(headingRad);
        double r = Math.sqrt(a * a + b * b);
        double phase = Math.atan2(b, a);
        double ratio = Math.sin(toLat) / r;
        // A ratio outside [-1, 1] means no start latitude can reach to, so there is no origin.
        if (Math.abs(ratio) > 1) {
            return null;
        }
        double fromLat = Math.asin(ratio) - phase;
        // asin gives one of two solutions. When it falls outside ±90°, the other one, π − asin −
        // phase, is tried.
        if (Math.abs(fromLat) > Math.PI / 2) {
            fromLat = Math.PI - Math.asin(ratio) - phase;
            if (Math.abs(fromLat) > Math.PI / 2) {
                return null;
            }
        }
        double deltaLng = Math.atan2(Math.sin(headingRad) * Math.sin(angle) * Math.cos(fromLat),
                Math.cos(angle) - Math.sin(fromLat) * Math.sin(toLat));
        return new LatLng(Math.toDegrees(fromLat), wrapLongitude(to.longitude - Math.toDegrees(deltaLng)));
    }

    /**
     * @return the heading turned by {@code offset} degrees (positive is clockwise)
     */
    static double computeHeadingOffset(double heading, double offset) {
        return wrapHeading(heading + offset);
    }

    private static double wrapHeading(double heading) {
        // Java's % keeps the dividend's sign, hence the correction. For example, 190 gives 10 −
        // 180 = -170, and -190 gives -10 + 360 − 180 = 170.
        double wrapped = (heading + 180) % 360;
        if (wrapped < 0) {
            wrapped += 360;
        }
        return wrapped - 180;
    }

    private static double wrapLongitude(double longitude) {
        return wrapHeading(longitude);
    }
}
