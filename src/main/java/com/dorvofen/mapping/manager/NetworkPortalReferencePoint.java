package com.dorvofen.mapping.manager;

/**
 * Network entity for portal reference points.
 */
class NetworkPortalReferencePoint {
    /**
     * Two opposite corners of the portal area.
     */
    NetworkLocation topRight;
    NetworkLocation bottomLeft;
}
