package com.dorvofen.mapping.manager;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.model.RouteOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class to calculate routes between points, positions, or a combination of points and positions.
 */
class NavigationHelper {

    // TAG
    private static final String TAG = NavigationHelper.class.getSimpleName();

    // "constants"
    private static final int CUSTOM_START_POINT_ID = -1;
    /**
     * The negative start and end IDs keep the temporary points from colliding with real point IDs
     * when they are put into the same routing array.
     */
    private static final int CUSTOM_END_POINT_ID = -2;

    // Reference to the currently active points and segments.
    private LongSparseArray<NetworkPoint> points;
    /**
     * Replaced wholesale by setBuildingData, which also appends portal segments to the list it is
     * given, so the caller's list is changed in place.
     */
    private List<NetworkSegment> segments;

    // Array used to return results from Location.distanceBetween
    private final float[] distanceResult;

    /**
     * Creates a new NavigationHelper with an empty graph.
     */
    NavigationHelper() {
        points = new LongSparseArray<>();
        segments = new ArrayList<>();
        distanceResult = new float[3];
    }

    /**
     * Finds routes between the given points based on the starting and ending points. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startPointId   The ID of the starting point.
     * @param endPointId     The ID of the ending point.
     * @param accessibleOnly Whether or not the route must be accessible.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(long startPointId, long endPointId, boolean accessibleOnly) {
        // An empty exclusion array excludes nothing, so every building point takes part in the
        // route.
        return findRoutes(startPointId, endPointId, accessibleOnly, new LongSparseArray<NetworkPoint>());
    }

    /**
     * Finds routes between the given points based on the starting and ending points. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startPointId     The ID of the starting point.
     * @param endPointId       The ID of the ending point.
     * @param accessibleOnly   Whether or not the route must be accessible.
     * @param pointsToExclude  An array of points that should be excluded from the routes as waypoints.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(long startPointId, long endPointId, boolean accessibleOnly,
            LongSparseArray<NetworkPoint> pointsToExclude) {
        // Only points are filtered; segments touching an excluded point stay in the list, so the
        // calculator must cope with segments whose endpoints are missing.
        return findRoutes(addRoutingPoints(pointsToExclude), segments, startPointId, endPointId, accessibleOnly);
    }

    /**
     * Finds routes between the starting location and ending point. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startLocation     The location for the starting point.
     * @param endPointId        The ID for the ending point.
     * @param floorId           The floor ID the routes should be on.
     * @param accessibleOnly    Whether or not the route must be accessible.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(LatLng startLocation, long endPointId, long floorId, boolean accessibleOnly) {
        return findRoutes(startLocation, endPointId, floorId, accessibleOnly, new LongSparseArray<NetworkPoint>());
    }

    /**
     * Finds routes between the starting location and ending point. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startLocation     The location of the starting point.
     * @param endPointId        The ID of the ending point.
     * @param floorId           The floor ID the routes should be on.
     * @param accessibleOnly    Whether or not the route must be accessible.
     * @param pointsToExclude   An array of points to exclude from the calculation.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(LatLng startLocation, long endPointId, long floorId, boolean accessibleOnly,
            LongSparseArray<NetworkPoint> pointsToExclude) {
        // Checked before keyAt(0) below, which would otherwise index into an empty array.
        if (points.size() == 0) {
            PwLog.e(TAG, "Can't route when array of points is empty");
            return null;
        }

        // NetworkSegment needs to be broken down into start and end points
        NetworkPoint prepended = new NetworkPoint();
        prepended.id = CUSTOM_START_POINT_ID;
        prepended.floorId = floorId;
        // The temporary start point borrows the building of the lowest-keyed point, so in
        // multi-building data it may not match the building on the given floor.
        prepended.buildingId = points.get(points.keyAt(0)).buildingId;
        prepended.location = new NetworkLocation(startLocation.latitude, startLocation.longitude);
        // A location is no obstacle, so an accessible-only route can start there.
        prepended.isAccessible = true;

        LongSparseArray<NetworkPoint> routingPoints = addRoutingPoints(pointsToExclude);
        // Added after filtering, so the temporary start point can never be excluded.
        routingPoints.put(prepended.id, prepended);

        // The search runs over the points left after exclusion, so the start is never joined to a
        // point the caller asked to exclude.
        long closestPoint = findClosestPoint(addRoutingPoints(pointsToExclude), floorId, startLocation);
        // A result of -1 means no point lies on floorId; the route is abandoned rather than joined
        // across floors.
        if (closestPoint == -1) {
            return null;
        }

        NetworkSegment startSegment = new NetworkSegment(prepended, points.get(closestPoint));
        // The building segment list is copied so the temporary segments never leak into later
        // routing calls.
        List<NetworkSegment> routingSegments = new ArrayList<>(segments);
        routingSegments.add(startSegment);
        // Both directions are added because segments are directed; without the reverse the
        // temporary point could only be left, never reached.
        routingSegments.add(reverseSegment(startSegment));

        return findRoutes(routingPoints, routingSegments, CUSTOM_START_POINT_ID, endPointId, accessibleOnly);
    }

    /**
     * Finds routes between the starting point and ending location. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startPointId      The ID of the starting point.
     * @param endLocation       The location of the ending point.
     * @param floorId           The floor ID the routes should be on.
     * @param accessibleOnly    Whether or not the route must be accessible.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(long startPointId, LatLng endLocation, long floorId, boolean accessibleOnly) {
        return findRoutes(startPointId, endLocation, floorId, accessibleOnly, new LongSparseArray<NetworkPoint>());
    }

    /**
     * Finds routes between the starting point and ending location. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startPointId      The ID of the starting point.
     * @param endLocation       The location of the ending point.
     * @param floorId           The floor ID the routes should be on.
     * @param accessibleOnly    Whether or not the route must be accessible.
     * @param pointsToExclude   An array of points to exclude from the calculation.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(long startPointId, LatLng endLocation, long floorId, boolean accessibleOnly,
            LongSparseArray<NetworkPoint> pointsToExclude) {
        if (points.size() == 0) {
            PwLog.e(TAG, "Can't route when array of points is empty");
            return null;
        }

        // NetworkSegment needs to be broken down into start and end points.
        NetworkPoint appended = new NetworkPoint();
        appended.id = CUSTOM_END_POINT_ID;
        appended.floorId = floorId;
        // The end point borrows the building of the highest-keyed point, unlike the start-location
        // overload, which uses the lowest.
        appended.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        appended.location = new NetworkLocation(endLocation.latitude, endLocation.longitude);
        appended.isAccessible = true;

        LongSparseArray<NetworkPoint> routingPoints = addRoutingPoints(pointsToExclude);
        routingPoints.put(appended.id, appended);

        // Joined to the nearest point on floorId that is not excluded from routing.
        long closestPoint = findClosestPoint(addRoutingPoints(pointsToExclude), floorId, endLocation);
        if (closestPoint == -1) {
            return null;
        }

        NetworkSegment endSegment = new NetworkSegment(appended, points.get(closestPoint));
        List<NetworkSegment> routingSegments = new ArrayList<>(segments);
        routingSegments.add(endSegment);
        routingSegments.add(reverseSegment(endSegment));

        return findRoutes(routingPoints, routingSegments, startPointId, CUSTOM_END_POINT_ID, accessibleOnly);
    }

    /**
     * Creates routes between the given points based on the starting and ending points. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startLocation     The location for the starting point.
     * @param endLocation       The location for the ending point.
     * @param floorId           The floor ID the routes should be on.
     * @param accessibleOnly    Whether or not the route must be accessible.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(LatLng startLocation, LatLng endLocation, long floorId, boolean accessibleOnly) {
        return findRoutes(startLocation, endLocation, floorId, accessibleOnly, new LongSparseArray<NetworkPoint>());
    }

    /**
     * Creates routes between the given points based on the starting and ending points. Note that for inter-building or
     * inter-floor routes, connectivity points must be used.
     *
     * @param startLocation     The location for the starting point.
     * @param endLocation       The location for the ending point.
     * @param floorId           The floor ID the routes should be on.
     * @param accessibleOnly    Whether or not the route must be accessible.
     * @param pointsToExclude   An array of points to exclude from the calculation.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    Router findRoutes(LatLng startLocation, LatLng endLocation, long floorId, boolean accessibleOnly,
            LongSparseArray<NetworkPoint> pointsToExclude) {
        if (points.size() == 0) {
            PwLog.e(TAG, "Can't route when array of points is empty");
            return null;
        }

        // NetworkSegment needs to be broken down into start and end points.
        NetworkPoint endPoint = new NetworkPoint();
        endPoint.id = CUSTOM_END_POINT_ID;
        endPoint.floorId = floorId;
        endPoint.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        endPoint.location = new NetworkLocation(endLocation.latitude, endLocation.longitude);
        endPoint.isAccessible = true;

        NetworkPoint startPoint = new NetworkPoint();
        startPoint.id = CUSTOM_START_POINT_ID;
        startPoint.floorId = floorId;
        // Both temporary points take the building of the highest-keyed point.
        startPoint.buildingId = points.get(points.keyAt(points.size() - 1)).buildingId;
        startPoint.location = new NetworkLocation(startLocation.latitude, startLocation.longitude);
        startPoint.isAccessible = true;

        LongSparseArray<NetworkPoint> routingPoints = addRoutingPoints(pointsToExclude);
        routingPoints.put(endPoint.id, endPoint);
        routingPoints.put(startPoint.id, startPoint);

        LongSparseArray<NetworkPoint> notExcluded = addRoutingPoints(pointsToExclude);
        long closestPoint = findClosestPoint(notExcluded, floorId, endLocation);
        // Both ends are matched on the same floorId, so this overload only routes within one
        // floor.
        long closestPointStart = findClosestPoint(notExcluded, floorId, startLocation);
        if (closestPoint == -1 || closestPointStart == -1) {
            return null;
        }

        NetworkSegment endSegment = new NetworkSegment(endPoint, points.get(closestPoint));
        NetworkSegment startSegment = new NetworkSegment(startPoint, points.get(closestPointStart));
        List<NetworkSegment> routingSegments = new ArrayList<>(segments);
        routingSegments.add(endSegment);
        routingSegments.add(reverseSegment(endSegment));
        routingSegments.add(startSegment);
        routingSegments.add(reverseSegment(startSegment));

        return findRoutes(routingPoints, routingSegments, CUSTOM_START_POINT_ID, CUSTOM_END_POINT_ID, accessibleOnly);
    }

    /**
     * Private convenience method that finds routes between the given points based on the starting and ending points.
     *
     * @param startPointId      The ID of the starting point.
     * @param endPointId        The ID of the ending point.
     * @param accessibleOnly    Whether or not the route must be accessible.
     * @return A new {@link Router} that contains the matching routes or null if the points couldn't be matched or the
     * routes couldn't be found.
     */
    private Router findRoutes(LongSparseArray<NetworkPoint> points, List<NetworkSegment> segments,
            long startPointId, long endPointId, boolean accessibleOnly) {

        // These checks read the fields, not the parameters: the parameter array may be empty after
        // exclusion and still pass, and the start and end lookups below then fail instead.
        if (this.points == null || this.points.size() == 0) {
            PwLog.e(TAG, "cannot route with empty list of points");
            return null;
        } else if (this.segments == null || this.segments.size() == 0) {
            PwLog.e(TAG, "cannot route with empty list of segments");
            return null;
        } else {
            // Get the start and end point
            NetworkPoint start = points.get(startPointId);
            NetworkPoint end = points.get(endPointId);

            if (start == null || end == null) {
                PwLog.e(TAG, "cannot route without valid start and end points");
                return null;
            } else {
                // We found a valid supported route; create a new instance of a RouteCalculator and delegate the
                // route calculation to it.
                RouteOptions route = new RouteCalculator()
                        .points(points)
                        .segments(segments)
                        .startPoint(start)
                        .endPoint(end)
                        .accessibleOnly(accessibleOnly)
                        .calculate();

                // Return route options in a new, never empty router.
                return new Router(Collections.singleton(route));
            }
        }
    }

