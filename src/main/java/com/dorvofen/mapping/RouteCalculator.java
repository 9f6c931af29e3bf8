package com.dorvofen.mapping;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.mapping.model.PwPoint;
import com.dorvofen.mapping.model.PwRoute;
import com.dorvofen.mapping.model.Segment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Calculates route between two points.
 */
class RouteCalculator {

    private static final String TAG = "RouteCalculator";

    // settledNodes holds the points whose shortest distance from the source is final.
    private HashSet<PwPoint> settledNodes = new HashSet<PwPoint>();
    // unSettledNodes holds the points reached from the source whose shortest distance
    // is not final yet.
    private HashSet<PwPoint> unSettledNodes = new HashSet<PwPoint>();
    // distanceMap holds the shortest known distance from the source to each point.
    private ArrayMap<PwPoint, Float> distanceMap = new ArrayMap<PwPoint, Float>();
    /**
     * Maps each reached point to the point it was reached from on its shortest known path. The
     * source has no entry.
     */
    private ArrayMap<PwPoint, PwPoint> predecessors = new ArrayMap<PwPoint, PwPoint>();

    /**
     * The segments used by the search, replaced by the floor filter and by the whole-map fallback.
     */
    private ArrayList<Segment> mSegmentMap;
    /**
     * The points used by the search. Lookups go by point id.
     */
    private LongSparseArray<PwPoint> mPointsMap;

    public RouteCalculator() {
        settledNodes = new HashSet<PwPoint>();
        unSettledNodes = new HashSet<PwPoint>();
        distanceMap = new ArrayMap<PwPoint, Float>();
        predecessors = new ArrayMap<PwPoint, PwPoint>();
    }

    /**
     * Calculates the route between two points.  Will return an error if unable to generate a route.
     * @param segmentMap Map of segments.
     * @param pointsMap Map of points.
     * @param startPointId Starting point id.
     * @param endPointId Ending point id.
     * @param isAccessible Make the route accessible.
     * @param callback Callback with either a route back, or an error.
     */
    @Deprecated
    public void calculate(final ArrayList<Segment> segmentMap, final LongSparseArray<PwPoint> pointsMap, final long startPointId, final long endPointId, final boolean isAccessible, final PwRouteCallback callback, final ArrayList<Integer> excludedPointIdentifiers) {
        final AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... voids) {
                return calculate(segmentMap, pointsMap, startPointId, endPointId, isAccessible, excludedPointIdentifiers);
            }

