/*
 * Static helpers that pick the points and floors matching a given level out of building data.
 */
package com.dorvofen.mapping;

import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwFloor;
import com.dorvofen.mapping.model.PwPoint;

import java.util.ArrayList;
import java.util.List;

public abstract class PwMappingUtils {
    public static List<PwPoint> getPOIsForCurrentFloorLevel(int floorLevel, List<PwPoint> allPoints) {
        // Returns a new list; a null or empty input gives an empty list, never null.
        List<PwPoint> allPOIs = new ArrayList<PwPoint>();
        if (allPoints != null && !allPoints.isEmpty()) {
            for (PwPoint point : allPoints) {
                // Clears the display flag on every point passed in, whether it is a POI or not,
                // before filtering. For example, three POIs at levels 1, 2 and 1 with floorLevel 1
                // return the first and third, and all three end with inDisplay false.
                point.setInDisplay(false);
                if (point.isPOI()) {
                    if (point.getLevel() == floorLevel) {
                        allPOIs.add(point);
                    }
                }
            }
        }
        return allPOIs;
    }

	/**
	 * Convenience method for finding a {@link com.dorvofen.mapping.model.PwFloor}
	 * on a building by level.
	 * @param floorLevel  floornumber
	 * @param pwBuilding  Representation of the Building
     * @return {@link com.dorvofen.mapping.model.PwFloor}
     */
	public static PwFloor getFloorByLevel(int floorLevel, PwBuilding pwBuilding) {


		if (pwBuilding == null) {
			throw new IllegalArgumentException("PwBuilding data should not be null");
		}

		// Returns the first floor whose level matches, or null when none matches or the building
		// has no floor list.
		ArrayList<PwFloor> floors = pwBuilding.getFloors();
		if (floors != null) {
			for (PwFloor floor : floors) {
				if (floor.getLevel() == floorLevel) {
					return floor;
				}
			}
		}


		return null;
	}
}
