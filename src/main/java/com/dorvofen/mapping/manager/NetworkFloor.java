/*
 * Carries one floor's fields with no logic of its own, nesting its resources, points of interest
 * and a single reference-point object.
 */
package com.dorvofen.mapping.manager;

import java.util.List;

/**
 * A floor object used to deserialize floor objects from the web.
 * 
 */
class NetworkFloor {

    long id;

    double width;

    double height;

    long buildingId;

    long level;

    String name;

    String originalMapUrl;

    boolean isOutdoor;

    long offsetX;

    long offsetY;

    long externalId;

    /**
     * A single object rather than a list, unlike the resource and point fields below.
     */
    NetworkReferencePoint referencePoints;

    List<NetworkFloorResource> resources;

    List<NetworkPoint> pois;

    String createdAt;

    String updatedAt;

    String venueGuid;

    long maxZoomLevel;

    String locationMapHierarchy;

}