            @Override
            protected void onPostExecute(Object result) {
                // This runs on the main thread, so the callback is always invoked there.
                super.onPostExecute(result);
                // A null result is reported with error code 5, and an empty route list below with
                // code 6. Both codes are indices into PwMappingModule.ERROR_MESSAGES.
                if(result == null) {
                    callback.onFail(5, PwMappingModule.ERROR_MESSAGES[5]);
                } else if(result instanceof Exception) {
                    // The error code from the exception is used both as the reported code and as
                    // the index into ERROR_MESSAGES.
                    final PwException exception = (PwException) result;
                    callback.onFail(exception.getErrorCode(), PwMappingModule.ERROR_MESSAGES[exception.getErrorCode()]);
                } else if(result instanceof ArrayList) {
                    final ArrayList<PwRoute> routes = (ArrayList<PwRoute>)result;
                    if(routes.isEmpty()) {
                        callback.onFail(6, PwMappingModule.ERROR_MESSAGES[6]);
                    } else {
                        callback.onSuccess(routes);
                    }
                }
            }
        };
        // executeOnExecutor is only available above API level 10. The thread pool lets several
        // calculations run side by side, while older devices fall back to plain execute.
        if (Build.VERSION.SDK_INT > 10) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Calculates the route between two points.  Will return an error if unable to generate a route.
     * @param segmentMap Map of segments.
     * @param pointsMap Map of points.
     * @param startPointId Starting point id.
     * @param endPointId Ending point id.
     * @param isAccessible Make the route accessible.
     * @param prependLatLng Location to prepend to route.  Useful for getting your location on the pathway.
     * @param appendLatLng Location to append to route.  Useful for getting your location on the pathway.
     * @param callback Callback with either a route back, or an error.
     */
    public void calculate(final ArrayList<Segment> segmentMap, final LongSparseArray<PwPoint> pointsMap, final long startPointId, final long endPointId, final boolean isAccessible, final LatLng prependLatLng, final LatLng appendLatLng, final PwRouteCallback callback, final ArrayList<Integer> excludedPointIdentifiers) {
        final AsyncTask<Void, Void, Object> asyncTask = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... voids) {
                return calculate(segmentMap, pointsMap, startPointId, endPointId, isAccessible, prependLatLng, appendLatLng, excludedPointIdentifiers);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if(result == null) {
                    callback.onFail(5, PwMappingModule.ERROR_MESSAGES[5]);
                } else if(result instanceof Exception) {
                    final PwException exception = (PwException) result;
                    callback.onFail(exception.getErrorCode(), PwMappingModule.ERROR_MESSAGES[exception.getErrorCode()]);
                } else if(result instanceof ArrayList) {
                    final ArrayList<PwRoute> routes = (ArrayList<PwRoute>)result;
                    if(routes.isEmpty()) {
                        callback.onFail(6, PwMappingModule.ERROR_MESSAGES[6]);
                    } else {
                        callback.onSuccess(routes);
                    }
                }
            }

        };
        if (Build.VERSION.SDK_INT > 10) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Calculates the route between two points.  Returns null if unable to generate a route.
     * @param segmentMap Map of segments.
     * @param pointsMap Map of points.
     * @param startPointId Starting point id.
     * @param endPointId Ending point id.
     * @param isAccessible Make the route accessible.
     */
    @Deprecated
    public ArrayList<PwRoute> calculate(final ArrayList<Segment> segmentMap, final LongSparseArray<PwPoint> pointsMap, final long startPointId, final long endPointId, final boolean isAccessible, final ArrayList<Integer> excludedPointIdentifiers) {
        // Both ids must exist in the points map, because their floors are read straight away.
        final PwPoint startPoint = pointsMap.get(startPointId);
        final PwPoint endPoint = pointsMap.get(endPointId);

        //if both points are on the same floor, we will try to calculate single floor first
        if(startPoint.getFloorId() == endPoint.getFloorId()) {
            //keep only the segments and points of this floor
            filterSegmentPointsByFloor(segmentMap, pointsMap, startPoint.getFloorId());
            if(isAccessible) {
                filterNonAccessibleData();
            }
            if(excludedPointIdentifiers != null) {
                filterPointsToBeExcluded(excludedPointIdentifiers);
            }

            // A failure or empty result on the single floor is not final; the code falls through
            // and retries with the segments of every floor.
            try {
                final ArrayList<PwRoute> routes = calculate(startPointId, endPointId, isAccessible);
                if(routes != null && !routes.isEmpty()) {
                    return routes;
                }
            } catch (PwException e) {
                e.printStackTrace();
            }
        }

        //if path is calculated through different floor or
        //no route is found with filtering points by floor id, we will try to calculate route for all segment data
        // The segments and points are copied so the accessibility and exclusion filters remove
        // entries from these copies and not from the caller's list and array.
        mSegmentMap = new ArrayList<Segment>(segmentMap);
        mPointsMap = pointsMap.clone();
        if(isAccessible) {
            filterNonAccessibleData();
        }
        if(excludedPointIdentifiers != null) {
            filterPointsToBeExcluded(excludedPointIdentifiers);
        }
        try {
            return calculate(startPointId, endPointId, isAccessible);
        } catch (PwException ex) {
            PwLog.e(TAG, "Error occurs in calculate", ex);
        }

        return null;
    }

    /**
     * Calculates the route between two points.  Returns null if unable to generate a route.
     * @param segmentMap Map of segments.
     * @param pointsMap Map of points.
     * @param startPointId Starting point id.
     * @param endPointId Ending point id.
     * @param isAccessible Make the route accessible.
     * @param prependLatLng Location to prepend to route.  Useful for getting your location on the pathway.
     * @param appendLatLng Location to append to route.  Useful for getting your location on the pathway.
     */
    public ArrayList<PwRoute> calculate(final ArrayList<Segment> segmentMap, final LongSparseArray<PwPoint> pointsMap, final long startPointId, final long endPointId, final boolean isAccessible, final LatLng prependLatLng, final LatLng appendLatLng, final ArrayList<Integer> excludedPointIdentifiers) {
        final PwPoint startPoint = pointsMap.get(startPointId);
        final PwPoint endPoint = pointsMap.get(endPointId);

        //if both points are on the same floor, we will try to calculate single floor first
        if(startPoint.getFloorId() == endPoint.getFloorId()) {
            //keep only the segments and points of this floor
            filterSegmentPointsByFloor(segmentMap, pointsMap, startPoint.getFloorId());
            if(isAccessible) {
                filterNonAccessibleData();
            }
            if(excludedPointIdentifiers != null) {
                filterPointsToBeExcluded(excludedPointIdentifiers);
            }

            try {
                final ArrayList<PwRoute> routes = calculate(startPointId, endPointId, isAccessible, prependLatLng, appendLatLng);
                if(routes != null && !routes.isEmpty()) {
                    return routes;
                }
            } catch (PwException e) {
                e.printStackTrace();
            }
        }

        //if path is calculated through different floor or
        //no route is found with filtering points by floor id, we will try to calculate route for all segment data
        mSegmentMap = new ArrayList<Segment>(segmentMap);
        mPointsMap = pointsMap.clone();
        if(isAccessible) {
            filterNonAccessibleData();
        }
        if(excludedPointIdentifiers != null) {
            filterPointsToBeExcluded(excludedPointIdentifiers);
        }
        try {
            return calculate(startPointId, endPointId, isAccessible, prependLatLng, appendLatLng);
        } catch (PwException ex) {
            PwLog.e(TAG, "Error occurs in calculate", ex);
        }

        return null;
    }


    public void filterPointsToBeExcluded(ArrayList<Integer> excludedPointIdentifiers) {
        for (int i = 0; i < mPointsMap.size(); i++) {
            final PwPoint point = mPointsMap.valueAt(i);
            if (excludedPointIdentifiers.contains((int) point.getId())) {
                mPointsMap.remove(point.getId());
                filterSegmentsWithPoint(point.getId());
                // The next entry has moved into this index, so it is checked next.
                i--;
            }
        }
    }

    protected void filterSegmentsWithPoint(long pointID) {
        for (Iterator<Segment> iterator = mSegmentMap.iterator(); iterator.hasNext(); ) {
            final Segment segment = iterator.next();
            if (pointID == segment.getStartPointId()) {
                iterator.remove();
            } else if (pointID == segment.getEndPointId()) {
                iterator.remove();
            }
        }
    }

    protected void filterSegmentPointsByFloor(ArrayList<Segment> segmentMap, LongSparseArray<PwPoint> pointsMap, long floorId) {
        try {
            // With missing maps or a negative floor id, nothing is filtered and the fields keep
            // their previous values.
            if(segmentMap == null || pointsMap == null || floorId < 0) {
                return;
            }

            ArrayList<Segment> segmentMapCurrentFloor = new ArrayList<Segment>();
            int size = segmentMap.size();
            // A segment is kept when its start point is on the floor. Its end point may lie on
            // another floor, but that point is dropped from the points map below, so it is never
            // reached.
            for (Segment segment : segmentMap) {
                long pointId = segment.getStartPointId();
                PwPoint point = pointsMap.get(pointId);
                if(point != null
                        && point.getFloorId() == floorId) {
                    segmentMapCurrentFloor.add(segment);
                }
            }
            mSegmentMap = segmentMapCurrentFloor;

            LongSparseArray<PwPoint> pointsMapCurrentFloor = new LongSparseArray<PwPoint>();
            size = pointsMap.size();
            for(int i = 0; i < size; i++) {
                PwPoint point = pointsMap.valueAt(i);
                if(point != null
                        && point.getFloorId() == floorId) {
                    pointsMapCurrentFloor.put(point.getId(), point);
                }
            }
            mPointsMap = pointsMapCurrentFloor;
        } catch (Exception ex) {
            PwLog.e(TAG, "Error in filterSegmentPointsByFloor", ex);
        }
    }

    /**
     * This is the same search with no extra points added to the ends of the path.
     */
    protected ArrayList<PwRoute> calculate(final long startPointId, final long endPointId, final boolean isAccessible) throws PwException {
        return calculate(startPointId, endPointId, isAccessible, null, null);
    }

    protected ArrayList<PwRoute> calculate(final long startPointId, final long endPointId, final boolean isAccessible, final LatLng prependLatLng, final LatLng appendLatLng) throws PwException {
        long start = System.currentTimeMillis();
        // clear out a prior search's data, e.g. of the single-floor attempt before the fallback
        settledNodes.clear();
        unSettledNodes.clear();
        distanceMap.clear();
        predecessors.clear();
        final ArrayList<PwRoute> routes = new ArrayList<PwRoute>();
        final PwPoint source = mPointsMap.get(startPointId);
        // The source starts at distance zero so it is the first point taken from the unsettled
        // set, and it is the only point with no predecessor.
        distanceMap.put(source, 0f);
        unSettledNodes.add(source);
        // Each pass settles the unsettled point with the smallest known distance. A settled
        // distance is never lowered afterwards because neighbors already settled are skipped. The
        // loop ends once every point reachable from the source is settled.
        while (unSettledNodes.size() > 0) {
            PwPoint node = getMinimum(unSettledNodes);
            settledNodes.add(node);
            unSettledNodes.remove(node);
            findMinimalDistances(node);
        }
        // Only the end point's predecessor chain is used. If the end point was never reached, or
        // is the source itself, it has no predecessor and no route is produced.
        final ArrayList<PwPoint> path = getPath(mPointsMap.get(endPointId));

        if (path == null) {
            return null;
        }

        // The prepend and append points are placed only at the ends of the path and never take
        // part in the distance search.
        if (prependLatLng != null) {
            final PwPoint prependPoint = new PwPoint("Prepend Point");
            prependPoint.setLocation(prependLatLng);
            // The extra point takes the floor of the path's first point, because it has no floor
            // of its own.
            prependPoint.setFloorId(path.get(0).getFloorId());
            path.add(0, prependPoint);
        }

        if (appendLatLng != null) {
            final PwPoint appendPoint = new PwPoint("Append Point");
            appendPoint.setLocation(appendLatLng);
            // Likewise, the appended point takes the floor of the path's last point.
            appendPoint.setFloorId(path.get(path.size() - 1).getFloorId());
            path.add(appendPoint);
        }

        final PwRoute route = new PwRoute(startPointId, endPointId, isAccessible, path);
        routes.add(route);

        long cost = System.currentTimeMillis() - start;
        Log.d("Costs", "costs " + cost + "ms");

        return routes;
    }

    /**
     * From target, walks back through its predecessors to the source to create a path. Note that
     * target must have been settled before this method can be called.
     *
     * @param target The ending node in the path
     * @return A list of points, beginning with the source and ending with target.
     *         If target's predecessor is null, null will be returned.
     */
    private ArrayList<PwPoint> getPath(final PwPoint target) {
        final ArrayList<PwPoint> path = new ArrayList<PwPoint>();
        PwPoint step = target;
        // check if a path exists
        if (predecessors.get(step) == null) {
            return null;
        }
        path.add(step);
        // This walks back until it reaches the point with no predecessor, which is the source. For
        // example, with C->B and B->A recorded, the list is C, B, A, which the reverse turns into
        // A, B, C.
        while (predecessors.get(step) != null) {
            step = predecessors.get(step);
            path.add(step);
        }
        // Put it into the correct order
        Collections.reverse(path);
        return path;
    }

    /**
     * Looks at neighbor nodes and sets their predecessors if the new distanceMap is shorter than
     * the old one. Requires the input node be already settled.
     */
    private void findMinimalDistances(final PwPoint node) {
        if (node == null) {
            return;
        }
        final List<PwPoint> adjacentNodes = getNeighbors(node);

        for (final PwPoint target : adjacentNodes) {
            if (target == null) {
                continue;
            }
            // A point with no recorded distance counts as Float.MAX_VALUE, so any real sum through
            // the current node is shorter. The neighbor then gets a distance and a predecessor and
            // joins the unsettled set.
            if (getShortestDistance(target) > getShortestDistance(node) + getDistance(node, target)) {
                distanceMap.put(target, getShortestDistance(node) + getDistance(node, target));
                predecessors.put(target, node);
                unSettledNodes.add(target);
            }
        }
    }

    /**
     * Returns the distance between two neighboring nodes.
     */
    private float getDistance(final PwPoint start, final PwPoint end) {
        for (final Segment segment : mSegmentMap) {
            if (segment.getStartPointId() == start.getId() && segment.getEndPointId() == end.getId()) {
                return segment.getDistance();
            }
        }
        // Neighbors come only from segments running from start to end in this same direction, so a
        // neighbor found by getNeighbors always has a matching segment here.
        throw new RuntimeException("Should not happen");
    }

    private List<PwPoint> getNeighbors(final PwPoint node) {
        if (node == null) {
            return null;
        }
        final List<PwPoint> neighbors = new ArrayList<PwPoint>();
        for (final Segment segment : mSegmentMap) {
            if (segment.getStartPointId() == node.getId()
                    && !settledNodes.contains(mPointsMap.get(segment.getEndPointId()))) {
                PwPoint pwPoint = mPointsMap.get(segment.getEndPointId());
                // Segments whose end point is not in the points map are ignored, so removing a
                // point from the map is enough to cut it off as a destination.
                if(pwPoint != null) {
                    neighbors.add(pwPoint);
                }
            }
        }
        return neighbors;
    }

    /**
     * This is a linear scan. On equal distances the first point in the set's iteration order wins,
     * and that order is not defined for a HashSet.
     */
    private PwPoint getMinimum(final Set<PwPoint> nodes) {
        PwPoint minimum = null;
        for (final PwPoint node : nodes) {
            if (minimum == null) {
                minimum = node;
            } else {
                if (getShortestDistance(node) < getShortestDistance(minimum)) {
                    minimum = node;
                }
            }
        }
        return minimum;
    }

    /**
     * Unreached points report Float.MAX_VALUE rather than null, so every comparison above can
     * treat them as infinitely far.
     */
    private Float getShortestDistance(final PwPoint destination) {
        final Float d = distanceMap.get(destination);
        if (d == null) {
            return Float.MAX_VALUE;
        } else {
            return d;
        }
    }

    /**
     * Filters out data that is not accessible: segments that start or end at a non accessible
     * node, and the non accessible nodes themselves.
     */
    private void filterNonAccessibleData() {
        int size;
        size = mSegmentMap.size();
        for (Iterator<Segment> iterator = mSegmentMap.iterator(); iterator.hasNext(); ) {
            final Segment segment = iterator.next();
            long segmentStartPointId = segment.getStartPointId();
            final PwPoint startPoint = mPointsMap.get(segmentStartPointId);
            if (startPoint == null) {
                continue;
            }
            if (!startPoint.isAccessible()) {
                iterator.remove();
                continue;
            }
            long segmentEndPointId = segment.getEndPointId();
            final PwPoint endPoint = mPointsMap.get(segmentEndPointId);
            if (endPoint != null && !endPoint.isAccessible()) {
                iterator.remove();
            }
        }

        // Removing at an index shifts the later entries down by one, so the index and the size are
        // both stepped back to re-check the same slot. For example, removing index 2 of 5 leaves
        // the next point at index 2 and a size of 4.
        size = mPointsMap.size();
        for(int i = 0; i < size; i++) {
            final PwPoint point = mPointsMap.valueAt(i);
            if(point != null && !point.isAccessible()) {
                mPointsMap.removeAt(i);
                i--;
                size--;
            }
        }
    }

    /**
     * Returns the filtered segment map list.
     */
    protected ArrayList<Segment> getSegmentMap() {
        return mSegmentMap;
    }

    /**
     * Returns the filtered POI list.
     */
    protected LongSparseArray<PwPoint> getPointsMap() {
        // This returns the live map, not a copy.
        return mPointsMap;
    }
}
