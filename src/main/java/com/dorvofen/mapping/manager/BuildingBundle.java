package com.dorvofen.mapping.manager;

import com.dorvofen.core.bundles.Bundle;
import com.dorvofen.mapping.model.Building;

/**
 * A Bundle type that defines a Building and its resources.
 */
public interface BuildingBundle extends Bundle {

    /**
     * Every accessor here is abstract; implementations decide how the bundle's values are sourced.
     */
    String id();

    String campusId();

    String name();

    double latitude();

    double longitude();

    String streetAddress();

    String venueGuid();

    long externalId();

    Building getBuilding();
}
