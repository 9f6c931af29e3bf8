package com.dorvofen.mapping.manager;

import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;

import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.mapping.model.RouteStepOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the shortest route between two points using the Dijkstra algorithm.
 */
final class RouteCalculator {

    private static final String TAG = "RouteCalculator";

    private List<NetworkSegment> segments;
    private LongSparseArray<NetworkPoint> points;
    private NetworkPoint startPoint;
    private NetworkPoint endPoint;
    private boolean accessibleOnly = false;
    /**
     * -1 means any floor; any other value keeps the search to that floor only.
     */
    private long floorId = -1L;

    private final Set<NetworkPoint> settledNodes = new HashSet<>();
    private final Set<NetworkPoint> unSettledNodes = new HashSet<>();
    private final Map<NetworkPoint, NetworkPoint> predecessors = new ArrayMap<>();
    private final Map<NetworkPoint, Float> distance = new ArrayMap<>();

    public RouteCalculator() {
    }

    /**
     * Resets the internal state of the calculator.
     */
    public void resetState() {
        // predecessors is cleared in execute, not here.
        distance.clear();
        unSettledNodes.clear();
        settledNodes.clear();
    }

    /**
     * Sets of all possible segments to be used for the calculations. Ordering is irrelevant.
     */
    public RouteCalculator segments(List<NetworkSegment> segments) {
        // account for undirected segments by adding the reverse segment
        this.segments = new ArrayList<>(segments.size() * 2);
        for (NetworkSegment segment : segments) {
            this.segments.add(segment);
            this.segments.add(new NetworkSegment(segment.endPointId, segment.startPointId, segment.distance));
        }
        return this;
    }

    /**
     * All of the points in the building.
     */
    public RouteCalculator points(LongSparseArray<NetworkPoint> points) {
        this.points = points;
        return this;
    }

    /**
     * All of the points in the building.
     */
    public RouteCalculator points(Collection<? extends NetworkPoint> points) {
        this.points = new LongSparseArray<>(points.size());
        for (NetworkPoint point : points) {
            this.points.put(point.id, point);
        }
        return this;
    }

    /**
     * The point at the beginning of the route.
     */
    public RouteCalculator startPoint(NetworkPoint startPoint) {
        this.startPoint = startPoint;
        return this;
    }

    /**
     * The point at the end of the route.
     */
    public RouteCalculator endPoint(NetworkPoint endPoint) {
        this.endPoint = endPoint;
        return this;
    }

    /**
     * Restrict the routing to only accessible paths.
     */
    public RouteCalculator accessibleOnly(boolean accessibleOnly) {
        this.accessibleOnly = accessibleOnly;
        return this;
    }

    /**
     * Run route calculations on background thread.
     *
     * @param callback receives the route or the failure
     */
    public void calculate(final Callback<RouteOptions> callback) {
        new AsyncTask<Void, Void, RouteOptions>() {
            @Override
            protected RouteOptions doInBackground(Void... params) {
                // The work runs on a background thread over shared fields, so the setters must not
                // be called until the callback has fired.
                return RouteCalculator.this.calculate();
            }

            @Override
            protected void onPostExecute(RouteOptions routeOptions) {
                if (routeOptions == null) {
                    callback.onFailure(new Exception("Failed to create routes"));
                } else {
                    callback.onSuccess(routeOptions);
                }
            }
        }.execute();
    }

    public RouteOptions calculate() {
        RouteOptions route = null;

        if (startPoint == null || endPoint == null) {
            return route;
        }

        // try a single floor route first
        if (startPoint.floorId == endPoint.floorId) {
            floorId = startPoint.floorId;
            route = execute();
        }

        // multi-floor route
        if (route == null) {
            // Here the floor check is turned off so that paths through other floors are allowed.
            floorId = -1;
            route = execute();
        }
        return route;
    }

