/*
 * Exposes mapping queries through one shared instance, adding convenience overloads and background
 * variants over the inherited MappingModule operations. Building and POI requests pass a fixed
 * load type to inherited overloads. Route requests come in two forms. Blocking forms default
 * isAccessible to false and delegate to the superclass. AsyncTask forms check their arguments on
 * the calling thread, run the blocking form in the background, and hand its result or the
 * PwException it threw to the inherited getRouteCommonPostExecute together with the caller's
 * callback.
 */
package com.dorvofen.mapping;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.mapping.model.PwRoute;

import java.util.ArrayList;

/**
 *
 * A <code>PwMappingModule</code> is used to access network Mapping values <br>
 * Can be used to query the mapping model to return various
 * {@link PwBuilding} information
 *
 */
public final class PwMappingModule extends MappingModule {

	/**
	 * The singleton instance.
	 */
	private static PwMappingModule mInstance = null;

	/**
	 * Get the shared instance
	 *
	 * @return The shared instance
	 */
	public static PwMappingModule getInstance() {
		// Created on the first call, then returned unchanged by every later call.
		if (mInstance == null) {
			mInstance = new PwMappingModule();
		}
		return mInstance;
	}

	public void getBuildingDataByIdInBackground(Context context, long buildingId, final PwOnBuildingDataListener listener) {
		// Loads from storage and from the network.
		getBuildingDataByIdInBackground(context, buildingId, listener, MappingService.LOAD_TYPE_ALL);
	}

	/**
	 * Passes the same load type as getBuildingDataByIdInBackground.
	 */
	public void getPOIDataInBackground(Context context, long buildingId, PwOnPOIDataListener listener) {
		getPOIDataInBackground(context, buildingId, listener, MappingService.LOAD_TYPE_ALL);
	}

	public void getRouteInBackground(Context context, long startPointId, long endPointId,
	                                 final PwRouteCallback pwRouteCallback) {

		// Non-accessible routing is the default: this is the same as passing isAccessible as
		// false.
		getRouteInBackground(context, startPointId, endPointId, pwRouteCallback, false);
	}

	public void getRouteInBackground(final Context context, final long startPointId, final long endPointId,
	                                 final PwRouteCallback pwRouteCallback, final boolean isAccessible) {
		// Both checks run on the calling thread before the task starts, so a null context or
		// callback fails at once with IllegalArgumentException instead of through the callback.
		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		if (pwRouteCallback == null) {
			throw new IllegalArgumentException("PwRouteCallback cannot be null");
		}

		// The result type is Object because doInBackground returns either the route list or the
		// PwException it caught, so onPostExecute can handle both outcomes with one call;
		// AsyncTask runs onPostExecute on the main thread.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return getRoute(context, startPointId, endPointId, isAccessible);
				} catch (PwException e) {
					// Only PwException is turned into a result; any other exception thrown by
					// getRoute is not caught here.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				getRouteCommonPostExecute(result, pwRouteCallback);
			}
		}.execute();

	}

	public ArrayList<PwRoute> getRoute(Context context, long startPointId, long endPointId)
			throws PwException {

		return getRoute(context, startPointId, endPointId, false);
	}

	@Override
	public ArrayList<PwRoute> getRoute(Context context, long startPointId, long endPointId, boolean isAccessible)
			throws PwException {

		return super.getRoute(context, startPointId, endPointId, isAccessible);
	}

	public void getRouteFromLocationInBackground(final Context context, final float x, final float y,
	                                             final long floorId, final long endPointId,
	                                             final PwRouteCallback pwRouteCallback) {

		getRouteFromLocationInBackground(context, x, y, floorId, endPointId, pwRouteCallback, false);
	}

	/**
	 * Same flow as getRouteInBackground, except the start is a map position (x, y) on the floor
	 * with id floorId rather than a point id.
	 */
	public void getRouteFromLocationInBackground(final Context context, final float x, final float y,
	                                             final long floorId, final long endPointId,
	                                             final PwRouteCallback pwRouteCallback, final boolean isAccessible) {

		if (context == null) throw new IllegalArgumentException("Context cannot be null");
		if (pwRouteCallback == null) throw new IllegalArgumentException("PwRouteCallback cannot be null");

		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {

				try {
					return getRouteFromLocation(context, x, y, floorId, endPointId, isAccessible);
				} catch (PwException e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				getRouteCommonPostExecute(result, pwRouteCallback);
			}
		}.execute();
	}

	public ArrayList<PwRoute> getRouteFromLocation(Context context, float x, float y, long floorId, long endPointId) throws PwException {

		return getRouteFromLocation(context, x, y, floorId, endPointId, false);
	}

	@Override
	public ArrayList<PwRoute> getRouteFromLocation(Context context, float x, float y, long floorId, long endPointId, boolean isAccessible) throws PwException {

		return super.getRouteFromLocation(context, x, y, floorId, endPointId, isAccessible);
	}
}
