package com.dorvofen.bluedot;

import retrofit.http.EncodedPath;
import retrofit.http.GET;

/**
 * Retrofit fills {body} without re-encoding, so the caller supplies the leading '?' and an already
 * encoded string; the whole query string travels in the path.
 */
interface BlueDotService {
	/**
	 * @param locationJsonString
	 *            the encoded request body, prefixed with '?'
	 */
	@GET("/coordinates{body}")
	public BlueDot getBlueDotData(
			@EncodedPath("body") String locationJsonString);
}