    private RouteOptions execute() {
        // clear out prior run's data
        settledNodes.clear();
        unSettledNodes.clear();
        distance.clear();
        predecessors.clear();

        // Dijkstra Algorithm
        distance.put(startPoint, 0f);
        unSettledNodes.add(startPoint);
        // Without a stop at endPoint, every point that can be reached gets settled.
        while (unSettledNodes.size() > 0) {
            NetworkPoint node = getMinimum(unSettledNodes);
            settledNodes.add(node);
            unSettledNodes.remove(node);
            findMinimalDistance(node);
        }

        // get shortest path
        LinkedList<NetworkPoint> path = new LinkedList<>();
        NetworkPoint step = endPoint;
        // Check if a path exists
        if (predecessors.get(step) == null) {
            return null;
        }
        path.add(step);
        while (predecessors.get(step) != null) {
            step = predecessors.get(step);
            path.add(step);
        }

        // convert from network model to app model
        List<PointOptions> pathPoints = new ArrayList<>();
        boolean accessible = true;
        // put the points in reverse order (from beginning to end)
        for (int i = path.size() - 1; i >= 0; i--) {
            PointOptions poi = NetworkTranslator.toPointOptions(path.get(i));
            accessible &= poi.isAccessible();
            pathPoints.add(poi);
        }

        // create steps from points
        List<RouteStepOptions> steps = ManeuverHelper.createSteps(pathPoints);
        List<RouteManeuverOptions> maneuvers = ManeuverHelper.createManeuvers(steps);
        return new RouteOptions()
                .startPointId(startPoint.id)
                .endPointId(endPoint.id)
                .isAccessible(accessible)
                .points(pathPoints)
                .steps(steps)
                .maneuvers(maneuvers);
    }

    private void findMinimalDistance(NetworkPoint node) {
        List<NetworkPoint> adjacentPoints = getNeighbors(node);
        // The filters below check the target only, so an inaccessible or off-floor start point can
        // still be left.
        for (NetworkPoint target : adjacentPoints) {
            // get total distance including current path
            float dst = getShortestDistance(node) + getDistance(node, target);
            // skip inaccessible points when only accessible paths are allowed
            if (accessibleOnly && !target.isAccessible) {
                continue;
            }
            // exclude mixed-floor path and will start with shortest path on floor first
            if (floorId != -1 && floorId != target.floorId) {
                continue;
            }
            // A target is updated only when the new distance is strictly shorter, so of two equal
            // paths the first one found stays.
            if (Float.compare(getShortestDistance(target), dst) <= 0) {
                continue;
            }
            distance.put(target, dst);
            predecessors.put(target, node);
            unSettledNodes.add(target);
        }
    }

    private float getDistance(NetworkPoint node, NetworkPoint target) {
        // Scans every segment on each call, so a search costs about points times segments times
        // degree; the reversed copies mean an edge is always found.
        for (NetworkSegment edge : segments) {
            if (edge.startPointId == node.id && edge.endPointId == target.id) {
                return edge.distance;
            }
        }
        throw new RuntimeException("Shouldn't happen");
    }

    private List<NetworkPoint> getNeighbors(NetworkPoint node) {
        List<NetworkPoint> neighbors = new ArrayList<>();
        for (NetworkSegment edge : segments) {
            // A segment whose end id is not among the points (an excluded point) gives null here
            // and is not followed.
            NetworkPoint endPoint = points.get(edge.endPointId);
            if (edge.startPointId == node.id && endPoint != null && !isSettled(endPoint)) {
                neighbors.add(endPoint);
            }
        }
        return neighbors;
    }

    private boolean isSettled(NetworkPoint point) {
        return settledNodes.contains(point);
    }

    /**
     * Linear scan over the unsettled set; an unvisited point counts as Float.MAX_VALUE.
     */
    private NetworkPoint getMinimum(Set<NetworkPoint> points) {
        NetworkPoint minimum = null;
        for (NetworkPoint point : points) {
            if (minimum == null) {
                minimum = point;
            } else {
                if (getShortestDistance(point) < getShortestDistance(minimum)) {
                    minimum = point;
                }
            }
        }
        return minimum;
    }

    private float getShortestDistance(NetworkPoint point) {
        Float d = distance.get(point);
        return d != null ? d : Float.MAX_VALUE;
    }
}
