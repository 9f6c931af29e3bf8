package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data of the stub server that stands in for the SDK's servers (see {@link StubServer}): a
 * sample folder holding venue.json and, under buildings/{id}/, each building's bundle files
 * (building.json, points.json, poiTypes.json, segments.json, the floors' SVGs) as the SDK's bundle
 * reader expects them, plus icons/{poiType}.png. The files are read on each request, with "{base}"
 * replaced by the server's own address.
 */
class SampleBuildings {

    private static final String BASE_PLACEHOLDER = "{base}";
    private static final String[] BUNDLE_JSON_FILES = {"building.json", "points.json", "poiTypes.json", "segments.json"};
    private static final double EARTH_RADIUS_METERS = 6371000;

    private final File dir;
    private final String baseUrl;

    SampleBuildings(File dir, String baseUrl) {
        this.dir = dir;
        this.baseUrl = baseUrl;
    }

    File file(String relativePath) {
        return new File(dir, relativePath);
    }

    /**
     * venue.json with the buildings (without their floors) whose venueGuid is the venue's.
     */
    JsonObject venue() {
        JsonObject venue = readJson(file("venue.json")).getAsJsonObject();
        JsonArray buildings = new JsonArray();
        for (File buildingDir : buildingDirs()) {
            JsonObject building = readJson(new File(buildingDir, "building.json")).getAsJsonObject();
            if (venue.get("venueGUID").equals(building.get("venueGuid"))) {
                building.remove("floors");
                buildings.add(building);
            }
        }
        venue.add("buildings", buildings);
        return venue;
    }

    /**
     * The building in the mapping API's shape: floors with width, height and their SVG resources,
     * update times as epoch milliseconds (lastUpdated). Null for an unknown building.
     */
    JsonObject mappingBuilding(long buildingId) {
        JsonObject building = building(buildingId);
        if (building == null) {
            return null;
        }
        JsonObject result = copy(building, "id", "name", "latitude", "longitude", "streetAddress");
        JsonArray floors = new JsonArray();
        for (JsonElement element : building.getAsJsonArray("floors")) {
            JsonObject floor = element.getAsJsonObject();
            JsonObject mappingFloor = copy(floor, "id", "buildingId", "level", "name", "width", "height");
            long floorUpdated = millis(floor.get("updatedAt"));
            mappingFloor.addProperty("lastUpdated", floorUpdated);
            JsonArray resources = new JsonArray();
            for (JsonElement resourceElement : floor.getAsJsonArray("resources")) {
                JsonObject resource = resourceElement.getAsJsonObject();
                JsonObject mappingResource = copy(resource, "id", "floorId", "svgUrl", "zoomLevel");
                long resourceUpdated = millis(resource.get("updateAt"));
                mappingResource.addProperty("lastUpdated", resourceUpdated > 0 ? resourceUpdated : floorUpdated);
                resources.add(mappingResource);
            }
            mappingFloor.add("resources", resources);
            floors.add(mappingFloor);
        }
        result.add("floors", floors);
        return result;
    }

    /**
     * All points of a building, or null for an unknown building.
     */
    JsonArray points(long buildingId) {
        File points = new File(buildingDir(buildingId), "points.json");
        return points.isFile() ? readData(points) : null;
    }

    /**
     * A floor of any building, or null.
     */
    JsonObject floor(long floorId) {
        for (File buildingDir : buildingDirs()) {
            JsonObject building = readJson(new File(buildingDir, "building.json")).getAsJsonObject();
            for (JsonElement floor : building.getAsJsonArray("floors")) {
                if (floor.getAsJsonObject().get("id").getAsLong() == floorId) {
                    return floor.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * The shortest route between two points of one building; null when either point is unknown.
     */
    JsonObject route(long startPointId, long endPointId, boolean accessibleOnly) {
        for (File buildingDir : buildingDirs()) {
            Network network = new Network(buildingDir);
            if (network.points.containsKey(startPointId)) {
                return network.points.containsKey(endPointId)
                        ? network.route(startPointId, endPointId, accessibleOnly) : null;
            }
        }
        return null;
    }

    /**
     * The shortest route from the point nearest to (x, y) on the floor to the destination; null when
     * the floor, a start point on it or the destination is unknown.
     */
    JsonObject routeFromLocation(double x, double y, long floorId, long endPointId, boolean accessibleOnly) {
        JsonObject floor = floor(floorId);
        if (floor == null) {
            return null;
        }
        Network network = new Network(buildingDir(floor.get("buildingId").getAsLong()));
        Long start = null;
        double nearest = Double.MAX_VALUE;
        for (JsonObject point : network.points.values()) {
            if (point.get("floorId").getAsLong() != floorId || (accessibleOnly && !isAccessible(point))) {
                continue;
            }
            double distance = Math.hypot(point.get("x").getAsDouble() - x, point.get("y").getAsDouble() - y);
            if (distance < nearest) {
                nearest = distance;
                start = id(point);
            }
        }
        if (start == null || !network.points.containsKey(endPointId)) {
            return null;
        }
        return network.route(start, endPointId, accessibleOnly);
    }

    /**
     * The files of a building's bundle by name, with pois.json made from the points that have a POI
     * type; null for an unknown building.
     */
    Map<String, byte[]> bundleFiles(long buildingId) {
        File buildingDir = buildingDir(buildingId);
        if (!new File(buildingDir, "building.json").isFile()) {
            return null;
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String name : BUNDLE_JSON_FILES) {
            files.put(name, read(new File(buildingDir, name)).getBytes(StandardCharsets.UTF_8));
        }
        JsonArray pois = new JsonArray();
        for (JsonElement point : readData(new File(buildingDir, "points.json"))) {
            JsonElement poiType = point.getAsJsonObject().get("poiType");
            if (poiType != null && poiType.getAsLong() > 0) {
                pois.add(point);
            }
        }
        files.put("pois.json", StubServer.data(pois).toString().getBytes(StandardCharsets.UTF_8));
        for (JsonElement floor : building(buildingId).getAsJsonArray("floors")) {
            for (JsonElement resource : floor.getAsJsonObject().getAsJsonArray("resources")) {
                String svgUrl = resource.getAsJsonObject().get("svgUrl").getAsString();
                File svg = new File(buildingDir, svgUrl.substring(svgUrl.lastIndexOf('/') + 1));
                if (svg.isFile()) {
                    files.put(svg.getName(), readBytes(svg));
                }
            }
        }
        return files;
    }

    /**
     * Changes whenever a file of the bundle or the password changes.
     */
    String etag(Map<String, byte[]> files, String password) {
        List<byte[]> parts = new ArrayList<>();
        parts.add(password.getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            parts.add(file.getKey().getBytes(StandardCharsets.UTF_8));
            parts.add(file.getValue());
        }
        return "\"" + StubServer.sha256(parts.toArray(new byte[0][])) + "\"";
    }

    byte[] encryptedZip(Map<String, byte[]> files, String password) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, password.toCharArray())) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(file.getKey());
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                zip.putNextEntry(parameters);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private JsonObject building(long buildingId) {
        File building = new File(buildingDir(buildingId), "building.json");
        return building.isFile() ? readJson(building).getAsJsonObject() : null;
    }

    private File buildingDir(long buildingId) {
        return new File(file("buildings"), String.valueOf(buildingId));
    }

    private List<File> buildingDirs() {
        List<File> dirs = new ArrayList<>();
        File[] children = file("buildings").listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (new File(child, "building.json").isFile()) {
                    dirs.add(child);
                }
            }
        }
        return dirs;
    }

    private JsonArray readData(File file) {
        return readJson(file).getAsJsonObject().getAsJsonArray("data");
    }

    private JsonElement readJson(File file) {
        return JsonParser.parseString(read(file));
    }

    private String read(File file) {
        return new String(readBytes(file), StandardCharsets.UTF_8).replace(BASE_PLACEHOLDER, baseUrl);
    }

    private static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject copy(JsonObject source, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            copy.add(key, source.get(key));
        }
        return copy;
    }

    private static long millis(JsonElement isoTime) {
        return isoTime == null ? 0 : Instant.parse(isoTime.getAsString()).toEpochMilli();
    }

    private static long id(JsonObject point) {
        return point.get("id").getAsLong();
    }

    private static boolean isAccessible(JsonObject point) {
        JsonElement accessible = point.get("isAccessible");
        return accessible != null && accessible.getAsBoolean();
    }

    private static String portalId(JsonObject point) {
        JsonElement portalId = point.get("portalId");
        return portalId == null || portalId.getAsString().isEmpty() ? null : portalId.getAsString();
    }

    /**
     * The ground distance between two points' locations (haversine).
     */
    private static double distance(JsonObject a, JsonObject b) {
        JsonObject from = a.getAsJsonObject("location");
        JsonObject to = b.getAsJsonObject("location");
        double lat1 = Math.toRadians(from.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(to.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.get("longitude").getAsDouble() - from.get("longitude").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h));
    }

    /**
     * A building's points joined by its segments (both ways) and by portals: points that share a
     * portal id on different levels.
     */
    private class Network {
        final Map<Long, JsonObject> points = new LinkedHashMap<>();
        final Map<Long, List<Long>> neighbours = new HashMap<>();

        Network(File buildingDir) {
            for (JsonElement element : readData(new File(buildingDir, "points.json"))) {
                JsonObject point = element.getAsJsonObject();
                points.put(id(point), point);
                neighbours.put(id(point), new ArrayList<>());
            }
            for (JsonElement element : readData(new File(buildingDir, "segments.json"))) {
                long start = element.getAsJsonObject().get("startPointId").getAsLong();
                long end = element.getAsJsonObject().get("endPointId").getAsLong();
                if (points.containsKey(start) && points.containsKey(end)) {
                    neighbours.get(start).add(end);
                    neighbours.get(end).add(start);
                }
            }
            for (JsonObject a : points.values()) {
                for (JsonObject b : points.values()) {
                    if (portalId(a) != null && portalId(a).equals(portalId(b))
                            && a.get("level").getAsLong() != b.get("level").getAsLong()) {
                        neighbours.get(id(a)).add(id(b));
                    }
                }
            }
        }

        /**
         * Dijkstra from start to end; accessibleOnly keeps the route off inaccessible points (the
         * start itself may be one). The route's point list is empty when no path exists.
         */
        JsonObject route(long start, long end, boolean accessibleOnly) {
            Map<Long, Double> distances = new HashMap<>();
            Map<Long, Long> previous = new HashMap<>();
            Set<Long> settled = new HashSet<>();
            distances.put(start, 0.0);
            while (true) {
                Long node = null;
                for (Map.Entry<Long, Double> entry : distances.entrySet()) {
                    if (!settled.contains(entry.getKey()) && (node == null || entry.getValue() < distances.get(node))) {
                        node = entry.getKey();
                    }
                }
                if (node == null || node == end) {
                    break;
                }
                settled.add(node);
                for (long next : neighbours.get(node)) {
                    if (accessibleOnly && !isAccessible(points.get(next))) {
                        continue;
                    }
                    double distance = distances.get(node) + distance(points.get(node), points.get(next));
                    if (distance < distances.getOrDefault(next, Double.MAX_VALUE)) {
                        distances.put(next, distance);
                        previous.put(next, node);
                    }
                }
            }
            LinkedList<JsonObject> path = new LinkedList<>();
            if (distances.containsKey(end)) {
                for (Long at = end; at != null; at = previous.get(at)) {
                    path.addFirst(points.get(at));
                }
            }
            JsonArray pathPoints = new JsonArray();
            boolean accessible = true;
            for (JsonObject point : path) {
                pathPoints.add(point);
                accessible &= isAccessible(point);
            }
            JsonObject route = new JsonObject();
            route.addProperty("id", 1);
            route.addProperty("startPointId", start);
            route.addProperty("endPointId", end);
            route.addProperty("isAccessible", accessible);
            route.add("data", pathPoints);
            return route;
        }
    }
}
