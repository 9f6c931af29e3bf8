/*
 * Draws one route step as a polyline on the Google map as soon as it is constructed, using the
 * step's points, the default route color resource and z-index 1. Route then switches the line's
 * visibility by floor and removes it, while the step's building and floor ids come straight from
 * its options.
 */
package com.dorvofen.mapping.model;

import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.R;

public class RouteStep {
    private final DorvofenMap map;
    private final RouteStepOptions options;

    private PolylineOptions lineOptions;
    private Polyline line;

    public RouteStep(DorvofenMap map, RouteStepOptions options) {
        this.map = map;
        this.options = options;

        lineOptions = new PolylineOptions();
        lineOptions.zIndex(1);
        lineOptions.color(ContextCompat.getColor(map.getContext(), R.color.default_route_color));
        for (PointOptions point : options.points) {
            lineOptions.add(point.getLocation());
        }
        // Adding the polyline here means the map's GoogleMap must already be available when a
        // Route is built, and the returned Polyline is the only handle later used for visibility
        // and removal.
        line = map.getGoogleMap().addPolyline(lineOptions);
    }

    public long getBuildingId() {
        return options.buildingId;
    }

    public long getFloorId() {
        return options.floorId;
    }

    public void setVisible(boolean visible) {
        line.setVisible(visible);
    }

    public void remove() {
        line.remove();
    }
}
