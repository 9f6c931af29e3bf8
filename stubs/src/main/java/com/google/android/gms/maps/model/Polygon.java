// Stands in for Google Maps' Polygon (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled shape on the map. It keeps what it was given so that a run can read it back.
 */
public final class Polygon {

    private final List<LatLng> points;
    private final int strokeColor;
    private final int fillColor;
    private final float zIndex;
    private boolean visible = true;
    private boolean removed;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<LatLng>(options.getPoints());
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        zIndex = options.getZIndex();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the shape off the map; it leaves {@code GoogleMap.getPolygons()}. */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }
}