    /**
     * @return The internal collection of points to use in the route calculation, but filters out those that should be
     * excluded.
     */
    @NonNull
    LongSparseArray<NetworkPoint> addRoutingPoints(LongSparseArray<NetworkPoint> pointsToExclude) {
        LongSparseArray<NetworkPoint> routingPoints = new LongSparseArray<>();
        // A null field yields an empty array rather than an exception.
        if (points != null) {
            for (int i = 0; i < points.size(); i++) {
                NetworkPoint currentPoint = points.valueAt(i);
                if (!shouldExcludePoint(currentPoint, pointsToExclude)) {
                    routingPoints.put(points.keyAt(i), currentPoint);
                }
            }
        }
        return routingPoints;
    }

    /**
     * @return True if the given point <code>p</code> should be excluded, and false otherwise. Points will be excluded
     * if <code>p</code> is equal to any point contained in <code>pointsToExclude</code>; a null point is never
     * excluded.
     */
    boolean shouldExcludePoint(NetworkPoint p, LongSparseArray<NetworkPoint> pointsToExclude) {
        if (p == null || pointsToExclude == null || pointsToExclude.size() == 0) {
            return false;
        }

        for (int i = 0; i < pointsToExclude.size(); i++) {
            NetworkPoint current = pointsToExclude.valueAt(i);
            // Matching is by NetworkPoint.equals, not by the keys of pointsToExclude, so the keys
            // given by the caller are ignored.
            if (p.equals(current)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the key of the nearest point on floorId, or -1 when no point is on that floor. Among
     * equal distances the first one found wins, because the comparison is strict.
     */
    private long findClosestPoint(LongSparseArray<NetworkPoint> points, long floorId, LatLng location) {
        long pointId = -1;
        // Starting at Float.MAX_VALUE lets any finite distance win the first comparison.
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            NetworkPoint point = points.valueAt(i);

            // Ignore points not on the given floor
            if (point.floorId != floorId) {
                continue;
            }

            // A point with a null location would throw here; every point on the floor is assumed
            // to have one.
            float distance = Utils.distanceBetween(location.latitude, location.longitude,
                    point.location.latitude, point.location.longitude);
            if (Float.compare(distance, nearestDistance) < 0) {
                nearestDistance = distance;
                pointId = points.keyAt(i);
            }
        }

        return pointId;
    }

    /**
     * Stores the arrays by reference and then appends portal segments to the caller's segment
     * list.
     */
    void setBuildingData(LongSparseArray<NetworkPoint> points, List<NetworkSegment> segments) {
        this.points = points;
        this.segments = segments;

        // Add special "magic" segments between connectivity points with an identical portalId, but different
        // levels, and push the magic segment onto the list of segments.
        for (int i = 0; i < this.points.size(); i++) {
            NetworkPoint point = this.points.valueAt(i);

            String portalId = point.portalId;
            if (portalId != null && !portalId.isEmpty()) {

                // Search the list of points for other points with the same portalId on a different level
                for (int j = 0; j < this.points.size(); j++) {
                    NetworkPoint p2 = this.points.valueAt(j);
                    // Each matching pair is visited from both sides, so one segment is made per
                    // direction; for a portal on levels 1 and 2 that gives 1→2 and 2→1.
                    if (point.id != p2.id && portalId.equals(p2.portalId) && point.level != p2.level) {
                        // Matching point! Create a new segment and add it using addSegment, but only if it's
                        // not already in the segments array.
                        NetworkSegment ns = new NetworkSegment(point, p2);
                        // Depends on NetworkSegment.equals, so repeated calls with the same list
                        // do not add duplicate portal segments.
                        if (!this.segments.contains(ns)) {
                            addSegment(ns);
                        }
                    }
                }
            }
        }
    }

    /**
     * Segments whose endpoints are not among the points are logged and dropped, not added.
     */
    private void addSegment(NetworkSegment segment) {
        // Set the segment's distance
        NetworkPoint start = points.get(segment.startPointId);
        NetworkPoint end = points.get(segment.endPointId);
        if (start != null && end != null) {
            Location.distanceBetween(start.location.latitude, start.location.longitude,
                    end.location.latitude, end.location.longitude,
                    distanceResult);
            // The distance is the straight-line surface distance, so a portal between levels at
            // the same position gets a length of 0.
            segment.distance = distanceResult[0];
            segments.add(segment);
        } else {
            PwLog.e(TAG, "Unknown start or end point ids for segment: " + segment);
        }
    }

    private NetworkSegment reverseSegment(NetworkSegment s) {
        // Copies the stored distance, so the reverse segment has the same cost as the forward one.
        return new NetworkSegment(s.endPointId, s.startPointId, s.distance);
    }
}
