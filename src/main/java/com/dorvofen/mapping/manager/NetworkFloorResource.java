package com.dorvofen.mapping.manager;

/**
 * A floor resource object used to deserialize floor resources from the web.
 */
class NetworkFloorResource {

    /**
     * Field names mirror the web response keys, including updateAt, so they must stay as they are.
     */
    long id;

    String pdfUrl;

    String svgUrl;

    String svgResolved;

    long floorId;

    long zoomLevel;

    long externalId;

    String createdAt;

    String updateAt;

}
