package com.dorvofen.location_core;

/**
 * A source of the device's location, handed to the SDK by the app (for example
 * DorvofenMapManager.setLocationProvider); the SDK's blue dot listens to it.
 */
public interface PwLocationProvider {

    /**
     * Starts sending location updates to the listener.
     */
    void requestLocationUpdates(PwLocationListener listener);

    /**
     * Stops sending location updates to the listener.
     */
    void removeLocationUpdates(PwLocationListener listener);

    /**
     * @return how long the provider took to give its first location, in milliseconds; 0 before
     * it has given one
     */
    long getFirstUpdateTime();
}
