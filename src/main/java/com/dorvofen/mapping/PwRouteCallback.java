package com.dorvofen.mapping;

import com.dorvofen.mapping.model.PwRoute;

import java.util.ArrayList;

/**
 * Listener for routes
 *
 * @see {@link PwMappingModule#getRouteInBackground(Context, long, long, PwRouteCallback)}
 */
public interface PwRouteCallback {

	void onSuccess(ArrayList<PwRoute> routeSegments);

	void onFail(int errorCode, String errorMessage);
}
