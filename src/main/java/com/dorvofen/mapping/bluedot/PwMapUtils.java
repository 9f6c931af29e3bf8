/*
 * Reads the floor id and provider name that a location carries in its extras bundle.
 */
package com.dorvofen.mapping.bluedot;

import android.location.Location;
import android.os.Bundle;

import com.dorvofen.core.PwLog;

final class PwMapUtils {

    /**
     * Floor id used when the location extras carry no floor information
     */
    static final int FLOOR_UNAVAILABLE = -88;

    private PwMapUtils() {
    }

    /**
     * Gives -1 for a null location or a missing bundle, but FLOOR_UNAVAILABLE when a bundle lacks
     * the floor key.
     */
    static long getFloorIdFromLocation(Location location) {
        try {
            Bundle extras = location.getExtras();
			if (extras == null) {
				return -1;
			} else {
				return extras.getLong("com.dorvofen.location.LocationExtras.FloorId", FLOOR_UNAVAILABLE);
			}
		} catch (NullPointerException ex) {
			PwLog.e("Location is returned back as null ", ex.toString());
			return -1;
		}
    }

    /**
     * Unlike the floor lookup, a null location throws here; a missing bundle or provider key gives
     * null.
     */
    static String getLocationProviderFromLocation(Location location) {
		if (location == null) {
			throw new IllegalArgumentException("location can't be null");
		}
		Bundle extras = location.getExtras();
		//special handling for extras return a null value.
		if (extras != null) {
			return extras.getString("com.dorvofen.location.LocationExtras.Provider", null);
		} else {
			return null;
		}
    }
}
