package com.dorvofen.mapping;

import android.content.Context;
import android.location.Location;

import com.dorvofen.core.PwLog;

/**
 * The mapping SDK's analytics events. They are recorded in the core's log.
 */
public final class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();

    private Analytics() {
    }

    /**
     * A building was loaded onto the map.
     */
    public static void sendBuildingLoaded(Context context, long buildingId, String buildingName, String venueGuid) {
        // The event is only logged, at INFO. The context is used only for the package name and
        // must not be null.
        PwLog.i(TAG, "Building loaded: id=" + buildingId + ", name=" + buildingName
                + ", venueGuid=" + venueGuid + ", app=" + context.getPackageName());
    }

    /**
     * The time the blue dot took to get its first location in a building.
     */
    public static void sendBlueDotAcquisitionTime(Context context, long buildingId, String buildingName,
                                                  Location location, long acquisitionTime) {
        // The location must not be null. acquisitionTime is logged exactly as the caller gives it,
        // with no unit added.
        PwLog.i(TAG, "Blue dot acquisition time: " + acquisitionTime + ", buildingId=" + buildingId
                + ", name=" + buildingName + ", location=" + location.getLatitude() + ","
                + location.getLongitude() + ", app=" + context.getPackageName());
    }
}
