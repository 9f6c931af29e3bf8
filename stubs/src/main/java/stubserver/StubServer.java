package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the servers the SDK talks to, which can't be had here: the mapping REST API
 * (/mapping), the registration server (/mars), the location server (/location), the building
 * bundles (/bundles) with their decryption key (/v1.1/keys), venue.json, and the SVG and icon files
 * (/files, /icons). Every answer is computed from the request and a sample kept as plain files
 * (see {@link SampleBuildings}). It listens on 127.0.0.1 only and is used by the tests and the
 * README.
 */
public class StubServer {

    public static final String DEFAULT_APPLICATION_ID = "sample-app";
    public static final String DEFAULT_SIGNATURE_KEY = "sample-signature-key";
    public static final String DEFAULT_BUNDLE_PASSWORD = "sample-bundle-password";
    public static final int DEFAULT_PORT = 8765;

    private static final Pattern BUNDLE = Pattern.compile("/bundles/[^/]+/(\\d+)/building\\.bndl");
    private static final Pattern BUILDING = Pattern.compile("/mapping/buildings/(\\d+)");
    private static final Pattern POINTS = Pattern.compile("/mapping/buildings/(\\d+)/points");
    private static final Pattern ICON = Pattern.compile("/icons/(\\d+)(_[a-z]+)?\\.png");
    private static final Pattern FILE = Pattern.compile("/files/([\\w./-]+)");

    private final HttpServer server;
    private final String applicationId;
    private final String signatureKey;
    private final String bundlePassword;
    private final SampleBuildings sample;
    /**
     * The latest reported position (a BlueDot as JSON) keyed by hashed MAC address and venue GUID.
     */
    private final Map<String, JsonObject> positions = new ConcurrentHashMap<>();

    public StubServer(File sampleDir, int port) throws IOException {
        this(sampleDir, port, DEFAULT_APPLICATION_ID, DEFAULT_SIGNATURE_KEY, DEFAULT_BUNDLE_PASSWORD);
    }

    public StubServer(File sampleDir, int port, String applicationId, String signatureKey,
                      String bundlePassword) throws IOException {
        this.applicationId = applicationId;
        this.signatureKey = signatureKey;
        this.bundlePassword = bundlePassword;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        sample = new SampleBuildings(sampleDir, getBaseUrl());
    }

