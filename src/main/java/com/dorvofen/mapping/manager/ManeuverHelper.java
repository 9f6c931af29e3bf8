/*
 * Turns an ordered route of points into steps and maneuvers for turn-by-turn directions.
 * createSteps groups the points into one step per building and floor. createManeuvers then walks
 * those steps, inserting a floor-change maneuver between consecutive steps and splitting each
 * step's points into straight runs and turns. Turns are found by comparing the angles of
 * consecutive segments projected through Utils.lon2x and Utils.lat2y, while distances come from
 * Location.distanceBetween on latitude and longitude. All methods are static and keep no state.
 */
package com.dorvofen.mapping.manager;

import android.location.Location;

import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteStepOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ManeuverHelper {

    /**
     * Degree thresholds on the change of heading: above 45 is a turn, above 22.5 up to 45 is a
     * bear, and anything smaller is straight.
     */
    private static final double MINIMUM_TURN_ANGLE = 45;
    private static final double MINIMUM_BEARING_ANGLE = 22.5;

    private ManeuverHelper() {
    }

    public static List<RouteStepOptions> createSteps(List<PointOptions> points) {
        List<RouteStepOptions> steps = new ArrayList<>();
        // Grouping keeps first-seen order, but a building or floor visited twice becomes one group
        // holding both visits' points, placed where it was first seen.
        Map<Long, List<PointOptions>> pointsByBuilding = groupByBuildingId(points);

        int stepIndex = 0;
        for (Map.Entry<Long, List<PointOptions>> e1 : pointsByBuilding.entrySet()) {
            long buildingId = e1.getKey();
            Map<Long, List<PointOptions>> pointsByFloor = groupByFloorId(e1.getValue());
            for (Map.Entry<Long, List<PointOptions>> e2 : pointsByFloor.entrySet()) {
                long floorId = e2.getKey();
                // Step indices run 0, 1, 2 and so on across all buildings in that order.
                steps.add(new RouteStepOptions(stepIndex++, buildingId, floorId, e2.getValue()));
            }
        }
        return steps;
    }

    private static Map<Long, List<PointOptions>> groupByBuildingId(List<PointOptions> points) {
        LinkedHashMap<Long, List<PointOptions>> groups = new LinkedHashMap<>();

        for (PointOptions point : points) {
            List<PointOptions> group = groups.get(point.getBuildingId());
            if (group == null) {
                group = new ArrayList<>();
                groups.put(point.getBuildingId(), group);
            }
            group.add(point);
        }
        return groups;
    }

    private static Map<Long, List<PointOptions>> groupByFloorId(List<PointOptions> points) {
        Map<Long, List<PointOptions>> groups = new LinkedHashMap<>();

        for (PointOptions point : points) {
            List<PointOptions> group = groups.get(point.getFloorId());
            if (group == null) {
                group = new ArrayList<>();
                groups.put(point.getFloorId(), group);
            }
            group.add(point);
        }
        return groups;
    }

    public static List<RouteManeuverOptions> createManeuvers(List<RouteStepOptions> steps) {
        List<RouteManeuverOptions> maneuvers = new ArrayList<>();

        RouteStepOptions prevStep = null;

        for (int i = 0; i < steps.size(); i++) {
            RouteStepOptions step = steps.get(i);

            // Create floor change maneuver if needed
            if (prevStep != null) {
                // A floor change is added between every pair of consecutive steps, even when their
                // floor ids match.
                maneuvers.add(createFloorChangeManeuver(prevStep, step));
            }

            // Create maneuvers for the current step
            maneuvers.addAll(createManeuvers(step));

            prevStep = step;
        }

        // Set indices for the maneuvers
        int index = 0;
        for (RouteManeuverOptions maneuver : maneuvers) {
            maneuver.index(index++);
        }

        return maneuvers;
    }

    private static RouteManeuverOptions createFloorChangeManeuver(RouteStepOptions start,
                                                                  RouteStepOptions end) {

        // Joins the last point of the earlier step to the first point of the next; both steps need
        // at least one point.
        PointOptions startPoint = start.getPoints().get(start.getPoints().size() - 1);
        PointOptions endPoint = end.getPoints().get(0);

        return new RouteManeuverOptions()
                .direction(RouteManeuverOptions.Direction.FLOOR_CHANGE)
                .floorId(end.getFloorId())
                .distance(0)
                .portalManeuver(true)
                .points(Arrays.asList(startPoint, endPoint));
    }

    /**
     * Trace for A,B,C,D with a right turn at C. At i=1 the run is A,B, and the turn at B is
     * straight, so the loop continues. At i=2 the run is A,B,C and the turn at C is RIGHT, so a
     * STRAIGHT maneuver is built with A,B,C, then D is added and the RIGHT maneuver is built. At
     * i=3 the run restarts as C,D and ends with a STRAIGHT maneuver. A step with fewer than two
     * points yields none.
     */
    private static List<RouteManeuverOptions> createManeuvers(RouteStepOptions step) {
        List<RouteManeuverOptions> maneuvers = new ArrayList<>();

        List<PointOptions> points = new ArrayList<>();

        for (int i = 1; i < step.getPoints().size(); i++) {
            PointOptions p1 = step.getPoints().get(i - 1);
            PointOptions p2 = step.getPoints().get(i);

            if (points.isEmpty()) {
                points.add(p1);
            }
            points.add(p2);

            // The last segment has no third point to judge a turn, so the pending run closes as a
            // straight maneuver.
            if (i >= step.getPoints().size() - 1) {
                RouteManeuverOptions maneuver = new RouteManeuverOptions()
                        .points(points)
                        .direction(RouteManeuverOptions.Direction.STRAIGHT)
                        .floorId(step.getFloorId())
                        .portalManeuver(false)
                        .turnManeuver(false)
                        .distance(distanceBetweenPoints(points));

                maneuvers.add(maneuver);
                break;
            }

            PointOptions p3 = step.getPoints().get(i + 1);

            RouteManeuverOptions.Direction direction = direction(p1, p2, p3);
            // Straight or gently bending points keep extending the current run.
            if (direction == RouteManeuverOptions.Direction.STRAIGHT) {
                continue;
            }

            RouteManeuverOptions maneuver1 = new RouteManeuverOptions()
                    .direction(RouteManeuverOptions.Direction.STRAIGHT)
                    .points(points)
                    .bearing(calculateBearing(points))
                    .floorId(step.getFloorId())
                    .portalManeuver(false)
                    .turnManeuver(false)
                    .distance(distanceBetweenPoints(points));

            maneuvers.add(maneuver1);

            // Adding the point after the corner lets calculateTurnBearing compare the run's first
            // segment with the outgoing one.
            points.add(p3);

            RouteManeuverOptions maneuver2 = new RouteManeuverOptions()
                    .direction(direction)
                    .points(points)
                    .bearing(calculateTurnBearing(points))
                    .floorId(step.getFloorId())
                    .portalManeuver(false)
                    .turnManeuver(true);

            maneuvers.add(maneuver2);

            // Starts a fresh run; the next iteration adds the corner point again as its first
            // point.
            points.clear();
        }

        return maneuvers;
    }

    private static RouteManeuverOptions.Direction direction(PointOptions p1, PointOptions p2, PointOptions p3) {
        Vector v1 = segmentVectorBetweenPoints(p1, p2);
        Vector v2 = segmentVectorBetweenPoints(p2, p3);

        // Takes the difference of the segment headings and wraps it into [-π, π]. Headings of 170°
        // and -170° give -340°, which becomes 20° and so STRAIGHT.
        double radians = Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x);
        if (Math.abs(radians) > Math.PI) {
            radians -= (radians >= 0 ? 2 * Math.PI : -2 * Math.PI);
        }

        double degrees = convertRadiansToDegrees(radians);

        // Comparisons are strict, so exactly 45° is a BEAR_* direction and exactly 22.5° is
        // STRAIGHT; positive angles map to the right-hand variants.
        if (Math.abs(degrees) > MINIMUM_TURN_ANGLE) {
            return (degrees > 0) ? RouteManeuverOptions.Direction.RIGHT
                    : RouteManeuverOptions.Direction.LEFT;
        } else if (Math.abs(degrees) > MINIMUM_BEARING_ANGLE) {
            return (degrees > 0) ? RouteManeuverOptions.Direction.BEAR_RIGHT
                    : RouteManeuverOptions.Direction.BEAR_LEFT;
        } else {
            return RouteManeuverOptions.Direction.STRAIGHT;
        }
    }

    private static Vector segmentVectorBetweenPoints(PointOptions point1, PointOptions point2) {

        Vector vector1 = new Vector(Utils.lon2x(point1.getLocation().longitude),
                Utils.lat2y(point1.getLocation().latitude));
        Vector vector2 = new Vector(Utils.lon2x(point2.getLocation().longitude),
                Utils.lat2y(point2.getLocation().latitude));

        return vector2.subtract(vector1);
    }

    public static double convertRadiansToDegrees(double radians) {
        return (radians * 180) / Math.PI;
    }

    /**
     * Bearing from the run's first point to its last, ignoring the points in between.
     */
    private static float calculateBearing(List<PointOptions> points) {
        PointOptions point1 = points.get(0);
        PointOptions point2 = points.get(points.size() - 1);

        Vector vector1 = new Vector(Utils.lon2x(point1.getLocation().longitude),
                Utils.lat2y(point1.getLocation().latitude));
        Vector vector2 = new Vector(Utils.lon2x(point2.getLocation().longitude),
                Utils.lat2y(point2.getLocation().latitude));

        return (float)bearingBetweenMapPoints(vector1, vector2);
    }

    private static float calculateTurnBearing(List<PointOptions> points) {
        // Fewer than three points don't give distinct incoming and outgoing segments, so 0 is
        // returned.
        if (points.size() < 3) {
            return 0;
        }

        int lastIndex = points.size() - 1;

        Vector v1 = segmentVectorBetweenPoints(points.get(0), points.get(1));
        Vector v2 = segmentVectorBetweenPoints(points.get(lastIndex - 1), points.get(lastIndex));

        double radians = Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x);
        if (Math.abs(radians) > Math.PI) {
            radians -= (radians >= 0 ? 2 * Math.PI : -2 * Math.PI);
        }

        return (float) convertRadiansToDegrees(radians);
    }

    private static double bearingBetweenMapPoints(Vector point1, Vector point2) {
        double x = point2.x - point1.x;
        double y = point2.y - point1.y;
        double degrees = convertRadiansToDegrees(Math.atan2(y, x));
        // IEEEremainder folds the atan2 angle into [-180, 180] before the 90° shift, so results
        // fall in [-90, 270]; a vector along +y has atan2 90° and gives 180.
        degrees = Math.IEEEremainder(degrees, 360) + 90;
        return degrees;
    }

    private static double distanceBetweenPoints(List<PointOptions> points) {
        double distance = 0;

        PointOptions previousPoint = points.get(0);

        // The first iteration measures the first point against itself and adds 0; after that each
        // consecutive pair adds its distance in meters. The list must hold at least one point.
        for (PointOptions point : points) {
            float[] pointDistance = new float[4];
            Location.distanceBetween(point.getLocation().latitude,
                    point.getLocation().longitude,
                    previousPoint.getLocation().latitude,
                    previousPoint.getLocation().longitude,
                    pointDistance);

            distance += pointDistance[0];

            previousPoint = point;
        }

        return distance;
    }

    /**
     * Immutable 2D pair; each operation returns a new Vector.
     */
    private static class Vector {
        final double x;
        final double y;

        Vector(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @SuppressWarnings("unused")
        public Vector add(Vector o) {
            return new Vector(x + o.x, y + o.y);
        }

        public Vector subtract(Vector o) {
            return new Vector(x - o.x, y - o.y);
        }

        @SuppressWarnings("unused")
        public Vector multiply(double scalar) {
            return new Vector(x * scalar, y * scalar);
        }

        @SuppressWarnings("unused")
        public double length() {
            return Math.sqrt(x * x + y * y);
        }

        @SuppressWarnings("unused")
        public double dotProduct(Vector o) {
            return x * o.x + y * o.y;
        }
    }
}
