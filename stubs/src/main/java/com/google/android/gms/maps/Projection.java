// Stands in for Google Maps' Projection (com.google.android.gms.maps), which no registry serves.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Maps places to screen pixels for one camera position: web Mercator with 256-pixel tiles at the
 * camera's zoom, the camera target in the middle of the view. Bearing and tilt are not applied.
 */
public final class Projection {

    private static final double TILE_SIZE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** @return the pixel of the view (from its top left corner) at which the place is seen */
    public Point toScreenLocation(LatLng location) {
        double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = (worldX(location) - worldX(camera.target)) * worldSize + width / 2.0;
        double y = (worldY(location) - worldY(camera.target)) * worldSize + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** @return the place's x on a world 1 wide, 0 at longitude -180 */
    private static double worldX(LatLng location) {
        return (location.longitude + 180) / 360;
    }

    /** @return the place's y on a world 1 high, 0 at the top (about latitude 85.05) */
    private static double worldY(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
