/*
 * Checks how building 100's floors and POIs appear on a GoogleMap: which floor's tiles are drawn,
 * which markers show, and what the floor listeners are told. setUp adds the building through
 * Await.addSampleBuilding and moves the camera to zoom 19 at the building. pixelAt reads one pixel
 * of the single tile overlay at zoom 22, so a floor swap shows up as a colour change at CAFE_ROOM.
 * markerTitles gathers titles into a TreeSet, so comparisons ignore marker order.
 */
package com.dorvofen.mapping.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.PoiType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;


/**
 * Job 7: the floors and POIs of the sample building 100 on the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloorsAndPoisTest {

    /** The middle of the cafe's room in floor1.svg; floor2.svg has plain floor there. */
    private static final LatLng CAFE_ROOM = new LatLng(47.3769326, 8.540597);

    private GoogleMap googleMap;
    private DorvofenMapManager manager;
    private Building building;

    @Before
    public void setUp() throws Exception {
        googleMap = new GoogleMap();
        manager = DorvofenMapManager.create(RuntimeEnvironment.getApplication());
        building = Await.addSampleBuilding(manager, googleMap);
        // Zoom 19 is past the restroom's zoom limit, so both POIs of the first floor are shown
        // from the start.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(building.getLocation(), 19, 0, 0)));
    }

    private TreeSet<String> markerTitles() {
        TreeSet<String> titles = new TreeSet<>();
        for (Marker marker : googleMap.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** @return the colour of the shown floor's tile pixel at the place, at zoom 22 */
    private int pixelAt(LatLng place) {
        List<TileOverlay> overlays = googleMap.getTileOverlays();
        assertEquals(1, overlays.size());
        assertTrue(overlays.get(0).isVisible());
        double x = (place.longitude + 180) / 360 * (1 << 22);
        double y = Utils.lat2y(place.latitude) / 256 * (1 << 22);
        Tile tile = overlays.get(0).getTile((int) x, (int) y, 22);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // The same tile arithmetic as the manager test. The mask drops alpha, so colours compare
        // as 0xRRGGBB values.
        return bitmap.getPixel((int) (x % 1 * tile.width), (int) (y % 1 * tile.height)) & 0xFFFFFF;
    }

    @Test
    public void selectingAFloorSwapsItsTilesAndPoisAndTellsTheListeners() throws Exception {
        List<Long> floors = new ArrayList<>();
        building.addOnFloorChangedListener((changed, floorId) -> floors.add(floorId));
        assertEquals(0xf2c879, pixelAt(CAFE_ROOM));
        assertEquals(new TreeSet<>(List.of("Cafe", "Restroom")), markerTitles());

        // selectFloor(2) shows floor 120 and selectFloor(1) floor 110, while selectFloorById takes
        // the floor id itself.
        building.selectFloor(2);
        assertEquals(0xeef2f4, pixelAt(CAFE_ROOM));
        assertEquals(new TreeSet<>(List.of("Restroom")), markerTitles());
        // Each marker's tag is its PointOptions; the only marker on floor 120 belongs to point
        // 123.
        assertEquals(123, ((com.dorvofen.mapping.model.PointOptions) googleMap.getMarkers().get(0).getTag()).getId());

        building.selectFloorById(110);
        assertEquals(0xf2c879, pixelAt(CAFE_ROOM));
        // The listener records 110, 120, 110: the two selections, with 110 as the first entry.
        assertEquals(List.of(110L, 120L, 110L), floors);
    }

    @Test
    public void aTypeFilterKeepsOnlyItsTypesOnEveryFloorUntilCleared() throws Exception {
        // Index 1 of getAllPoiTypes is the type with id 2, the type of the cafe.
        PoiType cafe = manager.getAllPoiTypes().get(1);
        assertEquals(2, cafe.getId());
        building.filterPoisByType(List.of(cafe));
        assertEquals(new TreeSet<>(List.of("Cafe")), markerTitles());
        building.selectFloor(2);
        // The filter holds across floor changes; floor 120 has no point of that type, so no marker
        // is left.
        assertTrue(markerTitles().isEmpty());

        building.clearPoiTypeFilter();
        // Clearing the filter brings back the markers of the floor now shown, not of the floor
        // where the filter was set.
        assertEquals(new TreeSet<>(List.of("Restroom")), markerTitles());
        building.selectFloor(1);
        assertEquals(new TreeSet<>(List.of("Cafe", "Restroom")), markerTitles());
    }

    @Test
    public void tilesAreDrawnOverTheFloorOnlyAndKeptOnDisk() throws Exception {
        TileOverlay overlay = googleMap.getTileOverlays().get(0);
        // Tile (0, 0) at zoom 22 lies far outside the building, so the provider returns NO_TILE
        // instead of an empty image.
        assertSame(TileProvider.NO_TILE, overlay.getTile(0, 0, 22));
        pixelAt(CAFE_ROOM);
        String[] cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tile").list();
        // Drawing a tile writes it under cacheDir/tile, with a name holding the floor id and zoom
        // as "110_22_". The file list is also used as the assertion message.
        assertTrue(String.join(",", cached), String.join(",", cached).contains("110_22_"));
    }
}
