/*
 * Runs one scenario against a location server on the local machine: the device registers for a
 * hashed MAC address and reports positions under it, and the blue dot layer is checked by drawing
 * the sample map and reading pixels, through smoothing, centring and an indoor platform fix.
 */
package com.dorvofen.bluedot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;

import com.dorvofen.mapping.Mapping;
import com.dorvofen.mapping.PwMappingModule;
import com.dorvofen.mapping.SampleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PwBlueDotLayerTest {

    /**
     * The colour expected at a pixel where the dot is drawn.
     */
    private static final int DOT = 0xff47bfff;

    private String hashedMacAddress;

    @Test
    public void blueDotFollowsTheLocationServerAndTheMapCentresOnIt() throws Exception {
        SampleMap map = new SampleMap().load();
        PwMappingModule.getInstance().prepareLocationBasedServices(map.context, "sample-venue");
        // report posts under the hashed address, so registration must finish before the first
        // post.
        SampleMap.await(() -> PwMappingModule.getInstance().isHashedMacAddressAvailable(map.context));
        hashedMacAddress = new Mapping().getHashedMacAddressFromSharedPreferences(map.context);
        report(60, 50);

        // Fine location permission is granted before the layer is added.
        shadowOf(map.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PwBlueDotLayer layer = new PwBlueDotLayer();
        map.view.addLayer(layer);
        SampleMap.await(() -> layer.getLatestMSEBlueDot() != null);
        assertEquals(DOT, map.pixel(map.draw(), 60, 50));

        report(140, 50);
        SampleMap.await(() -> layer.getLatestMSEBlueDot().x == 140); // the next poll, 5 s on
        // Each frame moves the dot a tenth of the gap: from 60 it would reach 68, still short of
        // 140, so that pixel is not yet dot-coloured.
        float from = layer.getInterpolatedPoint().x;
        Bitmap shown = map.draw();
        assertEquals(from + (140 - from) * 0.1f, layer.getInterpolatedPoint().x, 0.01f); // a tenth of the way a frame
        assertNotEquals(DOT, map.pixel(shown, 140, 50));
        // Counting the frame drawn into shown and the one in the assert, 62 frames pass; from 60
        // the gap left is 80 × 0.9^62 ≈ 0.12 px.
        for (int frame = 0; frame < 60; frame++) {
            map.draw();
        }
        assertEquals(DOT, map.pixel(map.draw(), 140, 50));

        float[] middle = {map.view.getWidth() / 2f, map.view.getHeight() / 2f};
        layer.centerBlueDot();
        map.draw();
        assertArrayEquals(middle, map.inView(140, 50), 1f);
        // Moving the view to a POI breaks the centring; enableCentering(true) must bring the dot
        // back to the middle on the next draw.
        map.view.centerToPOI(map.point(111));
        map.draw();
        layer.enableCentering(true);
        map.draw();
        assertArrayEquals(middle, map.inView(140, 50), 1f);
        assertEquals(DOT, map.pixel(map.draw(), 140, 50));

        // An indoor fix of the platform at the reference location of level 1 takes over from the server.
        Location indoor = new Location("gps");
        indoor.setLatitude(33.773681640625);
        indoor.setLongitude(-84.32725524902344);
        Bundle extras = new Bundle();
        extras.putBoolean("isIndoor", true);
        extras.putFloat("floorNumber", 1f);
        indoor.setExtras(extras);
        shadowOf(map.context.getSystemService(android.location.LocationManager.class)).simulateLocation(indoor);
        SampleMap.await(() -> layer.getLatestMSEBlueDot().x != 140);
        assertEquals(47.1f, layer.getLatestMSEBlueDot().x, 0.01f);
        assertEquals(99.9f, layer.getLatestMSEBlueDot().y, 0.01f);
        // The same fix on floor 2 gives other coordinates, so the conversion depends on the floor.
        PointF upper = PwBlueDot.mseCoordinateForGPSLocation(indoor, 2);
        assertEquals(52.4f, upper.x, 0.01f);
        assertEquals(111.1f, upper.y, 0.01f);
    }

    /** Reports this device's position on floor 110 to the location server. */
    private void report(float x, float y) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765/location/coordinates/report").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // %s prints the floats as Java does, e.g. 60.0.
            out.write(String.format("{\"macAddress\": \"%s\", \"venueGuid\": \"sample-venue\", \"floorId\": 110, \"x\": %s, \"y\": %s}",
                    hashedMacAddress, x, y).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
