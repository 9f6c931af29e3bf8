/*
 * Runs building, venue and point lookups of DorvofenMapManager against the stub server's sample
 * building 100, on a GoogleMap whose tile overlays and markers the tests read back. setUp starts
 * the server, initialises the core with the stub credentials, and wires a fresh DorvofenMap and
 * manager for each test. addBuilding then waits for the callback and requires that it succeeded on
 * the main thread. One test stops the server partway through and starts it again in a finally
 * block.
 */
package com.dorvofen.mapping.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.BuildingInfo;
import com.dorvofen.mapping.model.PoiType;
import com.dorvofen.mapping.model.VenueOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.SampleServer;
import stubserver.StubServer;

/**
 * Jobs 1 to 3 as a user of the library runs them, against the stub server's sample building 100.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DorvofenMapManagerTest {

    private Context context;
    private GoogleMap googleMap;
    private DorvofenMap map;
    private DorvofenMapManager manager;

    @Before
    public void setUp() throws Exception {
        SampleServer.start();
        context = RuntimeEnvironment.getApplication();
        PwCoreModule.getInstance().init(context, StubServer.DEFAULT_APPLICATION_ID, StubServer.DEFAULT_SIGNATURE_KEY);
        googleMap = new GoogleMap();
        map = new DorvofenMap(googleMap, context);
        manager = DorvofenMapManager.create(context);
        manager.setDorvofenMap(map);
    }

    /**
     * Waits on the add, then requires no error and a callback delivered on the main thread before
     * returning the building.
     */
    private Building addBuilding(long id) throws InterruptedException {
        Await<Building> added = new Await<>();
        manager.addBuilding(id, added);
        added.await();
        assertNull(added.error);
        assertTrue(added.onMainThread);
        return added.result;
    }

    @Test
    public void addBuildingDrawsTheBundleThenReloadsItOn304AndWithTheServerDown() throws Exception {
        Building building = addBuilding(100);
        assertEquals("Sample Hall", building.getName());
        assertSame(building, map.getBuilding(100));
        assertEquals(110, building.getSelectedFloor().getId());

        // The initial floor's tiles are rendered from the SVG in the bundle.
        List<TileOverlay> overlays = googleMap.getTileOverlays();
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0).isVisible());
        LatLng centre = building.getLocation();
        // Turns the building centre into zoom-22 tile coordinates. x comes from longitude over
        // 2^22 tiles, and y from Utils.lat2y scaled from a 256-unit range. The integer parts pick
        // the tile and the fractions pick the pixel inside it. For example, longitude 0 gives x =
        // 180 / 360 * 4194304 = 2097152.0: tile 2097152, pixel column 0.
        double x = (centre.longitude + 180) / 360 * (1 << 22);
        double y = Utils.lat2y(centre.latitude) / 256 * (1 << 22);
        Tile tile = overlays.get(0).getTile((int) x, (int) y, 22);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // Only full opacity is checked at the centre, which shows the floor drew something there.
        assertEquals(0xFF, Color.alpha(bitmap.getPixel((int) ((x % 1) * tile.width), (int) ((y % 1) * tile.height))));

        // The floor's POI markers, with their icons from the server; the restroom shows from
        // camera zoom 18.5 only.
        assertEquals(List.of("Cafe"), markerTitles());
        // The icons load in the background, so the test waits until the first marker's icon bitmap
        // is 16 px wide.
        Await.waitUntil(() -> googleMap.getMarkers().get(0).getIcon().getBitmap().getWidth() == 16);
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centre, 19, 0, 0)));
        assertEquals(List.of("Cafe", "Restroom"), markerTitles());

        // Unchanged on the server: 304, loaded from disk, nothing downloaded.
        File download = new File(context.getFilesDir(), "bundles/downloads/100.zip");
        assertTrue(download.delete());
        Building again = addBuilding(100);
        assertFalse(download.exists());
        assertSame(again, map.getBuilding(100));
        // The reload puts the new Building into the map, and the first Building's selected floor
        // is no longer visible.
        assertFalse(building.getSelectedFloor().isVisible());

        SampleServer.stop();
        try {
            // With the server down, building 100 still loads, since its bundle was stored earlier,
            // while building 999 reports an error.
            assertEquals(100, addBuilding(100).getId());
            Await<Building> unknown = new Await<>();
            manager.addBuilding(999, unknown);
            assertNotNull(unknown.await().error);
        } finally {
            SampleServer.start();
        }
    }

    @Test
    public void aClearedMapTakesNoBuildingAndTheNextMapGetsThemAll() throws Exception {
        addBuilding(100);
        // With no map set, addBuilding fails. The building added before is kept by the manager and
        // handed to the next map, which holds 100 as soon as setDorvofenMap returns, with no
        // waiting.
        manager.setDorvofenMap(null);
        Await<Building> added = new Await<>();
        manager.addBuilding(100, added);
        assertNotNull(added.await().error);

        DorvofenMap next = new DorvofenMap(new GoogleMap(), context);
        manager.setDorvofenMap(next);
        assertEquals("Sample Hall", next.getBuilding(100).getName());
    }

    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : googleMap.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    @Test
    public void getVenueGivesTheVenueWithItsBuildings() throws Exception {
        Await<VenueOptions> venue = new Await<>();
        manager.getVenue("sample-venue", venue);
        VenueOptions options = venue.await().result;

        assertEquals("Sample Venue", options.getName());
        assertEquals(1, options.getBuildings().size());
        BuildingInfo info = options.getBuildings().get(0);
        assertEquals(100, info.getId());
        // The venue's building entry also carries the external id, 9100 for building 100.
        assertEquals(Long.valueOf(9100), info.getExternalId());
        assertEquals("Sample Hall", info.getName());
    }

    @Test
    public void pointsTypesAndTheCurrentBuildingAreFoundAfterLoading() throws Exception {
        Building building = addBuilding(100);

        assertEquals("Cafe", manager.getPoint(116).getName());
        assertEquals(120, manager.getPoint(123).getFloorId());
        assertEquals(117, manager.getPointByTitle("restroom").getId());
        // Lookups only work after loading. Point 111, the start of the server routes, gives null
        // from getPoint, while 116 and 123 are found.
        assertNull(manager.getPoint(111));
        List<Long> types = new ArrayList<>();
        for (PoiType type : manager.getAllPoiTypes()) {
            types.add(type.getId());
        }
        // The two POI types come back in id order, 1 then 2.
        assertEquals(List.of(1L, 2L), types);

        assertSame(building, manager.getCurrentBuilding());
        // Choosing an id with no loaded building clears the current building instead of keeping
        // the old one; choosing 100 again gives back the same instance.
        manager.setCurrentBuilding(5);
        assertNull(manager.getCurrentBuilding());
        manager.setCurrentBuilding(100);
        assertSame(building, manager.getCurrentBuilding());
    }
}
