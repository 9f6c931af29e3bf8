package com.dorvofen.mapping.manager;

import java.util.List;

/**
 * A building object used to deserialize buildings from the web.
 * @hide
 */
class NetworkBuilding {

    /**
     * Field names match the keys in the web response, so renaming a field breaks deserialization.
     */
    long id;

    long campusId;

    String name;

    String streetAddress;

    NetworkLocation location;

    double latitude;

    double longitude;

    /**
     * Boxed so that a missing external id stays null.
     */
    Long externalId;

    String createdAt;

    String updatedAt;

    String venueGuid;

    List<NetworkFloor> floors;

}
