package com.dorvofen.mapping;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.model.Data;
import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwFloor;
import com.dorvofen.mapping.model.PwPoint;
import com.dorvofen.mapping.model.Segment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NavigationModule implements INavigationModule {

	private static final String TAG = "NavigationModule";

	private static final float DEFAULT_DISTANCE_FOR_PORTAL = 9.144f;

	/**
	 * Contains all POIs
	 */
	private final LongSparseArray<PwPoint> pointsMap = new LongSparseArray<>();

	/**
	 * Map<Key: portalId, Value: point that have portal id>
	 */
	private ArrayMap<String, LongSparseArray<PwPoint>> portalPointsMap = new ArrayMap<>();

	/**
	 * Contains all segments
	 */
	private ArrayList<Segment> segmentsList = new ArrayList<Segment>();

	/**
	 * Checks the points status
	 */
	private boolean pointsLoaded;

	/**
	 * Checks the segments status
	 */
	private boolean segmentsLoaded;

	private static NavigationModule mInstance;


	private PwOnSegmentDownloadListener mRetrieveSegmentsListener;


	private AsyncTask<Void, Void, List<Segment>> mSegmentsRetrievingTask;

	/**
	 * Gets instance of the model
	 * @return
	 */
	public static NavigationModule getInstance() {
		if (mInstance == null) {
			mInstance = new NavigationModule();
		}
		return mInstance;
	}

	@SuppressWarnings("unchecked")
	private void getSegments(final Context context, final List<Long> floorIds,
							 final PwOnSegmentDownloadListener listener) {
		AsyncTask<Void, Void, List<Segment>> task = new AsyncTask<Void, Void, List<Segment>>() {

			@Override
			protected List<Segment> doInBackground(Void... params) {
				// -1 means no error. Any other value indexes PwMappingModule.ERROR_MESSAGES.
				int errorCode = -1;
				List<Segment> lists = new ArrayList<Segment>();
				if (floorIds == null || floorIds.isEmpty()) {
					return lists;
				}

				try {
					for (long floorId : floorIds) {
						Collection<? extends Segment> segments = getSegmentsFromNetwork(context, floorId,
								PwMappingModule.getInstance().getModuleHttpCacheTtl());
						if (segments != null)
							lists.addAll(segments);
					}
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = 0;
				} catch (NoInternetException e) {
					e.printStackTrace();
					errorCode = 1;
				} catch (Exception e) {
					e.printStackTrace();
					errorCode = 4;
				}

				if (errorCode != -1) {
					PwLog.w(TAG, PwMappingModule.ERROR_MESSAGES[errorCode]);
					lists = null;
				} else {
					PwLog.p(TAG, "poi no error: " + lists);
				}

				if (lists != null) {
					Collections.sort(lists);
				}

				return lists;
			}

			@Override
			protected void onPostExecute(List<Segment> lists) {
				if (lists == null) {
					listener.onFailed();
				} else {
					listener.onSuccess(lists);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Collection<? extends Segment> getSegmentsFromNetwork(Context context,
																 long floorId, int moduleHttpCacheTtl) throws EncryptionException,
			NoInternetException, IOException {
		assert context != null;
		// The filter selects active segments on one floor. The same JSON is passed to the REST
		// service and, URL-encoded, becomes the path suffix after "/segments".
		String jsQuery = "{\"isActive\":true" + ",\"floorId\":" + floorId + "}";

		NavigationService poiService = (NavigationService) ServerUtilities
				.getRestService(context, jsQuery, Config.BASE_MAPPING_URL,
						"GET", NavigationService.class, moduleHttpCacheTtl);
		assert poiService != null;
		Data<List<Segment>> page = poiService.getSegments("?"
				+ ServerUtilities.encodeString(jsQuery));
		// A null page gives null, which the callers skip as a floor with no segments.
		if (null != page) {
			return page.data;
		}
		return null;
	}

	/**
	 * Retrieves map segments data for the given floors
	 * @param context
	 * @param floorIds list of the identifiers PwFloor
	 * @param listener async operation listener
	 */
	public void retrieveSegmentsData(Context context, List<Long> floorIds, PwOnSegmentDownloadListener listener) {
		getSegments(context, floorIds, listener, 0);
	}

	@Override
	public void prefetchSegments(final Context context, final PwBuilding building) {
		List<PwFloor> floors = building.getFloors();
		if (floors == null || floors.isEmpty()) {
			PwLog.w(TAG, "No floor found!");
			return;
		}
		List<Long> floorIDs = new ArrayList<Long>(floors.size());
		for (PwFloor floor : floors) {
			floorIDs.add(floor.getId());
		}
		retrieveSegmentsData(context, floorIDs, new PwOnSegmentDownloadListener() {
			@Override
			public void onSuccess(List<Segment> result) {
				// Existing segments are replaced, not merged. addAll throws if segmentsList has
				// been set to null through set().
				if (segmentsList != null)
					segmentsList.clear();
				segmentsList.addAll(result);
				segmentsLoaded = true;
				// Points are fetched only after segments succeed. This order lets the points
				// callback see segmentsLoaded as true.
				prefetchPoints(context, building.getId());
			}

			@Override
			public void onFailed() {
				PwLog.e(TAG, "retrieveSegmentsData failed.");
			}
		});
	}

	@Override
	public void prefetchPoints(Context context, long buildingId) {
		PwMappingModule.getInstance().getPoints(context, buildingId, new PwOnPOIDataListener() {
			@Override
			public void onSuccess(List<PwPoint> list) {
				// Points are added to pointsMap and portalPointsMap without clearing them, so a
				// second load with the same id overwrites that entry, while entries from an
				// earlier load stay.
				for (PwPoint p : list) {
					pointsMap.put(p.getId(), p);

					if (p.isPortal()) {
						LongSparseArray<PwPoint> pwPoints;
						if (portalPointsMap.containsKey(p.getPortalId())) {
							pwPoints = portalPointsMap.get(p.getPortalId());
						} else {
							pwPoints = new LongSparseArray<>();
							portalPointsMap.put(p.getPortalId(), pwPoints);
						}
						pwPoints.put(p.getId(), p);
					}
				}
				pointsLoaded = true;
				// This is the only place preprocess is called. pointsLoaded is set only here, so
				// the points load must finish after the segments load, because segmentsLoaded is
				// already set once prefetchSegments succeeds.
				if (segmentsLoaded && pointsLoaded)
					preprocess();
			}

			@Override
			public void onFailed(String reason) {
				PwLog.w(TAG, "prefetchPoints failed: " + reason);
			}
		});
	}

	/**
	 * Does nothing when no segment task has started or when it has already finished.
	 */
	@Override
	public void stopPrefetching() {
		if (mSegmentsRetrievingTask == null || mSegmentsRetrievingTask.getStatus() == AsyncTask.Status.FINISHED) {
			return;
		}
		PwLog.d(TAG, "mSegmentsRetrievingTask: cancelled");
		mSegmentsRetrievingTask.cancel(true);
		if (mRetrieveSegmentsListener != null)
			mRetrieveSegmentsListener.onFailed();
	}

	/**
	 * Calculates the path using Dijkstra shortest-path tree algorithm for searching.
	 *
	 * @param startPointId               the starting/origin POI id.
	 * @param endPointId                 the ending/destination POI id
	 * @param isAccessible               flag which denotes if the static method calling is for disabilities or general uses.
	 * @param prependLatLng              the LatLng starting point.
	 * @param appendLatLng               the LatLng ending point.
	 * @param callback                   the listener to be invoked when routes have been computed.
	 * @param excludedPointIdentifiers   the list of point identifiers that will be ignored for routing calculations.
	 */
	public void createRoute(long startPointId, long endPointId,
							boolean isAccessible, LatLng prependLatLng, LatLng appendLatLng, PwRouteCallback callback, ArrayList<Integer> excludedPointIdentifiers) {
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		// Until segments and points are loaded no route is calculated, so the callback is invoked
		// once.
		if (!segmentsLoaded || !pointsLoaded) {
			callback.onFail(7, PwMappingModule.ERROR_MESSAGES[7]);
			return;
		}
		RouteCalculator routeCalculator = new RouteCalculator();
		routeCalculator.calculate(segmentsList, pointsMap, startPointId, endPointId, isAccessible, prependLatLng, appendLatLng, callback, excludedPointIdentifiers);
	}

	/**
	 * Calculates the path using Dijkstra shortest-path tree algorithm for searching.
	 *
	 * @param startPointId               the starting/origin POI id.
	 * @param endPointId                 the ending/destination POI id
	 * @param isAccessible               flag which denotes if the static method calling is for disabilities or general uses.
	 * @param callback                   the listener to be invoked when routes have been computed.
	 * @param excludedPointIdentifiers   the list of point identifiers that will be ignored for routing calculations.
	 */
	@Override
	public void createRoute(long startPointId, long endPointId, boolean isAccessible, PwRouteCallback callback, ArrayList<Integer> excludedPointIdentifiers) {
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		if (!segmentsLoaded || !pointsLoaded) {
			callback.onFail(7, PwMappingModule.ERROR_MESSAGES[7]);
			return;
		}
		RouteCalculator routeCalculator = new RouteCalculator();
		routeCalculator.calculate(segmentsList, pointsMap, startPointId, endPointId, isAccessible, callback, excludedPointIdentifiers);
	}

	/**
	 * Calculates the path using Dijkstra shortest-path tree algorithm for searching.  The end location is a LatLng.
	 *
	 * @param startPointId               the starting/origin POI id.
	 * @param endFloorId                 the ending/destination POI floor id
	 * @param endLatLng                  the LatLng ending point
	 * @param isAccessible               flag which denotes if the static method calling is for disabilities or general uses.
	 * @param callback                   the listener to be invoked when routes have been computed.
	 * @param excludedPointIdentifiers   the list of point identifiers that will be ignored for routing calculations.
	 */
	@Override
	public void createRoute(long startPointId, long endFloorId, LatLng endLatLng, boolean isAccessible, PwRouteCallback callback, ArrayList<Integer> excludedPointIdentifiers) {

		if (startPointId < 0) {
			throw new IllegalArgumentException("startPointId cannot be negative");
		}
		if (endFloorId < 0) {
			throw new IllegalArgumentException("endFloorId cannot be negative");
		}
		if (endLatLng == null) {
			throw new IllegalArgumentException("endLatLng cannot be null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		// Start and end can be given as a point id or as a floor id plus a LatLng. The LatLng is
		// mapped to the nearest point on that floor, and the raw LatLng is passed on so it can be
		// prepended or appended to the route.
		long endPointId = findNearestPoint(endFloorId, endLatLng);
		if (endPointId == -1) {
			callback.onFail(6,
					PwMappingModule.ERROR_MESSAGES[6]);
			return;
		}
		createRoute(startPointId, endPointId, isAccessible, null, endLatLng, callback, excludedPointIdentifiers);
	}

	/**
	 * Calculates the path using Dijkstra shortest-path tree algorithm for searching.  The start location is a LatLng.
	 *
	 * @param startFloorId  starting/origin POI floor id
	 * @param startLatLng   the LatLng starting point.
	 * @param endPointId               the ending/destination POI id
	 * @param isAccessible               flag which denotes if the static method calling is for disabilities or general uses.
	 * @param callback                   the listener to be invoked when routes have been computed.
	 * @param excludedPointIdentifiers   the list of point identifiers that will be ignored for routing calculations.
	 */
	@Override
	public void createRoute(long startFloorId, LatLng startLatLng, long endPointId, boolean isAccessible, PwRouteCallback callback, ArrayList<Integer> excludedPointIdentifiers) {

		if (startFloorId < 0) {
			throw new IllegalArgumentException("startFloorId cannot be negative");
		}
		if (startLatLng == null) {
			throw new IllegalArgumentException("startLatLng cannot be null");
		}
		if (endPointId < 0) {
			throw new IllegalArgumentException("endPointId cannot be negative");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		long startPointId = findNearestPoint(startFloorId, startLatLng);
		if (startPointId == -1) {
			callback.onFail(6, PwMappingModule.ERROR_MESSAGES[6]);
			return;
		}
		createRoute(startPointId, endPointId, isAccessible, startLatLng, null, callback, excludedPointIdentifiers);

	}

	/**
	 * Calculates the path using Dijkstra shortest-path tree algorithm for searching.
	 *
	 * @param startFloorId               the starting/origin POI floor id
	 * @param startLatLng                the LatLng starting point.
	 * @param endFloorId                 the ending/destination POI floor id
	 * @param endLatLng                  the LatLng ending point.
	 * @param isAccessible               flag which denotes if the static method calling is for disabilities or general uses.
	 * @param callback                   the listener to be invoked when routes have been computed.
	 * @param excludedPointIdentifiers   the list of point identifiers that will be ignored for routing calculations.
	 */
	@Override
	public void createRoute(long startFloorId, LatLng startLatLng, long endFloorId, LatLng endLatLng, boolean isAccessible, PwRouteCallback callback, ArrayList<Integer> excludedPointIdentifiers) {

		if (startFloorId < 0) {
			throw new IllegalArgumentException("startFloorId cannot be negative");
		}
		if (startLatLng == null) {
			throw new IllegalArgumentException("startLatLng cannot be null");
		}
		if (endFloorId < 0) {
			throw new IllegalArgumentException("endFloorId cannot be negative");
		}
		if (endLatLng == null) {
			throw new IllegalArgumentException("endLatLng cannot be null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback cannot be null");
		}

		long startPointId = findNearestPoint(startFloorId, startLatLng);
		if (startPointId == -1) {
			callback.onFail(6, PwMappingModule.ERROR_MESSAGES[6]);
			return;
		}

		long endPointId = findNearestPoint(endFloorId, endLatLng);
		if (endPointId == -1) {
			callback.onFail(6, PwMappingModule.ERROR_MESSAGES[6]);
			return;
		}

		createRoute(startPointId, endPointId, isAccessible, startLatLng, endLatLng, callback, excludedPointIdentifiers);
	}

	/**
	 * The loadType argument is used only in the log message. This method records its task and
	 * listener so that stopPrefetching can cancel the task and report failure.
	 */
	private void getSegments(final Context context, final List<Long> floorIds,
							 final PwOnSegmentDownloadListener listener, final int loadType) {
		mRetrieveSegmentsListener = listener;
		mSegmentsRetrievingTask = new AsyncTask<Void, Void, List<Segment>>() {

			@Override
			protected List<Segment> doInBackground(Void... params) {
				PwLog.d(TAG, "Loading map segments data by type: " + loadType);
				int errorCode = -1;
				List<Segment> lists = new ArrayList<Segment>();
				if (floorIds == null || floorIds.isEmpty()) {
					return lists;
				}

				try {
					for (long floorId : floorIds) {
						// Once cancelled, the loop stops between floors. The floor request already
						// in progress is not interrupted by this check.
						if (isCancelled()) {
							break;
						}
						Collection<? extends Segment> segments = getSegmentsFromNetwork(context, floorId,
								PwMappingModule.getInstance().getModuleHttpCacheTtl());
						// If getSegmentsFromNetwork returns null, the floor has no segments to add.
						if (segments != null)
							lists.addAll(segments);
					}
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = 0;
				} catch (NoInternetException e) {
					e.printStackTrace();
					errorCode = 1;
				} catch (Exception e) {
					e.printStackTrace();
					errorCode = 4;
				}

				// On an error the segments collected before the failure are dropped, so
				// onPostExecute reports onFailed and no partial result looks like a success.
				if (errorCode != -1) {
					PwLog.w(TAG, PwMappingModule.ERROR_MESSAGES[errorCode]);
					lists = null;
				}

				if (lists != null) {
					Collections.sort(lists);
				}

				return lists;
			}

			@Override
			protected void onPostExecute(List<Segment> lists) {
				if (lists == null) {
					listener.onFailed();
				} else {
					listener.onSuccess(lists);
				}
			}

			// When cancelled, onPostExecute is not called, so this is the failure path.
			// stopPrefetching also calls onFailed on the same listener, so a cancellation can
			// report failure twice.
			@Override
			protected void onCancelled() {
				if (listener != null)
					listener.onFailed();
			}
		};

		// Above API 10, execute() runs tasks one at a time, so the thread pool is requested
		// explicitly. Older releases already ran tasks in parallel.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			mSegmentsRetrievingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mSegmentsRetrievingTask.execute();
		}

	}

	public void set(ArrayList<Segment> segmentsList) {
		this.segmentsList = segmentsList;
	}

	public List<Segment> getSegmentsList() {
		return segmentsList;
	}

	/**
	 * Runs only after both the segment and the point loads have finished. It measures distances
	 * first, replacing segmentsList with a list holding each kept segment in both directions, and
	 * then adds the portal links with their fixed distance.
	 */
	private void preprocess() {
		if (segmentsList == null || segmentsList.isEmpty()) {
			PwLog.e(TAG, "No segments, then no route.");
			return;
		}

		if (pointsMap.size() == 0) {
			PwLog.e(TAG, "No points, then no route.");
			return;
		}

		PwLog.e(TAG, "Segments and points are ready, starting pre-process.");

		try {
			calculateDistanceForSegments();
			connectPortalSegments();
		} catch (Exception ex) {
			PwLog.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Called when Segments and Points are ready
	 */
	private void connectPortalSegments() {
		int portalTotal = portalPointsMap.size();
		if (portalTotal <= 0) {
			return;
		}

		for (int i = 0; i < portalTotal; i++) {
			LongSparseArray<PwPoint> points = portalPointsMap.valueAt(i);
			final int size = points.size();
			if (size == 0) {
				PwLog.w(TAG, portalPointsMap.keyAt(i) + " have no point with this portal id, should not happen");
				continue;
			} else if (size == 1) {
				PwLog.d(TAG, portalPointsMap.keyAt(i) + " only have one point with this portal id");
				// nothing to connect
				continue;
			}
			PwLog.d(TAG, portalPointsMap.keyAt(i) + " only have " + size + " points with this portal id");
			for (int j = 0; j < size; j++) {
				PwPoint startPoint = points.valueAt(j);
				for (int k = 0; k < size; k++) {
					if (j == k) {
						continue;
					}
					PwPoint endPoint = points.valueAt(k);
					connectPortalPoints(startPoint, endPoint);
				}
			}
		}
	}

	/**
	 * Adds both directions with the fixed portal distance. connectPortalSegments visits every
	 * ordered pair, so each pair of portal points ends up with four segments here.
	 */
	private void connectPortalPoints(PwPoint startPoint, PwPoint endPoint) {
		Segment segment = new Segment();
		segment.setStartPointId(startPoint.getId());
		segment.setEndPointId(endPoint.getId());
		// 9.144 metres is 30 feet. It is the fixed cost charged for moving between any two points
		// that share a portal id.
		segment.setDistance(DEFAULT_DISTANCE_FOR_PORTAL);
		segmentsList.add(segment);
		segmentsList.add(swap(segment));
	}

	/**
	 * Calculates distance data for the given map segments list.
	 * This is used for navigator task.
	 */
	private void calculateDistanceForSegments() {
		final ArrayList<Segment> segments = new ArrayList<Segment>();

		for (Segment s : segmentsList) {
			long startPointId = s.getStartPointId();
			long endPointId = s.getEndPointId();

			if (startPointId < 0 || endPointId < 0) {
				PwLog.e("Navigation Module : calculate Distance Segments",
						"continuing negative ID");
				continue;
			}

			PwPoint point1 = pointsMap.get(startPointId);
			PwPoint point2 = pointsMap.get(endPointId);
			if (point1 == null || point2 == null) {
				PwLog.e("Navigation Module : calculate Distance Segments",
						"continuing start or end point is null");
				continue;
			}

			LatLng l1 = point1.getLocation();
			LatLng l2 = point2.getLocation();
			if (l1 == null || l2 == null) {
				PwLog.e("Navigation Module : calculate Distance Segments",
						"continuig because latlng is null");
				continue;
			}
			float distance = distanceBetween(l1.latitude, l1.longitude,
					l2.latitude, l2.longitude);
			s.setDistance(distance);
			segments.add(s);
			segments.add(swap(s));
		}
		// This is a new list, so a list passed earlier through set() is no longer the one being
		// read.
		segmentsList = segments;
		PwLog.w("debugging the segments here", segmentsList.size() + "");

	}

	/**
	 * Swaps the two nodes and builds a new segment
	 *
	 * @param segment segment to replace
	 * @return returns the swapped segment
	 */
	private Segment swap(Segment segment) {

		// A null segment gives null, which the callers add to the list as is.
		if (segment == null)
			return null;

		Segment swapped = new Segment();

		swapped.setDistance(segment.getDistance());
		swapped.setStartPointId(segment.getEndPointId());
		swapped.setEndPointId(segment.getStartPointId());

		return swapped;
	}

	/**
	 * Determines the distance between two locations.
	 *
	 * @param from location
	 * @param to   location
	 * @return (float) distance value between two nodes.
	 */
	private final float distance(Location from, Location to) {

		// Returns -1 instead of a distance when either location is null.
		if (from == null || to == null) {
			return -1;
		}

		return from.distanceTo(to);

	}

	/**
	 * Finds the nearest POI point for the input latlng.
	 *
	 * @param floorId input floor id
	 * @param point   input user latlng
	 * @return -1 if not found, otherwise a POI id value
	 */
	protected final long findNearestPoint(long floorId, LatLng point) {

		long returnIndex = -1; // store the value of smallest point
		float mindistance = Float.MAX_VALUE; // initially set smallest as max
		// value

		if (getPointsMap() == null) {
			return returnIndex;
		}

		// Iterate through entire POIs list
		int size = getPointsMap().size();
		for (int i = 0; i < size; i++) {
			PwPoint poi = getPointsMap().valueAt(i);

			if (floorId != poi.getFloorId())
				continue;

			// get poi and checks floor matching
			LatLng start = poi.getLocation();
			if (start != null) {
				float currentDistance = distanceBetween(point.latitude,
						point.longitude, start.latitude, start.longitude);

				// check whether distance between startNode and endPoint
				// is less
				if (currentDistance < mindistance) {
					// found the shorter distance
					mindistance = currentDistance;
					returnIndex = poi.getId();

				}
			}
		}

		// return smallest distance node id
		return returnIndex;
	}

	/**
	 * Gets the all POIs list
	 *
	 * @return POIList
	 */
	protected LongSparseArray<PwPoint> getPointsMap() {
		return pointsMap;
	}

	/**
	 * Gives the distance in metres between two coordinates, using Location.distanceTo. The empty
	 * provider name is only a required constructor argument.
	 */
	protected float distanceBetween(double startLatitude, double startLongitude,
									double endLatitude, double endLongitude) {

		Location startLocation = new Location("");
		startLocation.setLatitude(startLatitude);
		startLocation.setLongitude(startLongitude);

		Location endLocation = new Location("");
		endLocation.setLatitude(endLatitude);
		endLocation.setLongitude(endLongitude);

		return startLocation.distanceTo(endLocation);
	}
}
