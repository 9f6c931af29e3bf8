/*
 * Holds one map point as parsed from the points endpoint, with identity, placement, display and
 * flag fields; equality and hashing use only id.
 */
package com.dorvofen.mapping.manager;

import java.util.Map;

/**
 * Network entity for points.
 */
class NetworkPoint {
	long externalId;
	long poiType;
	String category;
	String annotation;
	String imageUrl;
    String customIconImageUrl;
	String portalId;

    long buildingId;
	long floorId;
	long id;
	String name;
	String description;
	long zoomLevel;
	long maxZoomLevel;
	double x;
	double y;
	long level;

    String createdAt;
    String updatedAt;

    boolean isExit;
    boolean isAccessible;
	boolean isActive;

    NetworkLocation location;
	Map<String, String> metaData;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkPoint)) return false;

        NetworkPoint that = (NetworkPoint) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits; e.g. id 0x100000005 gives 1 XOR 5 = 4.
        return (int) (id ^ (id >>> 32));
    }
}
