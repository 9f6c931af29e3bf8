/*
 * Retrofit endpoint that POSTs a MarsPayload as body to /client, returning MarsSuccessResponse.
 */
package com.dorvofen.mapping;

import com.dorvofen.mapping.model.MarsPayload;
import com.dorvofen.mapping.model.MarsSuccessResponse;

import retrofit.http.Body;
import retrofit.http.POST;

interface MarsService {
  @POST("/client")
  MarsSuccessResponse registerDeviceInfo(@Body MarsPayload payload);
}
