package com.dorvofen.mapping.model;

import static org.junit.Assert.assertEquals;

import com.dorvofen.mapping.DorvofenMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Job 7's rule for POI labels: a label that covers another POI's icon, or a label still shown, is
 * switched off as the camera zooms out, and back on as it zooms in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcclusionTest {

    private static final LatLng HALL = new LatLng(47.3768877, 8.5403316);

    private static PointOptions poi(long id, String name, double latitude, double longitude) {
        return new PointOptions().id(id).name(name).location(new LatLng(latitude, longitude));
    }

    /** @return each marker's title and whether it is the labelled one (taller than the plain icon) */
    private static Map<String, Boolean> labels(GoogleMap googleMap) {
        // The map is sorted by title, so a null title would throw. Only named POIs may pass
        // through here.
        Map<String, Boolean> labels = new TreeMap<>();
        for (Marker marker : googleMap.getMarkers()) {
            // A plain icon is at most 32 px tall; anything taller carries the label.
            labels.put(marker.getTitle(), marker.getIcon().getBitmap().getHeight() > 32);
        }
        return labels;
    }

    @Test
    public void labelsOfPoisThatCloseUpAreSwitchedOff() throws Exception {
        GoogleMap googleMap = new GoogleMap();
        // The 5 m is 0.000045 degrees of latitude. The theatres' 4.5 m is 0.0000603 degrees of
        // longitude, scaled by cos 47.4 degrees, about 0.68.
        DorvofenMap map = new DorvofenMap(googleMap, RuntimeEnvironment.getApplication());
        // North and South 5 m apart, Library 100 m away, Stairs (shown from camera zoom 20) too; the
        // theatres 60 m to the south lie 4.5 m apart: 90 px at zoom 21, where only their labels meet.
        FloorOptions floor = new FloorOptions().id(1).level(1).poiOptions(List.of(
                poi(1, "North", 47.3769100, 8.5403316),
                poi(2, "South", 47.3768650, 8.5403316),
                poi(3, "Library", 47.3768877, 8.5416633),
                poi(4, "Stairs", 47.3777877, 8.5403316).zoomLevel(4),
                poi(5, "Main Lecture Theatre", 47.3763477, 8.5403316),
                poi(6, "Side Lecture Theatre", 47.3763477, 8.5403919)));
        map.addBuilding(new BuildingOptions().id(1).name("Hall").venueGuid("venue").location(HALL).floor(floor));

        // At zoom 17 Stairs is not drawn, and the close pairs lose their labels. Library, 100 m
        // from the rest, keeps its own.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(HALL, 17, 0, 0)));
        assertEquals(Map.of("Library", true, "North", false, "South", false,
                "Main Lecture Theatre", false, "Side Lecture Theatre", false), labels(googleMap));

        // At zoom 21, about 0.05 m per pixel, North and South lie 100 px apart and keep both
        // labels, while the theatres' labels still meet.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(HALL, 21, 0, 0)));
        // Of two labels that meet, the first POI's is switched off.
        assertEquals(Map.of("Library", true, "North", true, "South", true, "Stairs", true,
                "Main Lecture Theatre", false, "Side Lecture Theatre", true), labels(googleMap));
    }

    @Test
    public void aPoiWithoutANameKeepsItsIconAndALabelledIconSitsOnItsPoi() throws Exception {
        GoogleMap googleMap = new GoogleMap();
        DorvofenMap map = new DorvofenMap(googleMap, RuntimeEnvironment.getApplication());
        FloorOptions floor = new FloorOptions().id(1).level(1).poiOptions(List.of(
                poi(1, "North", 47.3769100, 8.5403316), poi(2, null, 47.3768877, 8.5416633)));
        map.addBuilding(new BuildingOptions().id(1).name("Hall").venueGuid("venue").location(HALL).floor(floor));

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(HALL, 21, 0, 0)));
        List<Marker> markers = googleMap.getMarkers();
        assertEquals(2, markers.size());
        // The label hangs below the icon, whose middle (as on the plain marker) is on the POI.
        Marker north = markers.get(markers.get(0).getTitle() == null ? 1 : 0);
        Marker plain = markers.get(markers.get(0).getTitle() == null ? 0 : 1);
        // Height times anchorV is the anchor's row in pixels. Equal rows mean the labelled icon is
        // anchored where the plain one is.
        assertEquals(plain.getIcon().getBitmap().getHeight() * plain.getAnchorV(),
                north.getIcon().getBitmap().getHeight() * north.getAnchorV(), 1e-3);
    }
}
