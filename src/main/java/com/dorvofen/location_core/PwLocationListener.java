package com.dorvofen.location_core;

import android.location.LocationListener;

/**
 * Receives a {@link PwLocationProvider}'s updates: the callbacks of Android's {@link
 * LocationListener} (locations, provider status) and a failed update.
 */
public interface PwLocationListener extends LocationListener {

    /**
     * Called when the provider could not give a location.
     */
    void onLocationUpdateFailed(PwLocationUpdateResult result);
}
