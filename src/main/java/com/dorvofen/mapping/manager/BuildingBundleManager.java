/*
 * Loads a building's map data from JSON files kept in a per-bundle directory and turns it into
 * BuildingOptions. loadBuilding drives everything. It refills the shared POI type, point, POI and
 * segment collections and parses the building file. It then resolves each floor's SVG from disk,
 * or by a blocking HTTP GET whose result is written back to disk, and attaches POIs to their
 * floors. The collections are fields exposed by the getters, so they reflect the most recent
 * loadBuilding. File and network IOExceptions are logged rather than thrown, leaving the affected
 * collection empty or the value null.
 */
package com.dorvofen.mapping.manager;

import android.location.Location;
import android.support.v4.util.LongSparseArray;

import com.dorvofen.core.PwLog;
import com.dorvofen.core.bundles.BundleManager;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.PoiType;
import com.dorvofen.mapping.model.PoiTypeOptions;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A class to manage building bundle resources.
 */
public class BuildingBundleManager extends BundleManager<BuildingBundle> {

    private static final String TAG = BuildingBundleManager.class.getSimpleName();
    /**
     * Names of the files read from <base dir>/<bundle id>/. Each holds a paginated JSON query,
     * except the building file, which holds a single building object.
     */
    private static final String BUILDING_FILE = "building.json";
    private static final String POIS_FILE = "pois.json";
    private static final String POINTS_FILE = "points.json";
    private static final String POITYPES_FILE = "poiTypes.json";
    private static final String SEGMENTS_FILE = "segments.json";
    /**
     * Each of these is cleared at the start of its own load method and refilled from the files, so
     * they hold only the most recently loaded building's data.
     */
    private final List<PoiType> allPoiTypes = new ArrayList<>();
    /**
     * Points are keyed by id so that addSegment can resolve segment endpoints; this map must be
     * filled before segments are loaded.
     */
    private final LongSparseArray<NetworkPoint> allPoints = new LongSparseArray<>();
    private final List<NetworkPoint> allPois = new ArrayList<>();
    private final List<NetworkSegment> allSegments = new ArrayList<>();
    /**
     * Output buffer reused by every addSegment call for Location.distanceBetween; only index 0,
     * the distance in meters, is read.
     */
    private final float[] distanceResult = new float[3];

    /**
     * Returns the live field, so callers see its contents replaced on the next loadBuilding.
     */
    public LongSparseArray<NetworkPoint> getAllPoints() {
        return allPoints;
    }

    public List<NetworkSegment> getAllSegments() {
        return allSegments;
    }

    public List<PoiType> getAllPoiTypes() {
        return allPoiTypes;
    }

    /**
     * Uses an empty password and overwrite set to true; both overloads delegate to add.
     */
    public String addBundle(String bundleId, File src) {
        return add(bundleId, src, "", true);
    }

    public String addBundle(String bundleId, File src, String password) {
        return add(bundleId, src, password, true);
    }

    public Collection<BuildingBundle> getBundles() {
        return null;
    }

    @Override
    protected BuildingBundle getBundle(String bundleId, String password) {
        return null;
    }

    @Override
    public BuildingBundle getBundle(String bundleId) {
        return null;
    }

    public void deleteBundle(String bundleId) {

    }

    protected void saveBundle(String bundleId) {

    }

    @Override
    protected void cleanup(File dest) {
        super.cleanup(dest);
    }

    @Override
    protected String add(String bundleId, File sourceFile, String password, boolean overwrite) {
        return super.add(bundleId, sourceFile, password, overwrite);
    }

    public BuildingBundleManager(String rootDir) {
        super(rootDir);
    }

