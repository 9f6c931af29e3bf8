/*
 * Robolectric native-graphics test of PwMarkerLayer on the sample map. Two markers using the
 * default POI icon are placed on the downstairs floor 110 and the upstairs floor 120. After their
 * bitmaps load, the middle pixel of each marker is checked on both floors, and again after one
 * marker is removed.
 */
package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dorvofen.mapping.model.PwMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PwMarkerLayerTest {

    private static final int MARKER = 0xffe67814; // middle of pw__mapping__default_poi_ic (32 x 32)

    @Test
    public void markersAreDrawnOnTheirFloorUntilRemoved() throws Exception {
        SampleMap map = new SampleMap().load();
        PwMarkerLayer layer = new PwMarkerLayer();
        map.view.addLayer(layer);
        // Downstairs marker at map (60, 50); the next one is on floor 120 at (100, 50).
        PwMarker downstairs = new PwMarker(R.drawable.pw__mapping__default_poi_ic, 110, 60, 50);
        PwMarker upstairs = new PwMarker(R.drawable.pw__mapping__default_poi_ic, 120, 100, 50);
        layer.addMarker(downstairs);
        layer.addMarker(upstairs);
        // Marker bitmaps load asynchronously, so drawing repeats until both are in.
        map.drawUntil(() -> downstairs.getBitmap() != null && upstairs.getBitmap() != null);

        Bitmap shown = map.draw();
        assertEquals(MARKER, middleOfMarker(map, shown, downstairs));
        // Only markers of the shown floor are drawn, so the upstairs marker's spot shows something
        // else.
        assertNotEquals(MARKER, middleOfMarker(map, shown, upstairs));
        map.view.goUpOneFloor();
        shown = map.draw();
        assertNotEquals(MARKER, middleOfMarker(map, shown, downstairs));
        assertEquals(MARKER, middleOfMarker(map, shown, upstairs));

        // removeMarker reports true for a marker the layer held, and that marker is no longer
        // drawn.
        assertTrue(layer.removeMarker(upstairs));
        assertNotEquals(MARKER, middleOfMarker(map, map.draw(), upstairs));
    }

    /** A marker's bitmap has its top left corner at the marker's point. */
    private static int middleOfMarker(SampleMap map, Bitmap shown, PwMarker marker) {
        float[] corner = map.inView(marker.x, marker.y);
        // With the 32 x 32 icon's corner at the marker's point, adding 16 each way reaches its
        // middle: a corner at view (x, y) is sampled at (x + 16, y + 16), rounded first.
        return shown.getPixel(Math.round(corner[0]) + 16, Math.round(corner[1]) + 16);
    }
}
