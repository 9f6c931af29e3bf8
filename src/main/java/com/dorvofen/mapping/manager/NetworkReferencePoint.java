package com.dorvofen.mapping.manager;

/**
 * Network entity for floor reference points.
 */
class NetworkReferencePoint {
    /**
     * A rotation value plus four corner locations, with an optional portal.
     */
    double rotation;
    NetworkLocation topLeft;
    NetworkLocation topRight;
    NetworkLocation bottomLeft;
    NetworkLocation bottomRight;
    NetworkPortalReferencePoint portal;
}
