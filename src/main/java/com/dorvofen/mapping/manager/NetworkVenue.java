/*
 * Holds a venue's identifiers, name, address, organization and buildings, as parsed network data.
 */
package com.dorvofen.mapping.manager;

import java.util.List;

/**
 * Network entity for venues.
 */
class NetworkVenue {
    long venueId;
    String venueGUID;
    String name;
    String address;
    String organization;
    List<NetworkBuilding> buildings;
}
