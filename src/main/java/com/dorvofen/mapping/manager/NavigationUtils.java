package com.dorvofen.mapping.manager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;

import java.util.ArrayList;
import java.util.List;

final class NavigationUtils {

    // polyline z-index constants
    private static final float MANEUVER_POLYLINE_Z_INDEX = 1.5f;
    private static final float MANEUVER_DIRECTION_POLYLINE_Z_INDEX = 0.5f;
    /**
     * These three thresholds are not read anywhere in this class.
     */
    private static final int MINIMUM_POINTS_TO_SHOW_MANEUVER = 3;
    private static final int MINIMUM_DISTANCE_TO_SHOW_MANEUVER = 4;
    private static final int MINIMUM_DISTANCE_TO_SHOW_DIRECTION = 3;

    private NavigationUtils() {

    }

    /**
     * The incomplete-switch warning is suppressed because every direction not listed here goes
     * through the default case.
     */
    @SuppressWarnings("incomplete-switch")
    private static List<LatLng> fetchManeuverPoints(List<RouteManeuverOptions> maneuvers, int position) {
        List<LatLng> maneuverLatLngs = new ArrayList<>();
        RouteManeuverOptions currentManeuver = maneuvers.get(position);

        // Only the element at position is null-checked; neighbors are assumed to be non-null, and
        // a current maneuver with no points throws at get(0).
        if (currentManeuver != null) {
            RouteManeuverOptions.Direction direction = currentManeuver.getDirection();
            switch (direction) {
                case LEFT:
                case RIGHT:
                case BEAR_LEFT:
                case BEAR_RIGHT:
                    // For a turn, the shape is the end of the previous leg, the turn point, and
                    // the start of the next leg, giving at most three points.
                    if (position > 0) {
                        RouteManeuverOptions prev = maneuvers.get(position - 1);
                        final int prevPointCount = prev.getPoints().size();
                        if (prevPointCount > 0) {
                            PointOptions prevEndpoint = prev.getPoints().get(prevPointCount - 1);
                            maneuverLatLngs.add(prevEndpoint.getLocation());
                        }
                    }
                    // always add the current maneuver start PointOption
                    maneuverLatLngs.add(currentManeuver.getPoints().get(0).getLocation());
                    if (position < maneuvers.size() - 1) {
                        RouteManeuverOptions next = maneuvers.get(position + 1);
                        final int nextPointCount = next.getPoints().size();
                        if (nextPointCount > 0) {
                            PointOptions nextStartPoint = next.getPoints().get(0);
                            maneuverLatLngs.add(nextStartPoint.getLocation());
                        }
                    }
                    break;
                default:
                    // add all the current maneuver PointOptions
                    for (PointOptions point : currentManeuver.getPoints()) {
                        maneuverLatLngs.add(new LatLng(
                                point.getLocation().latitude,
                                point.getLocation().longitude));
                    }
                    // add the second PointOption for the next maneuver that has more than 1 PointOption
                    for (int i = position + 1; i < maneuvers.size(); i++ ) {
                        RouteManeuverOptions maneuver = maneuvers.get(i);
                        if (maneuver.getPoints().size() > 1) {
                            PointOptions point = maneuver.getPoints().get(1);
                            maneuverLatLngs.add(point.getLocation());
                            break;
                        }
                    }
                    break;
            }
        }

        return maneuverLatLngs;
    }

    /**
     * Keeps the drawn map objects so one remove() call can clear the maneuver and its direction
     * graphics.
     */
    static class Maneuver {

        int position;
        RouteManeuverOptions maneuver;
        RouteManeuverOptions direction;
        Polyline maneuverLine;
        Polygon maneuverArrow;
        Polyline directionLine;
        Polygon directionArrow;

        void remove() {
            if (maneuverLine != null) {
                maneuverLine.remove();
            }
            if (maneuverArrow != null) {
                maneuverArrow.remove();
            }
            if (directionLine != null) {
                directionLine.remove();
            }
            if (directionArrow != null) {
                directionArrow.remove();
            }
        }
    }

