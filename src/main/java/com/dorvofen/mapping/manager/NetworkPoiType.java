package com.dorvofen.mapping.manager;

/**
 * Network entity for POI types.
 */
class NetworkPoiType {
    /**
     * Identifier of the POI type.
     */
    long id;
    String description;
}
