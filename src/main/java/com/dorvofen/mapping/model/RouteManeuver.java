/*
 * Pairs one maneuver's options with the map it belongs to; it stores both and exposes nothing
 * else.
 */
package com.dorvofen.mapping.model;

import com.dorvofen.mapping.DorvofenMap;

public class RouteManeuver {
    private final DorvofenMap map;
    private final RouteManeuverOptions options;

    public RouteManeuver(DorvofenMap map, RouteManeuverOptions options) {
        this.map = map;
        this.options = options;
    }
}
