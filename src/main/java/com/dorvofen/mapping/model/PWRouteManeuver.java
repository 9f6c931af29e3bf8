/*
 * Models one step of a route as its points, a direction and a distance, plus a Google Maps
 * polyline for drawing it. The constructor derives the turn and portal flags from the direction
 * once, while isPortalManeuver() recomputes from the current direction on each call. Steps link
 * into a doubly linked chain only through setNextManeuver and setPreviousManeuver, which callers
 * must set on both sides. stringForDirection builds display text, appending getStringDistance for
 * straight and bear steps.
 */
package com.dorvofen.mapping.model;

import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;

/**
 * The PWRouteManeuver class represents a maneuver or an abstract concept of a 
 * travel that should be made from one spot to the next, be it a left (or right) turn,
 * a floor change or any other.
 */
public class PWRouteManeuver {
    
    /**
     * Bear directions count as neither turn nor portal maneuvers in the constructor.
     */
    public static enum PWRouteManeuverDirection {
        PW_ROUTE_MANEUVER_DIRECTION_STRAIGHT,
        PW_ROUTE_MANEUVER_DIRECTION_LEFT,
        PW_ROUTE_MANEUVER_DIRECTION_RIGHT,
        PW_ROUTE_MANEUVER_DIRECTION_BEARLEFT,
        PW_ROUTE_MANEUVER_DIRECTION_BEARRIGHT,
        PW_ROUTE_MANEUVER_DIRECTION_FLOORCHANGE
    }

    public int index;
    public ArrayList<PwPoint> points;
    public PWRouteManeuverDirection direction;
    public double distance;
    public boolean isPortalManeuver;
    public boolean isTurnManeuver;
    public Polyline polyline;
    /**
     * Links are not kept symmetric here; setting one side leaves the other neighbor unchanged.
     */
    public PWRouteManeuver nextManeuver;
    public PWRouteManeuver previousManeuver;

    
    public PWRouteManeuver(ArrayList<PwPoint> points, PWRouteManeuverDirection direction, double distance)
    {
        this.points = points;
        this.direction = direction;
        this.distance = distance;

        // Flags not set here keep Java's default false, and later setDirection calls do not update
        // either field.
        if (direction == PWRouteManeuverDirection.PW_ROUTE_MANEUVER_DIRECTION_FLOORCHANGE) {
            this.isPortalManeuver = true;
        }

        if (direction == PWRouteManeuverDirection.PW_ROUTE_MANEUVER_DIRECTION_RIGHT ||
                direction == PWRouteManeuverDirection.PW_ROUTE_MANEUVER_DIRECTION_LEFT) {
                this.isTurnManeuver = true;
        }
    }

    public PWRouteManeuver getPreviousManeuver() {
        return previousManeuver;
    }

    public void setPreviousManeuver(PWRouteManeuver previousManeuver) {
        this.previousManeuver = previousManeuver;
    }

    /**
     * Returns the polyline field; setPolygon writes the same field.
     */
    public Polyline getPolygon() {
        return polyline;
    }

    public void setPolygon(Polyline polygon) {
        this.polyline = polygon;
    }

    public ArrayList<PwPoint> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<PwPoint> points) {
        this.points = points;
    }

    public PWRouteManeuver getNextManeuver() {
        return nextManeuver;
    }

    public void setNextManeuver(PWRouteManeuver nextManeuver) {
        this.nextManeuver = nextManeuver;
    }

    public boolean isTurnManeuver() {
        return isTurnManeuver;
    }

    /**
     * Overrides the constructor's derived value without changing direction.
     */
    public void setIsTurnManeuver(boolean turnManeuver) {
        isTurnManeuver = turnManeuver;
    }

    /**
     * Reads direction on every call, so the result follows setDirection and does not read the
     * isPortalManeuver field.
     */
    public boolean isPortalManeuver() {
        if (direction == PWRouteManeuverDirection.PW_ROUTE_MANEUVER_DIRECTION_FLOORCHANGE) {
            return true;
        }
        return false;
    }

    public void setIsPortalManeuver(boolean portalManeuver) {
        isPortalManeuver = portalManeuver;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * The float argument widens to double on assignment.
     */
    public void setDistance(float distance) {
        this.distance = distance;
    }

    public PWRouteManeuverDirection getDirection() {
        return direction;
    }

    public String stringForDirection() {

        String directionString = " ";

        // A null direction makes this switch throw NullPointerException.
        switch (getDirection()) {
            case PW_ROUTE_MANEUVER_DIRECTION_FLOORCHANGE:
                directionString = "Change Floor";
                break;
            case PW_ROUTE_MANEUVER_DIRECTION_BEARLEFT:
                // Only straight and bear steps include a distance; turns and floor changes are
                // text only.
                directionString = "Bear Left for " + getStringDistance();
                break;
            case PW_ROUTE_MANEUVER_DIRECTION_BEARRIGHT:
                directionString = "Bear Right for " + getStringDistance();
                break;
            case PW_ROUTE_MANEUVER_DIRECTION_LEFT:
                directionString = "Turn Left";
                break;
            case PW_ROUTE_MANEUVER_DIRECTION_RIGHT:
                directionString = "Turn right";
                break;
            case PW_ROUTE_MANEUVER_DIRECTION_STRAIGHT:
                directionString = "Continue straight for " + getStringDistance();
                break;
            default:
                directionString = "Unknown";
                break;
        }
        return directionString;
    }

    /**
     * Example: 10 meters gives 32.8084, ceil makes 33.0, and concatenating the double yields "33.0
     * feet".
     */
    public String getStringDistance() {
        // meters to feet, rounded up
        double res = distance*3.28084;
        res = Math.ceil(res);
        return "" + res + " feet";
    }

    public void setDirection(PWRouteManeuverDirection direction) {
        this.direction = direction;
    }
    
}
