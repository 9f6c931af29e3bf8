package com.dorvofen.mapping.bluedot;

import android.location.Location;

import com.dorvofen.core.PwLog;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.Building;

/**
 * The LocationManager provides you way to manage the location layer.
 * <p/>
 * LocationManager contains methods to:
 * <ul>
 * <li><b>Manually</b> change the location data that is shown by the location layer</li>
 * <li>Toggle blue dot smoothing on/off</li>
 * <li>Change the mode of the location layer</li>
 * <li>Listen for location updates from the location layer</li>
 * </ul>
 */
public class LocationManager implements Building.OnFloorChangedListener {
    private static final String TAG = LocationManager.class.getSimpleName();
    private MyLocationLayer locationLayer;
    private Building.OnFloorChangedListener floorChangedListener;

    private PwLocationProvider provider;

    /**
     * Adds a listener for location updates from the layer.
     *
     * @param locationListener The listener to add
     */
    public void addOnLocationUpdateListener(LocationListener locationListener) {
        locationLayer.addOnLocationUpdateListener(locationListener);
    }

    /**
     * Removes the listener from the layer.
     *
     * @param locationListener The listener to remove
     */
    public void removeOnLocationUpdateListener(LocationListener locationListener) {
        locationLayer.removeOnLocationUpdateListener(locationListener);
    }

    /**
     * The layer is created and configured here and is never reassigned, so the null checks in
     * start and stop never trigger once construction succeeds.
     */
    LocationManager(PwLocationProvider provider, DorvofenMap map, Building building, boolean enabled, boolean smoothed) {
        this.provider = provider;
        locationLayer = new MyLocationLayer(provider, map, building);
        locationLayer.setBluedotEnable(enabled);
        locationLayer.setBlueDotSmoothingEnabled(smoothed);
    }

    public void start() {
        if (locationLayer != null) {
            locationLayer.requestLocationUpdates();
            // Starting also makes the layer visible, but stopping only removes updates and leaves
            // the visibility unchanged.
            locationLayer.toggleVisibility(true);
        }
    }

    public void stop() {
        if (locationLayer != null) {
            locationLayer.removeLocationUpdates();
        }
    }

    /**
     * Sets the mode of the location layer.
     *
     * @param mode : The mode flag to use.<br>
     */
    public void setMyLocationMode(int mode) {
        locationLayer.setMyLocationMode(mode);
    }

    /**
     * @return {@code true} if the layer is tracking the device. {@code false} otherwise.
     */
    public boolean isTrackingLocation() {
        // This reports the blue dot enable flag given at build time, not whether updates are
        // currently being received.
        return locationLayer.isBluedotEnable();
    }

    /**
     * @return The current location of the layer. Null otherwise
     */
    public Location getMyLocation() {
        return locationLayer.getMyLocation();
    }

    /**
     * Sets the {@link ModifyLocationListener} which allows you to provide custom location data to be rendered on the map.
     *
     * @param locationListener : The listener that will be implemented
     */
    public void setModifyLocationListener(ModifyLocationListener locationListener) {
        locationLayer.setModifyLocationListener(locationListener);
    }

    /**
     * Assigning the floor changed listener to the class.
     *
     * @param listener The listener that receives forwarded floor changes
     */
    public void setFloorChangedListener(Building.OnFloorChangedListener listener) {
        floorChangedListener = listener;
    }

    public long getFirstUpdateTime() {
        // The value comes straight from the provider given at construction.
        return provider.getFirstUpdateTime();
    }

    @Override
    public void onFloorChanged(Building building, long floorId) {
        // The building must not be null, because its name is read before anything else happens.
        PwLog.d(TAG, "floor changed to " + floorId + " for Building: " + building.getName());
        // The layer is updated before the external listener, so a listener that reads the layer
        // state sees the new floor.
        locationLayer.onFloorChanged(building, floorId);
        if (floorChangedListener != null) {
            // forward floor changed calls
            floorChangedListener.onFloorChanged(building, floorId);
        }
    }


    /**
     * Builder class used to build a {@link com.dorvofen.mapping.bluedot.LocationManager}
     */
    public static final class Builder {

        /**
         * Both flags default to false, so a builder used without calls gives a manager with the
         * blue dot disabled and no smoothing.
         */
        boolean bluedotEnable = false;
        boolean bluedotSmooth = false;

        /**
         * Turns the blue dot on or off on the layer
         *
         * @param enabled A flag to turn the blue dot on
         * @return The builder
         */
        public Builder bluedotEnable(boolean enabled) {
            bluedotEnable = enabled;
            return this;
        }

        /**
         * Sets if the Blue Dot needs to be smoothed or not.
         * <p/>
         * <p>By default this flag is set to {@code false}.
         *
         * @param smoothed {@code false} Disables the smoothing algorithm {@code true} Enables the Blue dot smoothing
         * @return The builder
         */
        public Builder bluedotSmooth(boolean smoothed) {
            this.bluedotSmooth = smoothed;
            return this;
        }

        /**
         * Builds the {@link LocationManager} object.
         *
         * @return The created {@link LocationManager} with the specific settings given by the {@link LocationManager.Builder}
         */
        public LocationManager build(PwLocationProvider provider, DorvofenMap map, Building building) {
            // Each build call creates a new manager with a new layer, and later changes to the
            // builder do not affect managers already built.
            return new LocationManager(provider, map, building, bluedotEnable, bluedotSmooth);
        }
    }

    /**
     * Interface definition for a callback to be invoked when you request a user location.
     */
    public interface ModifyLocationListener {

        /**
         * Callback method used to provide you a location to draw on the map.
         *
         * @param location location allows you to change the blue dot's position on the map
         */

        void onNewLocation(Location location);

    }

    public interface LocationListener {

        void onLocationUpdate(Location location);

    }
}
