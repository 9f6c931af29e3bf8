// Stands in for Google Maps' Circle (com.google.android.gms.maps.model), which no registry serves.
package com.google.android.gms.maps.model;

/**
 * A circle on the map. It keeps what it was given so that a run can read it back.
 */
public final class Circle {

    private LatLng center;
    private double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean visible;

    /**
     * The real Circle also has remove(). Here a circle stays in GoogleMap.getCircles().
     */
    public Circle(CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        strokeWidth = options.getStrokeWidth();
        visible = options.isVisible();
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** @param radius in meters */
    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