    public BuildingOptions loadBuilding(final String buildingIdentifier) {
        // Points must load before segments, because addSegment looks up each segment's endpoints
        // in allPoints and drops segments whose ids are absent. These four loads run even if the
        // building file later proves unreadable.
        loadPoiTypes(buildingIdentifier);
        loadPoints(buildingIdentifier);
        loadPois(buildingIdentifier);
        loadSegments(buildingIdentifier);

        // Indexes POI types by id for BuildingOptions; when two types share an id, the later one
        // wins.
        Map<Long, PoiType> poiTypeMap = new HashMap<>();
        for (PoiType type : allPoiTypes) {
            poiTypeMap.put(type.getId(), type);
        }


        NetworkBuilding building = getBuilding(buildingIdentifier);

        if (building != null) {
            // The loop is index-based because floors without resources are removed in place; the
            // i-- makes the next pass read the element that shifted into slot i.
            for (int i = 0; i < building.floors.size(); i++) {
                NetworkFloor floor = building.floors.get(i);
                if (floor.resources != null && !floor.resources.isEmpty()) {
                    // Only the first resource is used, and the last path segment of its URL
                    // becomes the cache file name, e.g. a/b/floor2.svg gives floor2.svg.
                    NetworkFloorResource currentResource = floor.resources.get(0);
                    final String fileName = currentResource.svgUrl
                            .substring(currentResource.svgUrl.lastIndexOf('/') + 1);

                    // Prefers the copy cached in the bundle directory; null means it isn't there
                    // or couldn't be read.
                    String resolvedSVG = stringFromFile(buildingIdentifier, fileName);

                    if (resolvedSVG == null) {
                        // Downloads on the calling thread. A successful body is saved so the next
                        // load finds it on disk; a failed write is only logged, and the downloaded
                        // SVG is still used.
                        resolvedSVG = getNetworkResponse(currentResource.svgUrl);
                        if (resolvedSVG != null) {
                            File file = new File(getBaseDir()
                                    + File.separator
                                    + buildingIdentifier
                                    + File.separator
                                    + fileName);
                            try {
                                writeToFile(resolvedSVG, file);
                            } catch (IOException e) {
                                PwLog.e(TAG, "Error writing SVG to file: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    // This is null when both the file and the download failed; the floor is kept
                    // either way.
                    currentResource.svgResolved = resolvedSVG;
                } else {
                    // Delete the floor from the array if it has no SVG resources.
                    PwLog.w(TAG, "Floor " + floor.name + "[" + floor.id + "] has no resources.");
                    building.floors.remove(floor);
                    i--;
                }
            }

            // Assign our POIs to the proper building floor
            Map<Long, List<NetworkPoint>> pointMap = new HashMap<>();
            // Groups POIs by floorId; a POI whose floor isn't among the building's remaining
            // floors is never attached.
            for (NetworkPoint np : allPois) {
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
            // Floors with no matching POIs keep whatever pois value came from the building JSON.
            for (NetworkFloor f : building.floors) {
                if (pointMap.get(f.id) != null) {
                    f.pois = pointMap.get(f.id);
                }
            }

            BuildingOptions buildingOptions = NetworkTranslator.toBuildingOptions(building);
            buildingOptions.types(poiTypeMap);

            return buildingOptions;
        }

        // Reached when the building file can't be read or parsed, even though the shared
        // collections were already refilled.
        return null;
    }

    /**
     * A missing file triggers an IOException that the catch below logs, so allPoiTypes stays empty
     * and the caller gets no error.
     */
    private void loadPoiTypes(String buildingIdentifier) {
        allPoiTypes.clear();

        try {
            String jsonInputString = stringFromFile(buildingIdentifier, POITYPES_FILE);
            if (jsonInputString != null) {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<PaginatedQuery<NetworkPoiType>> adapter = moshi.adapter(
                        Types.newParameterizedType(PaginatedQuery.class, NetworkPoiType.class));

                PaginatedQuery<NetworkPoiType> poiTypes = adapter.fromJson(jsonInputString);
                for (NetworkPoiType type : poiTypes.data) {
                    PoiTypeOptions options = NetworkTranslator.toPoiTypeOptions(type);
                    allPoiTypes.add(new PoiType(options));
                }
            } else {
                throw new IOException("POI types file is null");
            }
        } catch (IOException e) {
            PwLog.e(TAG, "Couldn't parse poiTypes", e);
        }
    }

    /**
     * Replaces the point index; a later point with the same id overwrites the earlier one.
     */
    private void loadPoints(String buildingIdentifier) {
        allPoints.clear();

        try {
            String jsonInputString = stringFromFile(buildingIdentifier, POINTS_FILE);
            if (jsonInputString != null) {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<PaginatedQuery<NetworkPoint>> adapter = moshi.adapter(
                        Types.newParameterizedType(PaginatedQuery.class, NetworkPoint.class));
                PaginatedQuery<NetworkPoint> points = adapter.fromJson(jsonInputString);
                for (NetworkPoint p : points.data) {
                    allPoints.put(p.id, p);
                }
            } else {
                throw new IOException("Points file is null");
            }
        } catch (IOException e) {
            PwLog.e(TAG, "Couldn't parse points", e);
        }
    }

    /**
     * POIs are kept as a plain list, separate from allPoints, and loadBuilding later distributes
     * them to floors.
     */
    private void loadPois(String buildingIdentifier) {
        allPois.clear();

        try {
            String jsonInputString = stringFromFile(buildingIdentifier, POIS_FILE);
            if (jsonInputString != null) {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<PaginatedQuery<NetworkPoint>> adapter = moshi.adapter(
                        Types.newParameterizedType(PaginatedQuery.class, NetworkPoint.class));
                PaginatedQuery<NetworkPoint> pois = adapter.fromJson(jsonInputString);
                allPois.addAll(pois.data);
            } else {
                throw new IOException("POIs file is null");
            }
        } catch (IOException e) {
            PwLog.e(TAG, "Couldn't parse pois", e);
        }
    }

    private void loadSegments(String buildingIdentifier) {
        allSegments.clear();

        try {
            String jsonInputString = stringFromFile(buildingIdentifier, SEGMENTS_FILE);
            if (jsonInputString != null) {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<PaginatedQuery<NetworkSegment>> adapter = moshi.adapter(
                        Types.newParameterizedType(PaginatedQuery.class, NetworkSegment.class));
                PaginatedQuery<NetworkSegment> segments = adapter.fromJson(jsonInputString);

                // Each segment is stored twice, once per direction, so allSegments holds directed
                // edges; a segment with an unknown endpoint is dropped in both directions.
                for (NetworkSegment segment : segments.data) {
                    addSegment(segment);
                    addSegment(reverseSegment(segment));
                }
            } else {
                throw new IOException("Segments file is null");
            }
        } catch (IOException e) {
            PwLog.e(TAG, "Couldn't parse segments", e);
        }
    }

    /**
     * Overwrites the segment's distance with the geodesic meters between its endpoints' locations
     * before storing it.
     */
    private void addSegment(NetworkSegment segment) {
        NetworkPoint start = allPoints.get(segment.startPointId);
        NetworkPoint end = allPoints.get(segment.endPointId);
        if (start != null && end != null) {
            Location.distanceBetween(start.location.latitude, start.location.longitude,
                    end.location.latitude, end.location.longitude, distanceResult);
            segment.distance = distanceResult[0];
            allSegments.add(segment);
        } else {
            PwLog.e(TAG, "Unknown start or end point ids for segment: " + segment);
        }
    }

    /**
     * Creates a `NetworkSegment` with the start and end values reversed.
     */
    private NetworkSegment reverseSegment(NetworkSegment segment) {
        // The copied distance is replaced when addSegment recomputes it from the endpoints.
        return new NetworkSegment(segment.endPointId, segment.startPointId, segment.distance);
    }

    /**
     * Returns null, after logging, when building.json can't be read or an IOException occurs while
     * parsing it.
     */
    private NetworkBuilding getBuilding(String buildingIdentifier) {
        try {
            String buildingInputString = stringFromFile(buildingIdentifier, BUILDING_FILE);
            if (buildingInputString != null) {
                Moshi moshi = new Moshi.Builder().build();
                JsonAdapter<NetworkBuilding> adapter = moshi.adapter(NetworkBuilding.class);
                return adapter.fromJson(buildingInputString);
            } else {
                throw new IOException("Building file is null");
            }

        } catch (IOException e) {
            PwLog.e(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Synchronous GET with a new client on each call. Only status 200 returns the body, read fully
     * by body().string(). Other codes close the response and return null, as do I/O failures.
     */
    private String getNetworkResponse(String url) {
        try {
            OkHttpClient httpClient = new OkHttpClient.Builder().build();
            Response response = httpClient.newCall(new Request.Builder()
                    .get()
                    .url(url)
                    .build())
                    .execute();
            if (response.code() == 200) {
                return response.body().string();
            } else {
                response.close();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the file can't be read; the content is returned as it is, line breaks
     * included.
     */
    private String stringFromFile(String bundleId, String filename) {
        String result = null;
        BufferedReader reader = null;
        try {
            // The path is <base dir>/<bundleId>/<filename>, the same layout loadBuilding uses when
            // it caches SVGs.
            File file = new File(getBaseDir()
                    + File.separator
                    + bundleId
                    + File.separator
                    + filename);
            InputStream in = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Decodes as UTF-8 and reads in 8192-char chunks until read returns -1.
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            result = sb.toString();
        } catch (IOException e) {
            PwLog.e(TAG, "Failed to read from : " + filename);
        } finally {
            // reader stays null if the file couldn't be opened, leaving nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    PwLog.e(TAG, "Failed to close reader", e);
                }
            }
        }

        return result;
    }

    /**
     * Creates or truncates dest and writes contents as UTF-8. The writer is closed even when the
     * write fails, and exceptions go to the caller, which logs them.
     */
    private void writeToFile(String contents, File dest) throws IOException {
        OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8");
        try {
            fileWriter.write(contents);
            fileWriter.flush();
        } finally {
            fileWriter.close();
        }
    }
}