    /**
     * Starts the server on 127.0.0.1. Arguments: the sample folder (default
     * src/test/resources/sample) and the port (default 8765).
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/test/resources/sample");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StubServer stubServer = new StubServer(dir, port);
        stubServer.start();
        System.out.println("Stub server at " + stubServer.getBaseUrl() + " serving " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            Matcher m;
            if (post && path.equals("/mars/client")) {
                register(exchange);
            } else if (post && path.equals("/location/coordinates/report")) {
                report(exchange);
            } else if (post) {
                sendError(exchange, 404, "Unknown endpoint " + path);
            } else if ((m = BUNDLE.matcher(path)).matches()) {
                bundle(exchange, Long.parseLong(m.group(1)));
            } else if (path.equals("/v1.1/keys")) {
                decryptionKey(exchange);
            } else if (path.equals("/venue.json")) {
                sendJson(exchange, 200, sample.venue());
            } else if ((m = BUILDING.matcher(path)).matches()) {
                JsonObject building = sample.mappingBuilding(Long.parseLong(m.group(1)));
                sendFound(exchange, building, "Unknown building");
            } else if ((m = POINTS.matcher(path)).matches()) {
                JsonArray points = sample.points(Long.parseLong(m.group(1)));
                sendFound(exchange, points == null ? null : data(points), "Unknown building");
            } else if (path.equals("/mapping/routes")) {
                JsonObject params = queryJson(exchange);
                sendRoute(exchange, sample.route(params.get("startPointId").getAsLong(),
                        params.get("endPointId").getAsLong(), params.get("isAccessible").getAsBoolean()));
            } else if (path.equals("/mapping/routes/getFromLocation")) {
                JsonObject params = queryJson(exchange);
                sendRoute(exchange, sample.routeFromLocation(params.get("x").getAsDouble(),
                        params.get("y").getAsDouble(), params.get("floorId").getAsLong(),
                        params.get("destinationPOI").getAsLong(), params.get("isAccessible").getAsBoolean()));
            } else if (path.equals("/location/coordinates")) {
                JsonObject params = queryJson(exchange);
                JsonObject position = positions.get(positionKey(params));
                sendFound(exchange, position, "No position for this device");
            } else if ((m = ICON.matcher(path)).matches()) {
                sendFile(exchange, sample.file("icons/" + m.group(1) + ".png"));
            } else if ((m = FILE.matcher(path)).matches() && !m.group(1).contains("..")) {
                sendFile(exchange, sample.file(m.group(1)));
            } else {
                sendError(exchange, 404, "Unknown endpoint " + path);
            }
        } catch (RuntimeException e) {
            // A missing or malformed parameter or body.
            sendError(exchange, 400, "Bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    /**
     * The bundle is sent encrypted with the bundle password; its ETag is computed from the bundle's
     * files, so a matching If-None-Match gets a 304 without a body.
     */
    private void bundle(HttpExchange exchange, long buildingId) throws IOException {
        Map<String, byte[]> files = sample.bundleFiles(buildingId);
        if (files == null) {
            sendError(exchange, 404, "Unknown building");
            return;
        }
        String etag = sample.etag(files, bundlePassword);
        exchange.getResponseHeaders().set("ETag", etag);
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null && ifNoneMatch.equals(etag)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, "application/octet-stream", sample.encryptedZip(files, bundlePassword));
    }

    private void decryptionKey(HttpExchange exchange) throws IOException {
        if (!isSigned(exchange.getRequestHeaders())) {
            sendError(exchange, 401, "Missing or invalid credentials");
            return;
        }
        JsonObject key = new JsonObject();
        key.addProperty("bundleSecretKey", bundlePassword);
        sendJson(exchange, 200, key);
    }

    /**
     * Valid credentials name the configured application and carry the lowercase hex HMAC-SHA256 of
     * "applicationId:timestamp" keyed with the signature key.
     */
    private boolean isSigned(Headers headers) {
        String id = headers.getFirst("X-Auth-Application-Id");
        String timestamp = headers.getFirst("X-Auth-Timestamp");
        String signature = headers.getFirst("X-Auth-Signature");
        if (!applicationId.equals(id) || timestamp == null || !timestamp.matches("\\d+") || signature == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signatureKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = hex(mac.doFinal((id + ":" + timestamp).getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    signature.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers {"data": {"hashedMACAddress": sha256-hex}} for the device's MAC address in the payload,
     * or a 404 with an error body when the payload holds none.
     */
    private void register(HttpExchange exchange) throws IOException {
        String macAddress = findString(JsonParser.parseString(body(exchange)), "macAddress");
        if (macAddress == null || macAddress.isEmpty()) {
            sendError(exchange, 404, "No device MAC address in the payload");
            return;
        }
        JsonObject hashed = new JsonObject();
        hashed.addProperty("hashedMACAddress", sha256(macAddress.toLowerCase().getBytes(StandardCharsets.UTF_8)));
        sendJson(exchange, 200, data(hashed));
    }

    /**
     * Stores a device's position: {"macAddress": hashed, "venueGuid", "floorId", "x", "y"}; the
     * building and level come from the floor. Answers the stored BlueDot.
     */
    private void report(HttpExchange exchange) throws IOException {
        JsonObject report = JsonParser.parseString(body(exchange)).getAsJsonObject();
        JsonObject floor = sample.floor(report.get("floorId").getAsLong());
        if (floor == null) {
            sendError(exchange, 404, "Unknown floor");
            return;
        }
        JsonObject position = new JsonObject();
        position.addProperty("x", report.get("x").getAsFloat());
        position.addProperty("y", report.get("y").getAsFloat());
        position.add("floorId", floor.get("id"));
        position.add("buildingId", floor.get("buildingId"));
        position.add("level", floor.get("level"));
        position.addProperty("macAddress", report.get("macAddress").getAsString());
        position.addProperty("updatedAt", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        positions.put(positionKey(report), position);
        sendJson(exchange, 200, position);
    }

    private static String positionKey(JsonObject params) {
        return params.get("macAddress").getAsString() + "\n" + params.get("venueGuid").getAsString();
    }

    /**
     * Searches a JSON tree depth first for the first string stored under the given name.
     */
    private static String findString(JsonElement element, String name) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals(name) && entry.getValue().isJsonPrimitive()) {
                    return entry.getValue().getAsString();
                }
                String found = findString(entry.getValue(), name);
                if (found != null) {
                    return found;
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                String found = findString(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The clients send their parameters as "?" followed by URL-encoded JSON.
     */
    private static JsonObject queryJson(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return JsonParser.parseString(URLDecoder.decode(query, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JsonObject data(JsonElement content) {
        JsonObject data = new JsonObject();
        data.add("data", content);
        return data;
    }

    static String sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return hex(digest.digest());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * No route between the points is an empty list; an unknown point is a 404.
     */
    private static void sendRoute(HttpExchange exchange, JsonObject route) throws IOException {
        if (route == null) {
            sendError(exchange, 404, "Unknown point or floor");
            return;
        }
        JsonArray routes = new JsonArray();
        if (route.getAsJsonArray("data").size() > 0) {
            routes.add(route);
        }
        sendJson(exchange, 200, data(routes));
    }

    private static void sendFound(HttpExchange exchange, JsonElement json, String notFound) throws IOException {
        if (json == null) {
            sendError(exchange, 404, notFound);
        } else {
            sendJson(exchange, 200, json);
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            sendError(exchange, 404, "No such file");
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".svg") ? "image/svg+xml"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, status, body);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
