package com.dorvofen.mapping.manager;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.core.internal.XAuthInterceptor;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.mapping.Analytics;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.bluedot.LocationManager;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PoiType;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.mapping.model.VenueOptions;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to synchronize 3rd party Bundle data to our map client via the {@link BuildingOptions} data structure
 */
public class DorvofenMapManager {

    private static final String TAG = DorvofenMapManager.class.getSimpleName();
    private final SharedPreferenceCache cache;

    private static final String BUNDLE_DECRYPT_URL_FORMAT = com.dorvofen.mapping.Config.BUNDLE_DECRYPT_URL_FORMAT;
    private static final String BUNDLE_URL_FORMAT = com.dorvofen.mapping.Config.BUNDLE_URL_FORMAT;
    public static final String BUNDLE_SECRET_KEY = "bundleSecretKey";
    private DorvofenMap map;
    private String rootDir;
    private NavigationHelper navigationHelper;
    private final List<NetworkBuilding> buildings = new ArrayList<>();
    private final List<NetworkSegment> segments = new ArrayList<>();
    private final LongSparseArray<NetworkPoint> points = new LongSparseArray<>();
    private final LongSparseArray<Building> buildingsById = new LongSparseArray<>();
    private final LongSparseArray<BuildingOptions> buildingOptionsById = new LongSparseArray<>();
    private final List<PoiType> allPoiTypes = new LinkedList<>();

    private LocationManager locationManager;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_LOCATE_ME = 1;
    public static final int MODE_FOLLOW_ME = 3;

    private PwLocationProvider locationProvider;
    private Building currentBuilding;
    private Handler handler;

    private List<LocationManager.LocationListener> locationListeners = new ArrayList<>();

    /**
     * The bundles are kept under the app's internal files directory.
     */
    public static DorvofenMapManager create(Context context) {
        return new DorvofenMapManager(new SharedPreferenceCache(context), context.getFilesDir().toString());
    }

    /**
     * The Handler is made on the constructing thread's looper, so the manager has to be built on
     * the main thread for the map updates to run there.
     */
    DorvofenMapManager(SharedPreferenceCache cache, String rootDir) {
        handler = new Handler();
        this.rootDir = rootDir;
        navigationHelper = new NavigationHelper();
        this.cache = cache;
    }

    DorvofenMapManager(SharedPreferenceCache cache, String rootDir, NavigationHelper helper) {
        handler = new Handler();
        this.rootDir = rootDir;
        navigationHelper = helper;
        this.cache = cache;
    }

    /**
     * Set the map on which all of the underlying building data will be displayed.
     *
     * @param map the map to use
     */
    public void setDorvofenMap(DorvofenMap map) {
        // if clearing or replacing the map
        if (this.map != null) {
            this.map = null;
            buildingsById.clear();
        }

        this.map = map;

        // kick off the process of adding buildings
        for (int i = 0; i < buildingOptionsById.size(); i++) {
            BuildingOptions options = buildingOptionsById.valueAt(i);
            // With a null callback nobody is notified when a building is added again; errors are
            // only logged.
            onBuildingOptions(options, null);
        }
    }

    /**
     * Constructs a url based on provided building id.
     *
     * @param buildingId the id of the building
     * @return url to download
     */
    private String constructUrl(long buildingId) {
        // An unknown environment falls back to "dev"; for buildingId 42 in PROD the result is
        // lbs-prod/.../live/42/building.bndl.
        String env;

        switch (PwCoreSession.getInstance().getEnvironment()) {
            case DEV:
                env = "dev";
                break;
            case STAGE:
                env = "stage";
                break;
            case PROD:
                env = "prod";
                break;
            default:
                env = "dev";
        }

        String envUrl = String.format(Locale.US, BUNDLE_URL_FORMAT, env);
        // The id is put in with a regex replacement, so the braces have to be escaped to match the
        // literal {buildingId}.
        return envUrl.replaceAll("\\{buildingId\\}", String.valueOf(buildingId));
    }

    /**
     * Add a building to the current map.
     *
     * @param buildingId The ID of a building to add
     * @deprecated use {@link #addBuilding(long, Callback)} instead
     */
    @Deprecated
    public void addBuilding(long buildingId) {
        // intentionally does nothing
    }

