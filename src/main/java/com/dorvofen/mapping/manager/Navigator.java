package com.dorvofen.mapping.manager;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.dorvofen.core.PwLog;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.bluedot.LocationManager;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.Point;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.Route;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigates along a {@link RouteOptions}, drawing the current maneuver and
 * advancing it as location updates arrive.
 *
 */
public class Navigator implements LocationManager.ModifyLocationListener {

    private static final String TAG = Navigator.class.getSimpleName();

    /**
     * A navigator callback interface.
     *
     */
    public static interface OnManeuverChangedListener {
        void onManeuverChanged(Navigator navigator, int newManeuver);
        void onRouteSnapFailed();
    }

    /**
     * The accuracy value used to calculate route snapping when the current location
     * reports no accuracy.
     */
    private static final float DEFAULT_ACCURACY = 7f;

    private final DorvofenMap map;
    private final RouteOptions routeOptions;
    private Route route;
    private final List<OnManeuverChangedListener> onManeuverChangedListeners =
            new ArrayList<OnManeuverChangedListener>();
    private LocationManager locationManager;
    private long locationManeuverChangeTimestamp = 0;

    public Navigator(DorvofenMap map, RouteOptions route) {
        this(map, route, null);
    }

    public Navigator(DorvofenMap map, RouteOptions route, LocationManager locationManager) {
        this.map = map;
        this.routeOptions = route;
        // The route is drawn on the map at construction, so it exists before start is called.
        this.route = map.addRoute(route);
        this.locationManager = locationManager;

        if (locationManager != null) {
            locationManager.setModifyLocationListener(this);
        }
    }

    /**
     * Gets the route.
     *
     * @return the route used to create this navigator
     */
    public RouteOptions getRoute() {
        return routeOptions;
    }

    /**
     * Gets a list of directions along the route.
     *
     * @return the maneuvers along this route
     */
    public List<RouteManeuverOptions> getManeuvers() {
        return routeOptions.getManeuvers();
    }

    /**
     * Adds a listener that will be called when the current maneuver has changed.
     *
     * @param listener the listener to add
     */
    public void addOnManeuverChangedListener(OnManeuverChangedListener listener) {
        onManeuverChangedListeners.add(listener);
    }

    /**
     * Removes a listener that was previously added.
     *
     * @param listener the listener to remove
     */
    public void removeOnManeuverChangedListener(OnManeuverChangedListener listener) {
        onManeuverChangedListeners.remove(listener);
    }

    /**
     * Starts the navigator by showing the route and listening for floor changes.
     */
    public void start() {

        // The route is drawn again after terminate has removed it, so start can be called again
        // later.
        if (route == null) {
            route = map.addRoute(routeOptions);
        }

        route.setVisible(true);

        if (locationManager != null) {
            // Registered again here, because terminate detaches it.
            locationManager.setModifyLocationListener(this);

            locationManager.setFloorChangedListener(
                new Building.OnFloorChangedListener() {//if floor changed...
                    @Override
                    public void onFloorChanged(Building building, long floorId) {
                        // The arrows are shown only while the selected floor matches the current
                        // maneuver's floor.
                        if(currentManeuver != null) {
                            long maneuverFloorId = currentManeuver.maneuver.getFloorId();
                            if(floorId != maneuverFloorId) {
                                setManeuverArrowVisibility(false);
                            } else {
                                setManeuverArrowVisibility(true);
                            }
                        }

                    }
                }
            );
        }
    }

    private void setManeuverArrowVisibility(boolean visible) {
        if(currentManeuver.maneuverArrow != null && currentManeuver.maneuverLine != null) {
            currentManeuver.maneuverArrow.setVisible(visible);
            currentManeuver.maneuverLine.setVisible(visible);
        }

        if(currentManeuver.directionArrow != null && currentManeuver.directionLine != null) {
            currentManeuver.directionArrow.setVisible(visible);
            currentManeuver.directionLine.setVisible(visible);
        }
    }

    /**
     * Stops the navigator. Currently does nothing.
     */
    public void stop() {}

