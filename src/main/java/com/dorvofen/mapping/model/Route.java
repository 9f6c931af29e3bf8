/*
 * Builds live map objects from a RouteOptions snapshot, and shows each step's line only while that
 * step's building displays the step's floor. The constructor creates the points, maneuvers and
 * steps, and subscribes this route to the building of each step. Floor-change callbacks fill a
 * per-building floor table. Both those callbacks and setVisible rerun one visibility pass over all
 * steps. remove() takes down both the drawn lines and the subscriptions.
 */
package com.dorvofen.mapping.model;

import android.support.v4.util.LongSparseArray;

import com.dorvofen.mapping.DorvofenMap;

import java.util.ArrayList;
import java.util.List;

public class Route implements Building.OnFloorChangedListener {
    private DorvofenMap map;

    private long id;
    private long startPointId;
    private long endPointId;
    private boolean isAccessible;
    private final List<Point> points;
    private final List<RouteManeuver> maneuvers;
    private final List<RouteStep> steps;

    /**
     * The route starts hidden, but nothing hides the step lines until displaySteps first runs, so
     * each line keeps the visibility it was created with until then.
     */
    private boolean visible = false;
    /**
     * Holds the last floor id reported for each building id; a building that has never reported
     * has no entry and reads as Long.MIN_VALUE in displaySteps.
     */
    private final LongSparseArray<Long> currentFloorByBuilding = new LongSparseArray<>();

    public Route(DorvofenMap map, RouteOptions options) {
        this.map = map;

        id = options.getId();
        startPointId = options.getStartPointId();
        endPointId = options.getEndPointId();
        isAccessible = options.isAccessible();

        points = new ArrayList<>(options.getPoints().size());
        for (PointOptions p : options.getPoints()) {
            points.add(new Point(map, p));
        }

        maneuvers = new ArrayList<>(options.getManeuvers().size());
        for (RouteManeuverOptions m : options.getManeuvers()) {
            maneuvers.add(new RouteManeuver(map, m));
        }

        steps = new ArrayList<>(options.getSteps().size());
        for (RouteStepOptions s : options.getSteps()) {
            RouteStep step = new RouteStep(map, s);
            steps.add(step);

            // A step whose building the map does not return is never subscribed, so its building
            // never gets a floor entry and displaySteps keeps the step hidden. Several steps in
            // one building subscribe this route once per step.
            Building building = map.getBuilding(step.getBuildingId());
            if (building != null) {
                building.addOnFloorChangedListener(this);
            }
        }
    }

    public long getId() {
        return id;
    }

    public long getStartPointId() {
        return startPointId;
    }

    public long getEndPointId() {
        return endPointId;
    }

    public boolean isAccessible() {
        return isAccessible;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<RouteManeuver> getManeuvers() {
        return maneuvers;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        displaySteps();
    }

    private void displaySteps() {
        for (RouteStep step : steps) {
            long buildingId = step.getBuildingId();
            // The Long is unboxed for the comparison below, so floors are compared by value. For
            // example, with building 7 on floor 3 and the route visible, its floor-3 step shows
            // and its floor-4 step hides.
            Long currentFloor = currentFloorByBuilding.get(buildingId, Long.MIN_VALUE);
            step.setVisible(visible && (currentFloor == step.getFloorId()));
        }
    }

    /**
     * Removes the step lines from the map and unregisters this route as a floor listener on the
     * buildings.
     */
    public void remove() {
        // Unsubscribes once per step, matching the one subscription per step made in the
        // constructor.
        for (RouteStep step : steps) {
            step.remove();
            Building building = map.getBuilding(step.getBuildingId());
            if (building != null) {
                building.removeOnFloorChangedListener(this);
            }
        }
    }

    @Override
    public void onFloorChanged(Building building, long floorId) {
        // Every step is re-evaluated, not only those in the reporting building, which keeps the
        // pass simple at a cost linear in the step count.
        currentFloorByBuilding.put(building.getId(), floorId);
        displaySteps();
    }
}
