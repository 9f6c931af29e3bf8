/*
 * Fetches building, point, point-type and segment data from the mapping endpoints relative to a
 * base URL, and writes each successful response body to the offline cache keyed by its full URL
 * string. Connectivity is checked before each request: offline, the building and SVG fetches read
 * the cache directly, while the enqueued list requests fall back to the cache only inside
 * DeserializingCallback.onFailure. getBuilding runs on an AsyncTask: it retries the building
 * fetch, drops floors without resources, downloads each remaining floor's first SVG, then asks
 * getPois for extended points and attaches them to floors by floorId before calling back. All
 * public point queries go through the private getPoints, which encodes its filters as a JSON query
 * string.
 */
package com.dorvofen.mapping.manager;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for making network requests to the mapping endpoints.  If the device is offline,
 * will fall back to using the offline cache if possible.
 */
class NetworkMappingService implements MappingService {

    /**
     * Log tag for the floor warnings below; it takes DorvofenMapManager's simple class name, so
     * these messages appear under that tag.
     */
    private static final String TAG = DorvofenMapManager.class.getSimpleName();

    /**
     * Formatted with the building id in getNetworkBuilding; Locale.US keeps the digits ASCII, e.g.
     * 42 gives buildings/42.
     */
    private static final String PATH_BUILDING = "buildings/%d";
    private static final String PATH_POI_TYPES = "poi-types";
    private static final String PATH_POIS = "points";
    private static final String PATH_SEGMENTS = "segments";

    /**
     * Total number of building fetch attempts in getBuilding, the first one included: after three
     * null results the loop ends and no fourth call is made.
     */
    private static final int MAX_RETRIES = 3;

    private final HttpUrl baseUrl;
    private final OkHttpClient httpClient;
    /**
     * Keyed by the full request URL string, query included, so a reader must rebuild exactly the
     * same URL to get a cached body back.
     */
    private final Cache offlineCache;
    private final ConnectivityManager connectivityManager;

