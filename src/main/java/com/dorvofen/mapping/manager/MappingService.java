/*
 * Declares lookups of a building, its POI count, POI types, points, POIs and segments, each
 * returning void and reporting its result or error through a Callback.
 */
package com.dorvofen.mapping.manager;

interface MappingService {

    void getBuilding(long buildingId, Callback<NetworkBuilding> callback);

    void getPoiCount(long buildingId, Callback<Integer> callback);

    void getPoiTypes(Callback<PaginatedQuery<NetworkPoiType>> callback);

    /**
     * Unpaged variant; the paged overload takes an explicit limit and offset.
     */
    void getPoints(long buildingId, boolean extended,
                   Callback<PaginatedQuery<NetworkPoint>> callback);

    void getPoints(long buildingId, boolean extended, int limit, int offset,
                   Callback<PaginatedQuery<NetworkPoint>> callback);

    void getPois(long buildingId, boolean extended,
                 Callback<PaginatedQuery<NetworkPoint>> callback);

    /**
     * Takes a floor id, unlike the point and POI queries, which take a building id.
     */
    void getSegments(long floorId, int limit, int offset,
                     Callback<PaginatedQuery<NetworkSegment>> callback);
}
