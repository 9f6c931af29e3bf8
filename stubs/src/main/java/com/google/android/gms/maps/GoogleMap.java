// Stands in for Google Maps' GoogleMap (com.google.android.gms.maps), which no registry serves. It
// draws nothing: it keeps what the code hands it so that a run can read the outcome.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map seen in a view of a given size. Camera moves take effect at once (animations too) and are
 * told to the camera-change listener.
 */
public class GoogleMap {

    public static final int DEFAULT_WIDTH = 1080;
    public static final int DEFAULT_HEIGHT = 1920;

    private final int width;
    private final int height;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnCameraChangeListener onCameraChangeListener;
    private boolean myLocationEnabled;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();

    /** A map in a view of {@link #DEFAULT_WIDTH} by {@link #DEFAULT_HEIGHT} pixels. */
    public GoogleMap() {
        this(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /** A map in a view of the given size in pixels. */
    public GoogleMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay tileOverlay = new TileOverlay(options);
        tileOverlays.add(tileOverlay);
        return tileOverlay;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves the camera at once, then tells the callback that the move finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** @return the projection of the current camera position (it does not follow later moves) */
    public Projection getProjection() {
        return new Projection(cameraPosition, width, height);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * The real map throws SecurityException here unless a location permission is granted. This
     * stub only records the flag.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** @return the markers on the map, in the order they were added (removed ones left out) */
    public List<Marker> getMarkers() {
        List<Marker> result = new ArrayList<Marker>();
        for (Marker marker : markers) {
            if (!marker.isRemoved()) {
                result.add(marker);
            }
        }
        return result;
    }

    /** @return the lines on the map, in the order they were added (removed ones left out) */
    public List<Polyline> getPolylines() {
        List<Polyline> result = new ArrayList<Polyline>();
        for (Polyline polyline : polylines) {
            if (!polyline.isRemoved()) {
                result.add(polyline);
            }
        }
        return result;
    }

    /** @return the shapes on the map, in the order they were added (removed ones left out) */
    public List<Polygon> getPolygons() {
        List<Polygon> result = new ArrayList<Polygon>();
        for (Polygon polygon : polygons) {
            if (!polygon.isRemoved()) {
                result.add(polygon);
            }
        }
        return result;
    }

    /** @return the circles on the map, in the order they were added */
    public List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    /** @return the tile overlays on the map, in the order they were added (removed ones left out) */
    public List<TileOverlay> getTileOverlays() {
        List<TileOverlay> result = new ArrayList<TileOverlay>();
        for (TileOverlay tileOverlay : tileOverlays) {
            if (!tileOverlay.isRemoved()) {
                result.add(tileOverlay);
            }
        }
        return result;
    }
}
