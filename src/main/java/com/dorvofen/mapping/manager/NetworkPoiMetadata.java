package com.dorvofen.mapping.manager;

/**
 * Network entity for POI metadata.
 */
class NetworkPoiMetadata {
}
