// Stands in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), which no registry serves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the camera to the given position. */
    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return cameraPosition;
            }
        };
    }

    /** Moves the camera's target to the given place; zoom, tilt and bearing stay. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        };
    }
}
