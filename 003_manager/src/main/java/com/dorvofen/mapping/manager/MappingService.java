package com.dorvofen.mapping.manager;

interface MappingService {

    /**
     * Results arrive asynchronously through the callback's onSuccess or onFailure.
     */
    void getBuilding(long buildingId, Callback<NetworkBuilding> callback);

    void getPoiCount(long buildingId, Callback<Integer> callback);

    void getPoiTypes(Callback<PaginatedQuery<NetworkPoiType>> callback);

    /**
     * Unpaged variant; the paged overload takes an explicit page and pageSize.
     */
    void getPoints(long buildingId, boolean includePoints,
                   Callback<PaginatedQuery<NetworkPoint>> callback);

    void getPoints(long buildingId, boolean includePoints, int page, int pageSize,
                   Callback<PaginatedQuery<NetworkPoint>> callback);

    void getPois(long buildingId, boolean includePois,
                 Callback<PaginatedQuery<NetworkPoint>> callback);

    /**
     * Segments are only fetched by page.
     */
    void getSegments(long buildingId, int page, int pageSize,
                     Callback<PaginatedQuery<NetworkSegment>> callback);
}
