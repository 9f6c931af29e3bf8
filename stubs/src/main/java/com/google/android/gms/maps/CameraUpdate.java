// Stands in for Google Maps' CameraUpdate (com.google.android.gms.maps), which no registry serves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by {@link CameraUpdateFactory} and applied by
 * {@link GoogleMap#moveCamera(CameraUpdate)} or {@link GoogleMap#animateCamera(CameraUpdate)}.
 */
public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** @return where the camera is after this move, starting from {@code current} */
    abstract CameraPosition apply(CameraPosition current);
}
