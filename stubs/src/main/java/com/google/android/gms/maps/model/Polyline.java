// Stands in for Google Maps' Polyline (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map. It keeps what it was given so that a run can read it back.
 */
public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;
    private boolean visible = true;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<LatLng>(options.getPoints());
        width = options.getWidth();
        color = options.getColor();
        zIndex = options.getZIndex();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes the line off the map; it leaves {@code GoogleMap.getPolylines()}. */
    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }
}