    /**
     * Draws a maneuver and direction at the given position
     *
     * @param map                        the map view to add the polyline and arrow head
     * @param maneuvers                  the maneuvers of polylines and direction to display on the map
     * @param maneuverPosition           the position of the maneuver to draw
     * @param maneuverStrokeWidth        the maneuver polyline stroke width
     * @param maneuverColor              the maneuver polyline stroke color
     * @param maneuverDirectionStrokeWidth the direction polyline line stroke width
     * @param maneuverDirectionColor     the direction polyline stroke color
     * @return Maneuver which includes the maneuver and the direction for the given maneuver position
     */
    public static Maneuver drawManeuver(DorvofenMap map, List<RouteManeuverOptions> maneuvers, int maneuverPosition,
            float maneuverStrokeWidth, int maneuverColor, float maneuverDirectionStrokeWidth, int maneuverDirectionColor) {

        Maneuver maneuver = new Maneuver();
        maneuver.position = maneuverPosition;

        RouteManeuverOptions first = maneuvers.get(maneuverPosition);
        // Only straight maneuvers with two or more points are drawn as the main line.
        if (first.getPoints().size() > 1 && first.getDirection() == RouteManeuverOptions.Direction.STRAIGHT) {
            maneuver.maneuver = first;
            List<PointOptions> points = first.getPoints();
            int pointCount = points.size();
            // The line stops halfway. For example, 6 points give end 3, drawing points 0 through
            // 3, while 2 points give end 1, drawing both.
            int end = pointCount > 2 ? pointCount / 2 : pointCount - 1;
            int secondEndPos = end - 1;
            // The arrow's heading comes from the last drawn leg, from end-1 to end.
            PolygonOptions straightArrow = calculateArrowHead(points.get(secondEndPos).getLocation(), points.get(end).getLocation(), true);
            straightArrow.zIndex(MANEUVER_POLYLINE_Z_INDEX).strokeColor(maneuverColor).fillColor(maneuverColor);
            maneuver.maneuverArrow = map.getGoogleMap().addPolygon(straightArrow);
            maneuver.maneuverArrow.setVisible(true);

            PolylineOptions straightLine = new PolylineOptions()
                    .width(maneuverStrokeWidth)
                    .color(maneuverColor)
                    .zIndex(MANEUVER_POLYLINE_Z_INDEX);
            for (int i = 0; i <= end; i++) {
                PointOptions point = points.get(i);
                straightLine.add(point.getLocation());
            }
            maneuver.maneuverLine = map.getGoogleMap().addPolyline(straightLine);
            maneuver.maneuverLine.setVisible(true);
        }

        // The direction preview is the following maneuver; the last maneuver has none.
        if (maneuverPosition + 1 < maneuvers.size()) {

            RouteManeuverOptions next = maneuvers.get(maneuverPosition + 1);
            // if the next maneuver is a non-straight turn, show its direction graphics
            if (next.isTurnManeuver() && next.getPoints().size() > 1
                    && next.getDirection() != RouteManeuverOptions.Direction.STRAIGHT) {

                maneuver.direction = next;

                List<PointOptions> points = next.getPoints();
                int pointCount = points.size();
                int endPos = pointCount - 1;
                int secondEndPos = endPos - 1;
                PolygonOptions arrow = calculateArrowHead(points.get(secondEndPos).getLocation(), points.get(endPos).getLocation(), true);
                arrow.zIndex(MANEUVER_DIRECTION_POLYLINE_Z_INDEX)
                        .strokeColor(maneuverDirectionColor)
                        .fillColor(maneuverDirectionColor);
                maneuver.directionArrow = map.getGoogleMap().addPolygon(arrow);
                maneuver.directionArrow.setVisible(true);

                PolylineOptions line = new PolylineOptions()
                        .width(maneuverDirectionStrokeWidth)
                        .color(maneuverDirectionColor)
                        .zIndex(MANEUVER_DIRECTION_POLYLINE_Z_INDEX);
                // The last point is left out and replaced by the arrow base midpoint, so the line
                // stops at the arrow head instead of running through it.
                for (int i = 0; i < points.size() - 1; i++) {
                    PointOptions point = points.get(i);
                    line.add(point.getLocation());
                }
                // Points 0 and 2 of the polygon are the left and right base corners added in
                // calculateArrowHead, so this is the middle of the arrow's base.
                line.add(centerOfLatLngs(arrow.getPoints().get(0), arrow.getPoints().get(2)));

                maneuver.directionLine = map.getGoogleMap().addPolyline(line);
                maneuver.directionLine.setVisible(true);
            }

        }

        return maneuver;
    }

    /**
     * Calculate points for a polygon to be used for drawing arrow head
     *
     * @param startLatLng starting latlng of the line to be used for its heading
     * @param endLatLng   ending latlng of the line to be used for its heading
     * @param small       indicate if the arrow head should be smaller
     * @return a {@code PolygonOptions} object for drawing arrow head
     */
    private static PolygonOptions calculateArrowHead(final LatLng startLatLng, final LatLng endLatLng, boolean small) {

        // The arrow length is in meters, the same unit as the offsets below.
        double arrowEdgeLength = small ? 1d : 1.5d;
        double heading = Utils.computeHeading(startLatLng, endLatLng);
        // Steps back from the tip along the heading to find the middle of the arrow's base; the
        // base half-width is half the length, making a 1 m by 1 m triangle when small.
        LatLng cLatLng = Utils.computeOffsetOrigin(endLatLng, arrowEdgeLength, heading);
        double headingLeft = Utils.computeHeadingOffset(heading, 90.d);
        double headingRight = Utils.computeHeadingOffset(heading, -90.d);
        LatLng leftLatLng = Utils.computeOffset(cLatLng, arrowEdgeLength / 2.0f, headingLeft);
        LatLng rightLatLng = Utils.computeOffset(cLatLng, arrowEdgeLength / 2.0f, headingRight);

        PolygonOptions options = new PolygonOptions();
        // The order left, tip, right is relied on by drawManeuver, which reads indices 0 and 2 as
        // the base corners.
        options.add(leftLatLng);
        options.add(endLatLng);
        options.add(rightLatLng);

        return options;
    }

    /**
     * Get the middle point from the parameters
     */
    @SuppressWarnings("SameParameterValue")
    private static LatLng centerOfLatLngs(final LatLng latLng1, final LatLng latLng2) {
        if (latLng1 != null && latLng2 != null) {
            // A simple average of coordinates, which is close enough for arrow-sized distances but
            // wrong across the antimeridian.
            return new LatLng((latLng1.latitude + latLng2.latitude) / 2, (latLng1.longitude + latLng2.longitude) / 2);
        } else {
            return null;
        }
    }
}
