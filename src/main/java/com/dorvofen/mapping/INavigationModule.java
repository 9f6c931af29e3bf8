package com.dorvofen.mapping;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.mapping.model.PwBuilding;

import java.util.ArrayList;

/**
 * Contract to interact with underlying navigation API
 * that knows how to create routes, etc.
 *
 */
interface INavigationModule {
    /**
     * Prefetches the segments of the given building.
     */
    public void prefetchSegments(Context context, PwBuilding building);

    /**
     * Prefetches the points of the given building.
     */
    public void prefetchPoints(Context context, long buildingId);

    /**
     * Stops any running prefetch.
     */
    public void stopPrefetching();

    /**
     * Creates a route between two points.
     */
    public void createRoute(
            long startPointId,
            long endPointId,
            boolean isAccessible,
            PwRouteCallback callback,
            ArrayList<Integer> waypoints);

    /**
     * Creates a route between two points, with a location for the end point.
     */
    public void createRoute(
            long startPointId,
            long endPointId,
            LatLng endPointLocation,
            boolean isAccessible,
            PwRouteCallback callback,
            ArrayList<Integer> waypoints);

    /**
     * Creates a route between two points, with a location for the start point.
     */
    public void createRoute(
            long startPointId,
            LatLng startPointLocation,
            long endPointId,
            boolean isAccessible,
            PwRouteCallback callback,
            ArrayList<Integer> waypoints);

    /**
     * Creates a route between two points, with locations for both points.
     */
    public void createRoute(
            long startPointId,
            LatLng startPointLocation,
            long endPointId,
            LatLng endPointLocation,
            boolean isAccessible,
            PwRouteCallback callback,
            ArrayList<Integer> waypoints);
}