    NetworkMappingService(OkHttpClient httpClient, HttpUrl baseUrl, Cache cache,
                          ConnectivityManager connectivityManager) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.offlineCache = cache;
        this.connectivityManager = connectivityManager;
    }

    /**
     * True only when an active network exists and is connected or connecting; a null active
     * network counts as offline.
     */
    private boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Bundles the id and callback into the single parameter type that the AsyncTask in getBuilding
     * accepts.
     */
    private static class BuildingCallContainer {
        private long buildingId;
        private Callback<NetworkBuilding> cb;

        BuildingCallContainer(long buildingId, Callback<NetworkBuilding> cb) {
            this.buildingId = buildingId;
            this.cb = cb;
        }
    }

    /**
     * Makes a blocking call, so it must run off the main thread; getBuilding calls it from
     * doInBackground. Returns null when reading or parsing throws IOException, and the retry loop
     * counts that as a failed attempt.
     */
    private NetworkBuilding getNetworkBuilding(long buildingId) {
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<NetworkBuilding> adapter = moshi.adapter(NetworkBuilding.class);
        String path = String.format(Locale.US, PATH_BUILDING, buildingId);
        HttpUrl url = baseUrl.newBuilder(path).build();
        try {
            String sourceString = "";
            if (isOnline()) {
                Request request = new Request.Builder().get().url(url).build();
                Response response = httpClient.newCall(request).execute();
                // Only a 200 body is parsed and cached; any other status leaves sourceString empty
                // and keeps the cached copy from an earlier success.
                if (response.code() == 200) {
                    sourceString = response.body().string();
                    offlineCache.write(url.toString(), sourceString);
                }
                response.close();
            } else {
                // Offline, the body comes from the last 200 response cached for this exact URL.
                sourceString = offlineCache.read(url.toString());
            }
            return adapter.fromJson(sourceString);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches a body as a string, used for floor SVGs. Unlike getNetworkBuilding it returns the
     * body whatever the status code, though only a 200 body is cached; offline it returns the
     * cached copy, and on IOException it returns null.
     */
    private String getNetworkResponse(String url) {
        try {
            String ret = "";
            if (isOnline()) {
                Request request = new Request.Builder().get().url(url).build();
                Response response = httpClient.newCall(request).execute();
                ret = response.body().string();
                if (response.code() == 200) {
                    offlineCache.write(url, ret);
                }
            } else {
                ret = offlineCache.read(url);
            }
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void getBuilding(long buildingId, Callback<NetworkBuilding> cb) {
        BuildingCallContainer buildingCallContainer = new BuildingCallContainer(buildingId, cb);
        AsyncTask<BuildingCallContainer, Void, Void> task = new AsyncTask<BuildingCallContainer, Void, Void>() {
            @Override
            protected Void doInBackground(BuildingCallContainer... params) {
                final long buildingId = params[0].buildingId;
                final Callback<NetworkBuilding> cb = params[0].cb;
                // Retry up to MAX_RETRIES times until a building is retrieved

                int retries = 0;
                NetworkBuilding building = null;
                // Stops at the first non-null building or after MAX_RETRIES calls; e.g. null and
                // then a building makes two calls, and the next pass breaks.
                while (retries < MAX_RETRIES) {
                    if (building == null) {
                        building = getNetworkBuilding(buildingId);
                        retries++;
                    } else {
                        break;
                    }
                }

                // Every attempt returned null, so failure is reported and the floor and point
                // fetches are skipped.
                if (building == null) {
                    cb.onFailure(new PwException("Error retrieving building"));
                    return null;
                }

                // The anonymous callback below needs an effectively final reference, and building
                // was reassigned in the loop.
                final NetworkBuilding finalBuilding = building;

                // For each floor in the building, retrieve the SVG for
                // resources and add to the floorResources
                for (int i = 0; i < building.floors.size(); i++) {
                    NetworkFloor floor = building.floors.get(i);
                    // Only the first resource of each floor has its SVG downloaded; svgResolved
                    // becomes null if that download throws IOException.
                    if (floor.resources != null && !floor.resources.isEmpty()) {
                        NetworkFloorResource currentResource = floor.resources.get(0);
                        currentResource.svgResolved = getNetworkResponse(currentResource.svgUrl);
                    } else {
                        PwLog.w(TAG, "Floor " + floor.name + "[" + floor.id + "] has no resources.");
                        // Removing an entry shifts later floors left, so i is stepped back to
                        // check this index again; e.g. with floors [A without resources, B], A is
                        // removed at i=0, i becomes -1, and the loop increment checks B at index
                        // 0.
                        building.floors.remove(floor);
                        i--;
                    }
                }

                // Enqueues an OkHttp call, so the code below runs later on OkHttp's callback
                // thread, after doInBackground has already returned.
                getPois(buildingId, true, new Callback<PaginatedQuery<NetworkPoint>>() {
                    @Override
                    public void onSuccess(PaginatedQuery<NetworkPoint> data) {
                        // Groups points by floorId; e.g. points on floors 7, 7 and 9 give {7: two
                        // points, 9: one point}.
                        Map<Long, List<NetworkPoint>> pointMap = new HashMap<>();
                        for (NetworkPoint np : data.data) {
                            if (pointMap.containsKey(np.floorId)) {
                                List<NetworkPoint> floorPoints = pointMap.get(np.floorId);
                                floorPoints.add(np);
                                pointMap.put(np.floorId, floorPoints);
                            } else {
                                List<NetworkPoint> floorPoints = new ArrayList<>();
                                floorPoints.add(np);
                                pointMap.put(np.floorId, floorPoints);
                            }
                        }

                        // Set all the pois to the correct floor
                        for (NetworkFloor f : finalBuilding.floors) {
                            // Floors with no matching points keep whatever pois list the building
                            // response gave them.
                            if (pointMap.get(f.id) != null) {
                                f.pois = pointMap.get(f.id);
                            }
                        }

                        // Success is reported only after both the building and its points arrive;
                        // if the point query fails, that error goes to cb and the building is not
                        // delivered.
                        cb.onSuccess(finalBuilding);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        cb.onFailure(e);
                    }
                });

                return null;
            }
        };
        task.execute(buildingCallContainer);
    }

    @Override
    public void getPoiCount(long buildingId, final Callback<Integer> cb) {
        // The count is that of the building's points of interest.
        getPois(buildingId, false, new Callback<PaginatedQuery<NetworkPoint>>() {
            @Override
            public void onSuccess(PaginatedQuery<NetworkPoint> data) {
                // The count is the size of the data list in one response, since getPois sets no
                // limit or offset.
                cb.onSuccess(data.data.size());
            }

            @Override
            public void onFailure(Throwable e) {
                cb.onFailure(e);
            }
        });
    }

    @Override
    public void getPois(long buildingId, boolean extended, final Callback<PaginatedQuery<NetworkPoint>> cb) {
        // -1 for limit and offset leaves both out of the query; poiOnly=true limits the query to
        // points of interest.
        getPoints(buildingId, extended, true, -1, -1, cb);
    }

    @Override
    public void getPoints(long buildingId, boolean extended, final Callback<PaginatedQuery<NetworkPoint>> cb) {
        getPoints(buildingId, extended, false, -1, -1, cb);
    }

    @Override
    public void getPoints(long buildingId, boolean extended, int limit, int offset,
                          Callback<PaginatedQuery<NetworkPoint>> cb) {
        getPoints(buildingId, extended, false, limit, offset, cb);
    }

    /**
     * Builds the JSON filter for every point query, sends it as the URL query, and lets
     * DeserializingCallback parse the body as a PaginatedQuery of NetworkPoint.
     */
    private void getPoints(long buildingId, boolean extended, boolean poiOnly, int limit, int offset,
                          Callback<PaginatedQuery<NetworkPoint>> cb) {
        JSONObject args;
        try {
            args = new JSONObject()
                    .put("isActive", true)
                    .put("buildingId", buildingId)
                    .put("poiOnly", poiOnly);

            // Only positive values are sent, so both 0 and the -1 passed by the overloads leave
            // limit and offset out.
            if (limit > 0) {
                args.put("limit", limit);
            }

            if (offset > 0) {
                args.put("offset", offset);
            }

            // Extended queries ask the server to include these fields, floorId among them, which
            // getBuilding needs to place points on floors.
            if (extended) {
                args.put("filter", new JSONObject()
                                .put("include", new JSONArray()
                                        .put("id")
                                        .put("poiType")
                                        .put("customIconImageUrl")
                                        .put("isAccessible")
                                        .put("portalId")
                                        .put("floorId")
                                        .put("location")
                                        .put("buildingId")
                                        .put("zoomLevel")
                                        .put("maxZoomLevel")
                                        .put("name")
                                        .put("metaData")
                                        .put("description")
                                        .put("level")
                                )
                );
            }
        } catch (JSONException e) {
            // If building the JSON fails, the request is still sent, with an empty object and none
            // of the active, building or paging filters.
            args = new JSONObject();
            // Don't fail out now
        }

        // The whole JSON text becomes the query string, e.g. points?{"isActive":true,...}; this
        // URL string is also the cache key, so each filter combination is cached separately.
        HttpUrl url = baseUrl.newBuilder(PATH_POIS).query(args.toString()).build();
        Request request = new Request.Builder().get().url(url).build();
        // Connectivity is sampled here, at enqueue time, and stored in the callback; even offline
        // the request is enqueued, and the cache is read only if the call then fails.
        httpClient.newCall(request).enqueue(new DeserializingCallback<>(url.toString(),
                isOnline(), Types.newParameterizedType(PaginatedQuery.class, NetworkPoint.class), cb));
    }

    @Override
    public void getPoiTypes(final Callback<PaginatedQuery<NetworkPoiType>> cb) {
        // No filters are sent, so all point-type requests share one URL and one cache entry.
        HttpUrl url = baseUrl.newBuilder(PATH_POI_TYPES).build();
        Request request = new Request.Builder().get().url(url).build();
        httpClient.newCall(request).enqueue(new DeserializingCallback<>(url.toString(),
                isOnline(), Types.newParameterizedType(PaginatedQuery.class, NetworkPoiType.class), cb));
    }

    @Override
    public void getSegments(long floorId, int limit, int offset, Callback<PaginatedQuery<NetworkSegment>> cb) {
        // Builds the same kind of JSON query as getPoints, limited to active segments on one
        // floor, with limit and offset sent only when positive.
        JSONObject args = null;
        try {
            args = new JSONObject()
                    .put("isActive", true)
                    .put("floorId", floorId);

            if (limit > 0) {
                args.put("limit", limit);
            }

            if (offset > 0) {
                args.put("offset", offset);
            }
        } catch (JSONException e) {
            args = new JSONObject();
            // Don't fail out now
        }

        HttpUrl url = baseUrl.newBuilder(PATH_SEGMENTS).query(args.toString()).build();
        Request request = new Request.Builder().get().url(url).build();
        httpClient.newCall(request).enqueue(new DeserializingCallback<>(url.toString(),
                isOnline(), Types.newParameterizedType(PaginatedQuery.class, NetworkSegment.class), cb));
    }

    /**
     * Callback for deserializing a JSON response into an object.
     *
     * @param <T> The type of object the response should deserialize into.
     */
    private final class DeserializingCallback<T> implements okhttp3.Callback {

        /**
         * The Moshi adapter built for the requested type.
         */
        private final JsonAdapter<T> adapter;
        private final Callback<T> callback;
        private final String requestUrl;
        /**
         * Connectivity as sampled when the request was enqueued, not when the call completes.
         */
        private final boolean isOnline;

        private DeserializingCallback(String requestUrl, boolean isOnline, Type type, Callback<T> callback) {
            this.requestUrl = requestUrl;
            this.isOnline = isOnline;
            // A new Moshi instance builds the adapter from the reflected Type, e.g.
            // PaginatedQuery<NetworkSegment> from the parameterized type given by the caller.
            adapter = new Moshi.Builder().build().adapter(type);
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Try to read from cache
            if (!isOnline) {
                // The cache is read only if the device was offline at enqueue time; a failure
                // while online is reported directly.
                String sourceString = offlineCache.read(requestUrl);
                try {
                    // If the cached body can't be parsed, control falls through and the original
                    // network exception, not the parse error, reaches onFailure.
                    T object = adapter.fromJson(sourceString);
                    callback.onSuccess(object);
                    return;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            callback.onFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                String sourceString = "";
                // Only a 200 body is cached and parsed; for any other status the empty string
                // reaches the adapter, and any IOException it throws goes to callback.onFailure.
                if (response.code() == 200) {
                    // Keyed by the URL of the request that produced this response; onFailure reads
                    // under requestUrl, so the two must match for the offline fallback to find the
                    // entry.
                    String url = response.request().url().toString();
                    sourceString = response.body().string();
                    offlineCache.write(url, sourceString);
                }
                // TODO: Handle multiple pages
                T object = adapter.fromJson(sourceString);
                callback.onSuccess(object);
            } catch (IOException e) {
                callback.onFailure(e);
            } finally {
                // Runs on every path, success or failure, after the body has been read.
                response.close();
            }
        }
    }
}