    /**
     * Terminates the navigator, removing the route and the current maneuver from the map.
     */
    public void terminate() {
        if (route != null) {
            route.remove();
            route = null;
        }

        // The drawn maneuver is removed and cleared as well, so floor callbacks after terminate do
        // nothing.
        if (currentManeuver != null) {
            currentManeuver.remove();
            currentManeuver = null;
        }

        if (locationManager != null) {
            // Detaching this listener stops further location updates from reaching a navigator
            // whose route is null.
            locationManager.setModifyLocationListener(null);
        }
    }

    private NavigationUtils.Maneuver currentManeuver;

    public NavigationUtils.Maneuver getCurrentManeuver() {
        return currentManeuver;
    }

    /**
     * Sets the index of the maneuver to navigate towards.
     *
     * @param index the index of the maneuver
     */
    public void setCurrentManeuver(int index) {
        // This time stamp starts the one-second window in which onNewLocation ignores updates. It
        // is set on every call, including calls made from onNewLocation itself.
        locationManeuverChangeTimestamp = System.currentTimeMillis();

        if (this.currentManeuver != null) {
            this.currentManeuver.remove();
        }

        RouteManeuverOptions maneuver = routeOptions.getManeuvers().get(index);
        // For a turn, the drawing moves to the following maneuver when one exists. The floor and
        // camera code below still use the maneuver at the original index.
        if (maneuver.getDirection() != RouteManeuverOptions.Direction.STRAIGHT) {
            //For a turn, draw the following maneuver instead
            if ((index+1) < routeOptions.getManeuvers().size()) {
                index++;
            }
        }

        int lineColor = 0xffa3ba50;
        currentManeuver = NavigationUtils.drawManeuver(map, routeOptions.getManeuvers(),
                index, 8f, Color.WHITE, 24f, lineColor);

        //Getting floorId from current maneuver
        long floorId = maneuver.getFloorId();
        // For each building whose selected floor differs, the floor with the maneuver's floor id
        // is selected. A building with no such floor keeps its current floor.
        for (Building building : map.getBuildings()) {//all buildings on campus
            long selectedFloorIdOfBuilding = building.getSelectedFloor().getId();
            //if selected floor id equals to the floor id on maneuver, don't need to do anything
            if(floorId == selectedFloorIdOfBuilding) {
                continue;
            }

            //if not, find floor options of the building...
            List<FloorOptions> floorOptions = building.getFloorOptions();
            for (FloorOptions options : floorOptions) {
                //... and compare to the floor id on maneuver to switch floor
                if (floorId == options.getId()) {
                    building.selectFloor(options.getLevel());
                    break;
                }
            }
        }

        //If Maneuver does not have points we don't move the camera
        if (!maneuver.getPoints().isEmpty()) {
            // These bounds are filled but never passed to the camera; only the first point and the
            // bearing are used.
            LatLngBounds.Builder b = LatLngBounds.builder();
            for(PointOptions options:maneuver.getPoints()) {//loop through all points, and include in bounds builder
                b.include(options.getLocation());
            }

            //Center the camera on the first point of the maneuver, facing along it
            CameraPosition position = CameraPosition.builder(map.getGoogleMap().getCameraPosition())
                    .target(maneuver.getPoints().get(0).getLocation())
                    .bearing(maneuver.bearing())
                    .build();

            map.getGoogleMap().animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        for (OnManeuverChangedListener onManeuverChangedListener : onManeuverChangedListeners) {
            // Listeners receive the index that was drawn, which after a turn can be one more than
            // the index passed in.
            onManeuverChangedListener.onManeuverChanged(this, index);
        }
    }

    @Override
    public void onNewLocation(Location location) {
        // ignore location updates for a short time window after changing maneuvers
        if ((System.currentTimeMillis() - locationManeuverChangeTimestamp) < 1000) {
            return;
        }

        final LatLng snapPoint = locationWithinRouteThreshold(route, location);
        if (snapPoint != null) {
            location.setLatitude(snapPoint.latitude);
            location.setLongitude(snapPoint.longitude);

            int chosenManeuverIndex = -1;
            // The search below starts from the distance to the current endpoint, so another
            // maneuver is chosen only if one of its points is closer than that.
            float lowestDistance = Float.MAX_VALUE;
            if(currentManeuver != null) {
                chosenManeuverIndex = currentManeuver.position;
                if(currentManeuver.maneuver != null) {
                    int pointsSize = currentManeuver.maneuver.getPoints().size();

                    //Check if the current step is done the next step will need to be loaded
                    PointOptions destinationPointOfSelectedManeuver =
                            currentManeuver.maneuver.getPoints().get(pointsSize - 1);
                    lowestDistance = distanceBetweenLocations(
                                    new LatLng(location.getLatitude(), location.getLongitude()),
                                    destinationPointOfSelectedManeuver.getLocation());
                    // Within 2 meters of the last point of the drawn maneuver, the step counts as
                    // done. The method then returns whether or not it advanced, so the
                    // nearest-point search below is skipped.
                    if (Float.compare(lowestDistance, 2f) < 0) {
                        // The index to load skips one entry for the drawn maneuver and one more
                        // when a direction is drawn too. With position 3 and both set, the next
                        // index is 5.
                        int nextManeuver = currentManeuver.position;
                        if(currentManeuver.maneuver != null)
                            nextManeuver +=1;
                        if(currentManeuver.direction != null)
                            nextManeuver +=1;
                        if(nextManeuver < getManeuvers().size()) {
                            // The step only advances when the reported floor matches the next
                            // maneuver, so a fix from another floor cannot skip ahead.
                            if (onSameFloor(location,
                                    this.routeOptions.getManeuvers().get(nextManeuver))) {
                                setCurrentManeuver(nextManeuver);
                            }
                        }

                        return;
                    }
                }
            }

            //Find the closest maneuver point on the current floor.
            final List<RouteManeuverOptions> maneuvers = this.routeOptions.getManeuvers();
            for (int i = 0; i < maneuvers.size(); i++) {
                RouteManeuverOptions routeManeuver = maneuvers.get(i);
                if (!onSameFloor(location, routeManeuver)) {
                    continue;
                }

                for (PointOptions routePoint : routeManeuver.getPoints()) {
                    float distanceToDest = distanceBetweenLocations(snapPoint, routePoint.getLocation());
                    if (distanceToDest < lowestDistance) {
                        lowestDistance = distanceToDest;
                        chosenManeuverIndex = i;
                    }
                }
            }

            if(chosenManeuverIndex != -1) {
                // Only forward moves are taken, so a fix close to an earlier maneuver never
                // rewinds navigation.
                if(currentManeuver == null || chosenManeuverIndex > currentManeuver.position)
                    setCurrentManeuver(chosenManeuverIndex);
            }
        } else {
            if (!this.onManeuverChangedListeners.isEmpty()) {
                for (OnManeuverChangedListener listener : this.onManeuverChangedListeners) {
                    listener.onRouteSnapFailed();
                }
            }
        }
    }

    private boolean onSameFloor(Location curLoc, RouteManeuverOptions maneuver) {
        // With no floor id in the extras, every maneuver counts as on the same floor.
        if(curLoc.getExtras() == null
                || !curLoc.getExtras().containsKey("com.dorvofen.location.LocationExtras.FloorId")) {
            return true;
        }

        // if current location is on the same floor as this maneuver
        return curLoc.getExtras().getLong("com.dorvofen.location.LocationExtras.FloorId")
                == maneuver.getFloorId();
    }

    private LatLng locationWithinRouteThreshold(Route route, Location location) {
        float accuracy = location.getAccuracy();
        // A zero or missing accuracy falls back to 7 meters for the snapping radius.
        accuracy = accuracy > 0f ? accuracy : DEFAULT_ACCURACY;

        List<LatLng> routeStepPoints = new ArrayList<LatLng>();
        for (Point point : route.getPoints()) {
            routeStepPoints.add(point.getLocation());
        }

        List<Vector2D> routeVectors = Utils.convertToPoint(routeStepPoints);
        double x = Utils.lon2x(location.getLongitude());
        double y = Utils.lat2y(location.getLatitude());
        Vector2D loc = new Vector2D(x, y);
        // This is null for an empty route, and then the distance comes out as Float.MAX_VALUE.
        Vector2D snapPoint = getClosestCoordinateOnRoute(loc, routeVectors);

        LatLng googleLoc = new LatLng(location.getLatitude(), location.getLongitude());
        float distance = distanceBetweenLocationAndPoint(googleLoc, snapPoint);
        // The snap is accepted only within the accuracy radius. Errors and nulls give
        // Float.MAX_VALUE, which always fails this test.
        if (distance >= 0f && distance <= accuracy) {
            // altered location within our accuracy ring, return the snap point.
            return new LatLng(Utils.y2lat(snapPoint.y), Utils.x2lng(snapPoint.x));
        }
        return null;
    }

    private float distanceBetweenLocationAndPoint(
            LatLng reportedCoordinate,
            Vector2D closestCoordinate) {
        try {
            if (reportedCoordinate == null || closestCoordinate == null) {
                return Float.MAX_VALUE;
            }

            float[] floatArray = new float[1];
            Location.distanceBetween(reportedCoordinate.latitude, reportedCoordinate.longitude,
                    Utils.y2lat(closestCoordinate.y), Utils.x2lng(closestCoordinate.x),
                    floatArray);
            return floatArray[0];
        } catch (Exception ex) {
            PwLog.e(TAG, "Error occurs in distanceBetweenLocationAndPoint: " + ex.getMessage(), ex);
        }

        return Float.MAX_VALUE;
    }

    private float distanceBetweenLocations(
            LatLng reportedCoordinate,
            LatLng closestCoordinate) {
        try {
            if (reportedCoordinate == null || closestCoordinate == null) {
                return Float.MAX_VALUE;
            }

            float[] floatArray = new float[1];
            Location.distanceBetween(reportedCoordinate.latitude, reportedCoordinate.longitude,
                    closestCoordinate.latitude, closestCoordinate.longitude,
                    floatArray);
            return floatArray[0];
        } catch (Exception ex) {
            PwLog.e(TAG, "Error occurs in distanceBetweenLocationAndPoint: " + ex.getMessage(), ex);
        }

        return Float.MAX_VALUE;
    }

    private Vector2D getClosestCoordinateOnRoute(Vector2D searchPoint,
                              List<Vector2D> routePoints) {
        if (searchPoint == null) {
            throw new IllegalArgumentException("searchPoint can't be null");
        }

        if (routePoints == null) {
            throw new IllegalArgumentException("routePoints can't be null");
        }

        if (routePoints.isEmpty()) {
            return null;
        }

        int totalVerts = routePoints.size();
        Vector2D absoluteClosest = null;
        Vector2D currentClosest;
        Vector2D a;
        Vector2D b;
        Vector2D ab;
        Vector2D ap = new Vector2D();
        double magnitude;
        double magnitudeSquared;
        double dotProduct;
        double dist;

        // A route with a single vertex has no segment, so the result stays null.
        for (int i = 0; i < totalVerts - 1; ++i) {
            a = routePoints.get(i);
            b = routePoints.get(i+1);

            ab = b.subtract(a);
            ap.x = searchPoint.x - a.x;
            ap.y = searchPoint.y - a.y;

            magnitude = ab.length();
            magnitudeSquared = magnitude * magnitude;

            dotProduct = ap.dotProduct(ab);

            // projection of the search point onto the segment, as a fraction of its length
            dist = dotProduct / magnitudeSquared;

            if (dist < 0.0) {
                currentClosest = a;
            } else if (dist > 1.0) {
                currentClosest = b;
            } else {
                Vector2D closest =
                        a.add((b.subtract(a)).multiply(dist));
                currentClosest = new Vector2D();
                currentClosest.x = closest.x;
                currentClosest.y = closest.y;
            }

            double currentDistance = distanceBetweenVector2D(searchPoint, currentClosest);
            // absoluteClosest starts null, and its distance then reads as Double.MAX_VALUE, so the
            // first segment always wins.
            double absoluteDistance = distanceBetweenVector2D(searchPoint, absoluteClosest);
            if (currentDistance < absoluteDistance) {
                absoluteClosest = currentClosest;
            }
        }

        return absoluteClosest;
    }

    /***
     * Calculates distance between 2 points, or Double.MAX_VALUE if either is null.
     */
    private double distanceBetweenVector2D(Vector2D p1, Vector2D p2) {
        if (p1 == null || p2 == null) {
            return Double.MAX_VALUE;
        }

        return Math.sqrt(((p2.x - p1.x) * (p2.x - p1.x))
                + ((p2.y - p1.y) * (p2.y - p1.y)));
    }

}
