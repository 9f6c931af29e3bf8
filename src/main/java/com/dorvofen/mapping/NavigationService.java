package com.dorvofen.mapping;

import com.dorvofen.core.model.Data;
import com.dorvofen.mapping.model.Segment;

import java.util.List;

import retrofit.http.EncodedPath;
import retrofit.http.GET;

/**
 * The Interface NavigationService.
 *
 */
interface NavigationService {

    /**
     * Gets with given parameter
     *
     * @param whereClause  a where clause text encoded
     * @return Segment Data
     */
    @GET("/segments{params}")
        Data<List<Segment>> getSegments(@EncodedPath("params") String whereClause);

}