    /**
     * Add a building to the current map.
     *
     * @param buildingId The ID of a building to add
     */
    public void addBuilding(long buildingId, final Callback<Building> callback) {

        final String buildingIdString = String.valueOf(buildingId);
        HttpUrl url = HttpUrl.parse(constructUrl(buildingId));
        downloadBuilding(buildingId, buildingIdString, url, callback);
    }

    /**
     * Add a building to the current map.
     *
     * @param building An instance of {@link Building}
     * @param callback the callback to execute
     */
    public void addBuilding(final Building building, final Callback<Building> callback) {
        addBuilding(building.getId(), callback);
    }

    private static final class ETagInterceptor implements Interceptor {
        private final String etag;

        public ETagInterceptor(String etag) {
            this.etag = etag;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder b = request.newBuilder();
            // An empty ETag adds no header, so the server always sends the full bundle with a 200.
            if (!etag.isEmpty()) {
                b.addHeader("If-None-Match", etag);
            }
            request = b.build();

            return chain.proceed(request);
        }
    }

    private void downloadBuilding(final long buildingId, final String buildingIdString, final HttpUrl url, final Callback<Building> callback) {
        // The stored ETag for this building id is sent back as If-None-Match, so an unchanged
        // bundle comes back as 304 with no body.
        final String etag = cache.read(buildingIdString);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new ETagInterceptor(etag))
                .build();

