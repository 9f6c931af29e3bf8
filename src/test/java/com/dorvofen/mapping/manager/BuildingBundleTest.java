/*
 * Checks the rules and failure paths behind loading a building bundle. addBuildingFailure drives
 * DorvofenMapManager.addBuilding on a fresh manager and map, asserts that no building came back,
 * and returns the reported error. The tests vary the server side in three ways: the stub server
 * with a wrong signature key, a bare HttpServer on the stub port whose bundle is cut off or whose
 * key answer holds no key, and no server at all. In the last case a bundle is written straight
 * into the files directory and read by BuildingBundleManager.loadBuilding. PwCoreModule is a
 * singleton, so a test that changes its key restores it afterwards.
 */
package com.dorvofen.mapping.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.BuildingOptions;
import com.dorvofen.mapping.model.FloorOptions;
import com.dorvofen.mapping.model.PointOptions;
import com.google.android.gms.maps.GoogleMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.SampleServer;
import stubserver.StubServer;

/**
 * The rules and error paths that loading a building rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildingBundleTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Await.await blocks until onSuccess or onFailure has run. A null result shows the add failed,
     * and the error is returned for the caller to check its message.
     */
    private Throwable addBuildingFailure(long id) throws InterruptedException {
        DorvofenMapManager manager = DorvofenMapManager.create(context);
        manager.setDorvofenMap(new DorvofenMap(new GoogleMap(), context));
        Await<Building> added = new Await<>();
        manager.addBuilding(id, added);
        assertNull(added.await().result);
        return added.error;
    }

    @Test
    public void anUnknownBuildingAndA401OnTheKeyEndInOnFailureAndTheBundleLoadsOnceTheKeyComes() throws Exception {
        SampleServer.start();
        PwCoreModule.getInstance().init(context, StubServer.DEFAULT_APPLICATION_ID, StubServer.DEFAULT_SIGNATURE_KEY);
        assertEquals("Could not load Building id = 999", addBuildingFailure(999).getMessage());

        // Re-initialising the core with a wrong key makes the key request fail as unauthorised.
        // The finally block puts the right key back, because the singleton core keeps this set-up
        // for every later step and test.
        PwCoreModule.getInstance().init(context, StubServer.DEFAULT_APPLICATION_ID, "wrong-signature-key");
        try {
            assertEquals("Unauthorized request to retrieve decryption key", addBuildingFailure(100).getMessage());
        } finally {
            PwCoreModule.getInstance().init(context, StubServer.DEFAULT_APPLICATION_ID, StubServer.DEFAULT_SIGNATURE_KEY);
        }
        // With the key restored, building 100 loads, so the failed attempts left nothing that
        // blocks a later load.
        assertEquals(100, Await.addSampleBuilding(DorvofenMapManager.create(context), new GoogleMap()).getId());
    }

    @Test
    public void aBundleCutOffOrAKeyAnswerWithoutTheKeyEndsInOnFailure() throws Exception {
        PwCoreModule.getInstance().init(context, StubServer.DEFAULT_APPLICATION_ID, StubServer.DEFAULT_SIGNATURE_KEY);
        // The stub server is stopped so that the HttpServer below can bind its port.
        SampleServer.stop();
        // status 0: the bundle is cut off; else the key endpoint answers {} with that status.
        for (int status : new int[]{0, 200, 500}) {
            // A fresh server for each status, bound to the stub server's port on loopback, so the
            // core initialised for the stub server sends its requests here. The finally block
            // stops it so the next round can bind again.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.DEFAULT_PORT), 0);
            server.createContext("/", exchange -> {
                boolean bundle = exchange.getRequestURI().getPath().endsWith(".bndl");
                // For status 0 the bundle is declared as 100 bytes, but only the 2 bytes of "{}"
                // are written, so the download ends short. Otherwise the declared length 2 matches
                // the body, and every non-bundle path answers {} with the loop's status.
                exchange.sendResponseHeaders(bundle ? 200 : status, bundle && status == 0 ? 100 : 2);
                exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
            server.start();
            try {
                // Only that some error is reported is checked, not its message.
                assertNotNull(addBuildingFailure(100));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void loadBuildingDropsFloorsWithoutResourcesAndMarkerPointsAndSortsFloorsByLevel() throws Exception {
        // Bundle 7 is written by hand under files/bundles/7, so loadBuilding reads it from disk
        // without any server.
        File dir = new File(context.getFilesDir(), "bundles/7");
        String corners = "\"referencePoints\": {\"topLeft\": {\"latitude\": 1, \"longitude\": 1},"
                + " \"topRight\": {\"latitude\": 1, \"longitude\": 2}, \"bottomLeft\": {\"latitude\": 0, \"longitude\": 1},"
                + " \"bottomRight\": {\"latitude\": 0, \"longitude\": 2}}";
        // Three floors, out of level order: level 3 with an absolute svgUrl, level -1 with no
        // resources, and level 2 with a relative svgUrl. Both floors that have resources carry the
        // same reference corners.
        write(dir, "building.json", "{\"id\": 7, \"name\": \"Annex\", \"venueGuid\": \"v\", \"floors\": ["
                + "{\"id\": 73, \"level\": 3, " + corners + ", \"resources\": [{\"svgUrl\": \"http://127.0.0.1:1/x/three.svg\"}]},"
                + "{\"id\": 70, \"level\": -1, \"resources\": []},"
                + "{\"id\": 72, \"level\": 2, " + corners + ", \"resources\": [{\"svgUrl\": \"two.svg\"}]}]}");
        write(dir, "three.svg", "<svg/>");
        write(dir, "two.svg", "<svg\nwidth=\"2\"/>");
        StringBuilder pois = new StringBuilder("{\"data\": [");
        // Each id is the builder's current length, which gives distinct ids without a counter. The
        // first is 10, the length of the text {"data": [ .
        for (String name : new String[]{"GPS_MARKER_1", "GPS_MARKER_4", "XY_MARKER_2", "CENTER", "Shop", "Center"}) {
            pois.append("{\"id\": ").append(pois.length()).append(", \"floorId\": 72, \"name\": \"").append(name).append("\"},");
        }
        // substring cuts the trailing comma after the last point before the array is closed.
        write(dir, "pois.json", pois.substring(0, pois.length() - 1) + "]}");

        BuildingOptions options = new BuildingBundleManager(context.getFilesDir().getPath()).loadBuilding("7");

        List<Long> levels = new ArrayList<>();
        List<String> svgs = new ArrayList<>();
        for (FloorOptions floor : options.getFloors()) {
            levels.add(floor.getLevel());
            svgs.add(floor.getResources().get(0).getSvgResolved());
        }
        // The level -1 floor is dropped for having no resources, and the others come back sorted
        // as 2, then 3.
        assertEquals(List.of(2L, 3L), levels);
        // Each resource resolves to its SVG text unchanged, line break included. The level-3
        // floor's absolute URL still resolves to the text of three.svg in the bundle directory.
        assertEquals(List.of("<svg\nwidth=\"2\"/>", "<svg/>"), svgs);
        // getInitialFloor gives 2 here, the level of the first floor after sorting.
        assertEquals(2, options.getInitialFloor());
        List<String> names = new ArrayList<>();
        for (PointOptions point : options.getFloors().get(0).getPoiOptions()) {
            names.add(point.getName());
        }
        // The three marker-named points and the upper-case CENTER are dropped, while Shop and the
        // mixed-case Center stay in input order.
        assertEquals(List.of("Shop", "Center"), names);
    }

    private static void write(File dir, String name, String text) throws Exception {
        // mkdirs runs before each write; once the directory exists it returns false without
        // failing.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
