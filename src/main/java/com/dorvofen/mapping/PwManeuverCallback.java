package com.dorvofen.mapping;

import com.dorvofen.mapping.model.PWRouteManeuver;

/**
 * Interface for the listener to set the maneuver.
 */
public interface PwManeuverCallback {
    /**
     * Method used to determine the change for the next maneuver.
     * @param pwRouteManeuver PwRouteManeuver
     */
    void changeManeuver(PWRouteManeuver pwRouteManeuver);

}