        httpClient
                .newCall(new Request.Builder()
                        .get()
                        .url(url)
                        .build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed request falls back to a bundle already unpacked on disk, so an
                        // offline device can still load a building it fetched before.
                        BuildingBundleManager manager = new BuildingBundleManager(rootDir);
                        BuildingOptions buildingOptions = manager.loadBuilding(buildingIdString);
                        if (buildingOptions != null) {
                            PwLog.i(TAG, "Building ID = " + buildingIdString + " already cached");
                            // This reuses the same load path as a 304 reply, so the cached bundle
                            // is read again inside onBuilding.
                            onBuilding(buildingId, buildingIdString, callback);
                        } else {
                            PwLog.e(TAG, "Failed to download building bundle for buildingId" + buildingId, e);
                            callback.onFailure(new Exception("Failed to download building " + buildingIdString));
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // mkdirs returns false when the folder already exists, so the error is
                        // also logged on every download after the first; the write below does not
                        // depend on it.
                        File dest = new File(rootDir, "/bundles/downloads");
                        if (!dest.mkdirs()) {
                            PwLog.e(TAG, "Failed to mkdirs for download folder");
                        }

                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            // The file is named after the building id, so a new download of the
                            // same building overwrites the earlier zip.
                            final File file = new File(dest, buildingIdString + ".zip");
                            BufferedSink sink = Okio.buffer(Okio.sink(file));
                            try {
                                sink.writeAll(response.body().source());
                            } catch (IOException e) {
                                // A download cut off midway is a failed request.
                                onFailure(call, e);
                                return;
                            } finally {
                                sink.close();
                            }

                            // the etag is cached once the bundle is installed
                            final String eTag = response.header("ETag");

                            // get decryption key, then decrypt building
                            getDecryptionKey(new Callback<String>() {
                                @Override
                                public void onSuccess(String value) {
                                    BuildingBundleManager manager = new BuildingBundleManager(rootDir);
                                    String id = manager.addBundle(buildingIdString, file, value);
                                    // An empty id from addBundle is read as a wrong key; the
                                    // caller gets "invalid password" rather than a building.
                                    if (id.isEmpty()) {
                                        callback.onFailure(new Exception("invalid password"));
                                    } else {
                                        cache.write(buildingIdString, eTag);
                                        onBuilding(buildingId, buildingIdString, callback);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    PwLog.i(TAG, "Error getting decryption key", t);
                                    callback.onFailure(t);
                                }
                            });
                        } else if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            PwLog.i(TAG, "Building ID = " + buildingIdString + " already cached");
                            onBuilding(buildingId, buildingIdString, callback);
                        } else {
                            // Any other status is a failure even if an older bundle exists
                            // locally; only a network error falls back to the disk copy.
                            callback.onFailure(new Exception("Could not load Building id = " + buildingId));
                        }
                        response.close();
                    }
                });
    }

    /**
     * The key request goes through XAuthInterceptor, so the core session has to be set up first; a
     * 401 is reported as an unauthorized failure.
     */
    private void getDecryptionKey(final Callback<String> callback) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new XAuthInterceptor()).build();
        HttpUrl url = HttpUrl.parse(constructDecryptionKeyUrl());

        client.newCall(new Request.Builder()
                .get()
                .url(url)
                .build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        PwLog.d(TAG, "Decryption key request failed");
                        callback.onFailure(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            PwLog.d(TAG, "Decryption key request successful");
                            String resp = response.body().string();

                            try {
                                JSONObject responseJSON = new JSONObject(resp);
                                if (responseJSON.has(DorvofenMapManager.BUNDLE_SECRET_KEY)) {
                                    String decryptKey = responseJSON.getString(DorvofenMapManager.BUNDLE_SECRET_KEY);
                                    if (decryptKey != null && !decryptKey.isEmpty()) {
                                        callback.onSuccess(decryptKey);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onFailure(new Exception("No decryption key in the response"));
                        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            PwLog.d(TAG, "Unauthorized request to decryption key endpoint");
                            callback.onFailure(new Exception("Unauthorized request to retrieve decryption key"));
                        } else {
                            callback.onFailure(new Exception("Failed to retrieve decryption key - responseCode = " + response.code()));
                        }
                    }
                });
    }

    /**
     * Production uses the bare host and the other environments add a suffix; for STAGE the format
     * gives "map-api-stage.", for PROD "map-api.".
     */
    private String constructDecryptionKeyUrl() {
        String env;
        switch (PwCoreSession.getInstance().getEnvironment()) {
            case DEV:
                env = "-dev";
                break;
            case STAGE:
                env = "-stage";
                break;
            case PROD:
            default:
                env = "";
                break;
        }
        return String.format(Locale.US, BUNDLE_DECRYPT_URL_FORMAT, env);
    }


    /**
     * This runs on the OkHttp callback thread, so only the map update is posted to the main-thread
     * handler.
     */
    private void onBuilding(final long buildingId, final String buildingIdString, final Callback<Building> callback) {
        BuildingBundleManager manager = new BuildingBundleManager(rootDir);

        final BuildingOptions buildingOptions = manager.loadBuilding(buildingIdString);
        if (buildingOptions != null) {
            if (map != null) {
                Analytics.sendBuildingLoaded(map.getContext(), buildingId, buildingOptions.getName(), buildingOptions.getVenueGuid());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The POI types and the navigation graph are replaced on the main thread by
                    // this building's, so routing only covers the building loaded most recently.
                    allPoiTypes.clear();
                    allPoiTypes.addAll(manager.getAllPoiTypes());
                    navigationHelper.setBuildingData(manager.getAllPoints(), manager.getAllSegments());
                    onBuildingOptions(buildingOptions, callback);
                }
            });
        } else {
            callback.onFailure(new Exception("Could not load Building id = " + buildingId));
        }

    }

    /**
     * Get a {@link VenueOptions} object for a given venueGuid
     *
     * @param venueGuid the venue url; a default url is used when it can't be parsed
     * @param callback receives the venue or the failure
     */
    public void getVenue(String venueGuid, final Callback<VenueOptions> callback) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .build();
        // A venueGuid that does not parse as a URL falls back to the venue.json address of the settings
        // rather than failing.
        HttpUrl url = HttpUrl.parse(venueGuid);
        if (url == null) {
            // venue input is not url type, fall back to using original url service
            PwLog.e(TAG, "couldn't parse venueGuid; using default url from venue.json");
            url = HttpUrl.parse(com.dorvofen.mapping.Config.VENUE_URL);
        }
        httpClient
                .newCall(new Request.Builder()
                        .get()
                        .url(url)
                        .build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        JsonAdapter<NetworkVenue> jsonAdapter = new Moshi.Builder().build().adapter(NetworkVenue.class);
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            final NetworkVenue venue;
                            try {
                                venue = jsonAdapter.fromJson(response.body().source());
                            } catch (IOException | JsonDataException e) {
                                callback.onFailure(e);
                                return;
                            }
                            callback.onSuccess(NetworkTranslator.toVenueOptions(venue));
                        } else {
                            callback.onFailure(new Exception("Failed to download venue.json - responseCode = " + response.code()));
                        }
                    }
                });
    }

    /**
     * The options are stored before the map call, so setDorvofenMap can replay them later even if
     * adding to the map fails now.
     */
    private void onBuildingOptions(BuildingOptions buildingOptions, Callback<Building> callback) {
        // update locally
        buildingOptionsById.put(buildingOptions.getId(), buildingOptions);

        // with no map set, the building is added when a map is set
        if (map == null) {
            if (callback != null) {
                callback.onFailure(new IllegalStateException("DorvofenMap must be set before adding a building."));
            }
            return;
        }

        // update the map
        try {
            Building building = map.addBuilding(buildingOptions);
            buildingsById.put(building.getId(), building);
            // The building added last becomes the current one, whatever was current before.
            currentBuilding = building;
            if (callback != null) {
                callback.onSuccess(building);
            }
        } catch (PwException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
            PwLog.e(TAG, e.getMessage());
        }

    }

    /**
     * Sets the my location mode to 3 modes of operation
     *
     * @param mode one of {@link #MODE_NORMAL}, {@link #MODE_LOCATE_ME}, {@link #MODE_FOLLOW_ME}
     */
    public void setMyLocationMode(int mode) {
        if (locationManager != null) {
            locationManager.setMyLocationMode(mode);
        }
    }

    /**
     * Set {@link Building.OnFloorChangedListener} to detect floor changes
     *
     * @param listener the listener to notify
     */
    public void setFloorChangedListener(Building.OnFloorChangedListener listener) {
        if (locationManager != null && listener != null) {
            locationManager.setFloorChangedListener(listener);
        }
    }

    /**
     * Add our {@link com.dorvofen.mapping.bluedot.LocationManager.LocationListener}
     *
     * @param listener instance of {@link com.dorvofen.mapping.bluedot.LocationManager.LocationListener}
     */
    public void addLocationUpdateListener(LocationManager.LocationListener listener) {
        // Listeners added before a location provider exists are held here and handed to the
        // LocationManager in setLocationProvider.
        if (listener == null) {
            return;
        }
        if (locationManager != null) {
            locationManager.addOnLocationUpdateListener(listener);
        } else {
            locationListeners.add(listener);
        }
    }

    /**
     * Remove a location update listener
     *
     * @param listener the listener to remove
     */
    public void removeLocationUpdateListener(LocationManager.LocationListener listener) {
        if (locationManager != null) {
            locationManager.removeOnLocationUpdateListener(listener);
        } else {
            locationListeners.remove(listener);
        }
    }

    /**
     * Find the point by its id.
     *
     * @param id the id of the point.
     * @return the point with a matching id, null if not found
     */
    public PointOptions getPoint(long id) {
        // This searches every building on the map and returns the first match; it throws if no map
        // is set.
        for (Building building : map.getBuildings()) {
            for (FloorOptions floor : building.getFloorOptions()) {
                for (PointOptions point : floor.getPoiOptions()) {
                    if (id == point.getId()) {
                        return point;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find the point by its title.
     *
     * @param title the title of the point.
     * @return the point with a matching title, null if not found
     */
    public PointOptions getPointByTitle(String title) {
        for (Building building : map.getBuildings()) {
            for (FloorOptions floor : building.getFloorOptions()) {
                for (PointOptions point : floor.getPoiOptions()) {
                    // The match ignores case and returns the first such title, so duplicate names
                    // give back only one point.
                    if (title.equalsIgnoreCase(point.getName())) {
                        return point;
                    }
                }
            }
        }
        return null;
    }

    /**
     * This returns the live list, which the next building load clears and refills.
     */
    public List<PoiType> getAllPoiTypes() {
        return allPoiTypes;
    }

    /**
     * Returns the list of buildings held by this manager.
     *
     * @return the list of buildings
     */
    public List<NetworkBuilding> getBuildings() {
        return buildings;
    }

    public Building getCurrentBuilding() {
        return currentBuilding;
    }

    public void setCurrentBuilding(long buildingId) {
        // An id that was never added to the map sets the current building to null.
        this.currentBuilding = buildingsById.get(buildingId);
    }

    /**
     * Does nothing.
     */
    public void setCurrentBuilding(NetworkBuilding currentBuilding) {
    }

    /**
     * Returns the last found location
     *
     * @return the location
     */
    public Location getCurrentLocation() {
        // No location is returned while tracking is stopped, even if a fix was received earlier.
        if (isMyLocationEnabled() && locationManager != null) {
            return locationManager.getMyLocation();
        }
        return null;
    }

    /**
     * Finds routes between two points identified by their ids.
     *
     * @param startPointId   Id of the starting point for your route
     * @param endPointId     Id of the ending point for your route. Can be the same with startPointId
     * @param accessibleOnly whether the route must be accessible
     * @return the router for the found routes
     */
    public Router findRoutes(long startPointId, long endPointId, boolean accessibleOnly) {
        return navigationHelper.findRoutes(startPointId, endPointId, accessibleOnly);
    }

    /**
     * Finds routes specifying the starting point as a {@link LatLng}.
     *
     * @param startPoint    {@link LatLng} point for where the route should begin
     * @param endPointId    Id of the ending point for your route
     * @param startFloorId  Id of the floor that starts the route
     * @param accessibleOnly whether the route must be accessible
     * @return the router for the found routes
     */
    public Router findRoutes(LatLng startPoint, long endPointId, long startFloorId, boolean accessibleOnly) {
        return navigationHelper.findRoutes(startPoint, endPointId, startFloorId, accessibleOnly);
    }

    /**
     * Finds routes specifying the ending point as a {@link LatLng}.
     *
     * @param startPointId Id of the starting point for your route
     * @param endPoint     {@link LatLng} point for where the route should end
     * @param endFloorId   Id of the floor that ends the route
     * @param accessibleOnly whether the route must be accessible
     * @return the router for the found routes
     */
    public Router findRoutes(long startPointId, LatLng endPoint, long endFloorId, boolean accessibleOnly) {
        return navigationHelper.findRoutes(startPointId, endPoint, endFloorId, accessibleOnly);
    }

    /**
     * Finds routes specifying both the starting and ending points as {@link LatLng}.
     *
     * @param startPoint   {@link LatLng} point for where the route should begin
     * @param endPoint     {@link LatLng} point for where the route should end
     * @param endFloorId   Id of the floor that ends the route
     * @param accessibleOnly whether the route must be accessible
     * @return the router for the found routes
     */
    public Router findRoutes(LatLng startPoint, LatLng endPoint, long endFloorId, boolean accessibleOnly) {
        return navigationHelper.findRoutes(startPoint, endPoint, endFloorId, accessibleOnly);
    }

    /**
     * Finds routes between two points identified by their IDs, excluding the given points.
     *
     * @param startPointId   Id of the starting point for your route
     * @param endPointId     Id of the ending point for your route. Can be the same with startPointId
     * @param accessibleOnly whether the route must be accessible
     * @param excludeEndPoints points to exclude
     * @return the router for the found routes
     */
    public Router findRoutes(long startPointId, long endPointId, boolean accessibleOnly, LongSparseArray<NetworkPoint> excludeEndPoints) {
        return navigationHelper.findRoutes(startPointId, endPointId, accessibleOnly, excludeEndPoints);
    }

    /**
     * Finds routes specifying the starting point as a {@link LatLng}, excluding the given points.
     *
     * @param startPoint     {@link LatLng} point for where the route should begin
     * @param endPointId     Id of the ending point for your route
     * @param startFloorId   Id of the floor that starts the route
     * @param accessibleOnly whether the route must be accessible
     * @param excludeEndPoints points to exclude
     * @return the router for the found routes
     */
    public Router findRoutes(LatLng startPoint, long endPointId, long startFloorId, boolean accessibleOnly, LongSparseArray<NetworkPoint> excludeEndPoints) {
        return navigationHelper.findRoutes(startPoint, endPointId, startFloorId, accessibleOnly, excludeEndPoints);
    }

    /**
     * Finds routes specifying the ending point as a {@link LatLng}, excluding the given points.
     *
     * @param startPointId   Id of the starting point for your route
     * @param endPoint       {@link LatLng} point for where the route should end
     * @param endFloorId     Id of the floor that ends the route
     * @param accessibleOnly whether the route must be accessible
     * @param excludeEndPoints points to exclude
     * @return the router for the found routes
     */
    public Router findRoutes(long startPointId, LatLng endPoint, long endFloorId, boolean accessibleOnly, LongSparseArray<NetworkPoint> excludeEndPoints) {
        return navigationHelper.findRoutes(startPointId, endPoint, endFloorId, accessibleOnly, excludeEndPoints);
    }

    /**
     * Finds routes specifying both the starting and ending points as {@link LatLng}, excluding
     * the given points.
     *
     * @param startPoint     {@link LatLng} point for where the route should begin
     * @param endPoint       {@link LatLng} point for where the route should end
     * @param endFloorId     Id of the floor that ends the route
     * @param accessibleOnly whether the route must be accessible
     * @param excludeEndPoints points to exclude
     * @return the router for the found routes
     */
    public Router findRoutes(LatLng startPoint, LatLng endPoint, long endFloorId, boolean accessibleOnly, LongSparseArray<NetworkPoint> excludeEndPoints) {
        return navigationHelper.findRoutes(startPoint, endPoint, endFloorId, accessibleOnly, excludeEndPoints);
    }

    /**
     * Creates a navigator for the provided route.
     *
     * @param route The route for which to begin navigating
     * @return An instance of a {@link Navigator}
     */
    public Navigator navigate(RouteOptions route) {
        // Routes can be found without a map, but navigating needs one.
        if (map == null) {
            throw new IllegalStateException("DorvofenMap must be set before navigating.");
        }
        return new Navigator(map, route, locationManager);
    }

    public void setMyLocationEnabled(boolean isEnabled) {
        if (locationManager == null) {
            PwLog.w(TAG, "Can't enable my location without locationManager");
            return;
        }
        if (isEnabled) {
            locationManager.start();
        } else {
            locationManager.stop();
        }
    }

    public boolean isMyLocationEnabled() {
        if (locationManager != null) {
            return locationManager.isTrackingLocation();
        } else {
            return false;
        }
    }

    /**
     * The provider is kept even when the building is null, but any earlier LocationManager is
     * thrown away.
     */
    public void setLocationProvider(PwLocationProvider pwLocationProvider, Building building) {
        locationProvider = pwLocationProvider;
        if (building == null) {
            PwLog.e(TAG, "Building can not be null when initializing locationManager");
            locationManager = null;
            return;
        }
        // The map in use at this moment is passed in, so call setDorvofenMap first; a later map
        // change is not forwarded.
        locationManager = new LocationManager
                .Builder()
                .bluedotEnable(true)
                .bluedotSmooth(true)
                .build(locationProvider, map, building);

        building.addOnFloorChangedListener(locationManager);

        for (LocationManager.LocationListener locationListener : locationListeners) {
            locationManager.addOnLocationUpdateListener(locationListener);
        }
        // The held listeners are cleared once handed over; from then on add and remove go straight
        // to the LocationManager.
        locationListeners.clear();
    }

    /**
     * Returns 0 with no LocationManager; each call with a location also sends an analytics event.
     */
    public long getBlueDotAcquisitionTime() {
        if (locationManager == null) {
            return 0;
        } else {
            if (map != null && currentBuilding != null && getCurrentLocation() != null) {
                Analytics.sendBlueDotAcquisitionTime(map.getContext(), currentBuilding.getId(),
                        currentBuilding.getName(), getCurrentLocation(), locationManager.getFirstUpdateTime());
            }
            return locationManager.getFirstUpdateTime();
        }
    }
}
