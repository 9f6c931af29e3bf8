package com.dorvofen.mapping;

import com.dorvofen.core.model.Data;
import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwPoint;
import com.dorvofen.mapping.model.PwRoute;

import java.util.ArrayList;

import retrofit.http.EncodedPath;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * The endpoints for retrieving building, POI and route data.
 */
interface MappingService {

    /**
     * Load data from storage and from the network.
     */
    int LOAD_TYPE_ALL = 0;

    /**
     * Load data only from storage.
     */
    int LOAD_TYPE_CACHE = 1;

    /**
     * Load data only from the network.
     */
    int LOAD_TYPE_NETWORK = 2;

    /**
     * Load data from the network after it was first delivered to the listener;
     * the loaded data is stored but not delivered.
     */
    int LOAD_TYPE_INITIAL_NETWORK = 3;

    /**
     * Building data is fetched by its numeric id in the path.
     */
    @GET("/buildings/{object_id}")
    PwBuilding getMapData(@Path("object_id") long object_id);


    /**
     * params is sent as an encoded path segment, so its own query string, e.g. "?...", is appended
     * without re-encoding.
     */
    @GET("/buildings/{buildingId}/points{params}")
    Data<ArrayList<PwPoint>> getMapPOIs(@Path("buildingId") long buildingId,
            @EncodedPath("params") String params);

    /**
     * params is the "?" plus the encoded JSON built in getRoute.
     */
    @GET("/routes{params}")
    Data<ArrayList<PwRoute>> getRoute(@EncodedPath("params") String params);

    @GET("/routes/getFromLocation{params}")
    Data<ArrayList<PwRoute>> getRouteFromLocation(@EncodedPath("params") String params);
}
