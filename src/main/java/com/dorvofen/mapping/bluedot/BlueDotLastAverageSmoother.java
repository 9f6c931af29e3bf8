package com.dorvofen.mapping.bluedot;

import android.location.Location;
import android.support.v4.util.LongSparseArray;

import com.dorvofen.core.PwLog;

/**
 * Averages the locations received within a recent time window.
 */
final class BlueDotLastAverageSmoother {

    public static final String TAG = BlueDotLastAverageSmoother.class.getSimpleName();
    private static final int MAX_TIME_IN_MILLS = 2000; // 2 seconds in mills
    private static final int MIN_LOCATION_UPDATES = 8;
    private static BlueDotLastAverageSmoother instance;
    private final LongSparseArray<Location> locations;
    private final int maxTime;
    private final int minLocationUpdates;
    private Location lastLocation;

    /**
     * @return Returns the shared smoother instance, creating it on first use.
     */
    static BlueDotLastAverageSmoother getInstance() {
        if (instance == null) {
            instance = new BlueDotLastAverageSmoother(MAX_TIME_IN_MILLS, MIN_LOCATION_UPDATES);
        }
        return instance;
    }


    /**
     * Constructor.
     *
     * @param maxTime            Maximum time in mills to keep a location within the locations.
     * @param minLocationUpdates int, The minimum number of location updates.
     */
    private BlueDotLastAverageSmoother(final int maxTime, final int minLocationUpdates) {
        this.maxTime = maxTime;
        this.minLocationUpdates = minLocationUpdates;
        locations = new LongSparseArray<>();
    }

    Location addLocation(final Location location) {
        if (location == null) {
            throw new IllegalArgumentException("location can't be null");
        }
        Location averagedLocation = null;
        try {
            final long now = System.currentTimeMillis();
            // Two calls in the same millisecond share a key, and the later location replaces the
            // earlier one.
            getLocations().put(now, location);

            final int size = getLocations().size();
            // Remove locations older than the max time, oldest first
            for (int i = 0; i < size; i++) {
                // Keys are insertion timestamps, and LongSparseArray keeps them sorted, so index 0
                // is always the oldest. The scan stops at the first entry still inside the window;
                // for example, with a 2000 ms window, an entry stored 2500 ms ago is removed and
                // one stored 1500 ms ago ends the loop.
                if (now > getLocations().keyAt(i) + getMaxTime()) {
                    getLocations().removeAt(i);
                    // Stepping back keeps index i on the entry that shifted into the removed slot.
                    --i;
                } else {
                    break;
                }
            }
            averagedLocation = averageLocation(location);
            // The current location was just stored with key now, so the array is never empty here.
            // This holds the oldest location still in the window, not the one just added.
            lastLocation = getLocations().valueAt(0);
        } catch (Exception e) {
            PwLog.e(TAG, "Error in addLocation", e);
        }
        return averagedLocation;
    }

    Location getLastLocation() {
        return lastLocation;
    }

    private Location averageLocation(final Location location) {
        // Get the number of locations saved
        final int size = getLocations().size();

        double latitude = 0;
        double longitude = 0;

        // Sum up the coordinates
        Location l;
        for (int i = 0; i < size; i++) {
            l = getLocations().valueAt(i);
            latitude += l.getLatitude();
            longitude += l.getLongitude();
        }

        // Calculate average
        latitude /= size;
        longitude /= size;

        // save averaged values
        Location averaged = new Location(location);

        averaged.setLatitude(latitude);
        averaged.setLongitude(longitude);
        return averaged;
    }

    private LongSparseArray<Location> getLocations() {
        return locations;
    }

    int getMaxTime() {
        return maxTime;
    }

    /**
     * The value is stored but not read by the averaging in this class.
     */
    int getMinLocationUpdates() {
        return minLocationUpdates;
    }

    void clearLocations() {
        locations.clear();
    }
}
