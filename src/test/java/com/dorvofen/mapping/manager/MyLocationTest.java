/*
 * Drives the manager's own blue dot from a provider that the test feeds by hand, and checks what
 * reaches the map. Each test gets a fresh map and manager holding the sample building, hands
 * TestProvider to setLocationProvider and enables my-location, after which send pushes a Location
 * whose floor rides in the extras. The assertions read the map's markers, circles and camera,
 * finding the dot by its drawable. One test also feeds a rotation sensor to check that follow mode
 * turns the camera; the other checks floor switching, averaging and hiding on another floor.
 */
package com.dorvofen.mapping.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.mapping.R;
import com.dorvofen.mapping.model.Building;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.List;


/**
 * Job 6: the blue dot fed by the caller's location provider, on the sample building 100.
 */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

    /** The caller's provider: it hands the listener's locations on when the test sends them. */
    static class TestProvider implements PwLocationProvider {
        /**
         * Set by requestLocationUpdates and cleared by removeLocationUpdates; send dereferences
         * it, so a send with no subscriber throws NullPointerException.
         */
        PwLocationListener listener;

        @Override
        public void requestLocationUpdates(PwLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void removeLocationUpdates(PwLocationListener listener) {
            // Only the subscribed listener is dropped, so a removal naming another listener leaves
            // the subscription in place; the first test expects this to reach null once
            // my-location is disabled.
            if (this.listener == listener) {
                this.listener = null;
            }
        }

        @Override
        public long getFirstUpdateTime() {
            // The first test expects the manager to report this same value from
            // getBlueDotAcquisitionTime.
            return 1500;
        }

        void send(double latitude, double longitude, long floorId, float accuracy) {
            Location location = new Location("test");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            Bundle extras = new Bundle();
            // The floor id travels in the extras under this key; the second test shows the manager
            // selecting floors from it.
            extras.putLong("com.dorvofen.location.LocationExtras.FloorId", floorId);
            location.setExtras(extras);
            // Delivered on the calling thread, so asserts right after send see its effect unless
            // the manager defers work, as the averaged position in the second test does.
            listener.onLocationChanged(location);
        }
    }

    private GoogleMap googleMap;
    private DorvofenMapManager manager;
    private Building building;
    /**
     * JUnit builds a new test instance for each test, so every test starts with its own provider
     * and no listener.
     */
    private final TestProvider provider = new TestProvider();

    @Before
    public void setUp() throws Exception {
        googleMap = new GoogleMap();
        manager = DorvofenMapManager.create(RuntimeEnvironment.getApplication());
        building = Await.addSampleBuilding(manager, googleMap);
    }

    private Marker blueDot() {
        for (Marker marker : googleMap.getMarkers()) {
            // Matched by drawable rather than by position in the list, because the map also holds
            // the building's markers; null while no dot has been drawn.
            if (marker.getIcon().getResourceId() == R.drawable.mapping_my_location_blue_dot) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void providerLocationsDrawTheBlueDotAndMoveTheCamera() throws Exception {
        List<Location> heard = new ArrayList<>();
        manager.addLocationUpdateListener(heard::add);
        // The update listener exists before any location is sent, so the single location below is
        // the only one it collects.
        manager.setLocationProvider(provider, building);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Added to the shadow sensor manager before follow mode and my-location are switched on,
        // so the manager finds a rotation sensor to listen to.
        shadowOf(sensors).addSensor(rotation);
        manager.setMyLocationMode(DorvofenMapManager.MODE_FOLLOW_ME);
        manager.setMyLocationEnabled(true);
        // The map's built-in my-location layer stays off, because the manager draws the dot itself
        // as a marker and a circle.
        assertFalse(googleMap.isMyLocationEnabled());

        provider.send(47.37685, 8.54030, 110, 4);
        LatLng position = new LatLng(47.37685, 8.54030);
        assertEquals(1, heard.size());
        assertSame(heard.get(0), manager.getCurrentLocation());
        Marker dot = blueDot();
        assertEquals(position, dot.getPosition());
        assertTrue(dot.isVisible());
        Circle circle = googleMap.getCircles().get(0);
        assertEquals(position, circle.getCenter());
        // The accuracy of 4 sent above becomes the circle's radius in metres.
        assertEquals(4, circle.getRadius(), 0);
        assertEquals(position, googleMap.getCameraPosition().target);
        // Equals the provider's getFirstUpdateTime of 1500.
        assertEquals(1500, manager.getBlueDotAcquisitionTime());

        // Following: the device turned a quarter to the east, the camera turns with it.
        float half = (float) Math.sqrt(0.5);
        // Read as x, y, z, w, the vector (0, 0, -√0.5, √0.5) is a quarter turn about the vertical
        // axis, clockwise seen from above, which the test expects as a camera bearing near 90.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, -half, half}).build());
        // (true north: Zurich's declination is a few degrees east)
        assertEquals(90, googleMap.getCameraPosition().bearing, 10);
        // Turning changes only the bearing; the camera stays centred on the last location.
        assertEquals(position, googleMap.getCameraPosition().target);

        manager.setMyLocationEnabled(false);
        // Disabling unsubscribes from the provider and from every sensor and hides the dot; the
        // same marker object is still present, since dot is checked afterwards.
        assertNull(provider.listener);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(dot.isVisible());
        // Enabled again, still following: the sensors are back.
        manager.setMyLocationEnabled(true);
        // Follow mode set earlier survives the disable, so enabling again registers the sensor
        // listener anew.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aLocationOnAnotherFloorSwitchesTheFloorAndLaterOnesAreAveraged() throws Exception {
        List<Long> floors = new ArrayList<>();
        manager.setLocationProvider(provider, building);
        // Records each floor id that a floor change reports, in order.
        manager.setFloorChangedListener((changed, floorId) -> floors.add(floorId));
        manager.setMyLocationEnabled(true);

        provider.send(47.37685, 8.54030, 110, 4);
        provider.send(47.37690, 8.54050, 120, 4);
        assertEquals(120, building.getSelectedFloor().getId());
        // The first location selects floor 110 and the second 120, each reported exactly once.
        assertEquals(List.of(110L, 120L), floors);
        // A new floor starts the smoothing afresh: the dot jumps to the first location there.
        assertEquals(new LatLng(47.37690, 8.54050), blueDot().getPosition());
        assertTrue(blueDot().isVisible());

        Thread.sleep(5);
        provider.send(47.37680, 8.54070, 120, 4);
        // The two locations on floor 120 are averaged: longitude (8.54050 + 8.54070) / 2 = 8.54060
        // and latitude (47.37690 + 47.37680) / 2 = 47.37685. The dot reaches that position later,
        // so the test polls for it.
        Await.waitUntil(() -> Math.abs(blueDot().getPosition().longitude - 8.54060) < 1e-9);
        assertEquals(47.37685, blueDot().getPosition().latitude, 1e-9);
        // getCurrentLocation returns the averaged position, not the raw location just sent.
        assertEquals(47.37685, manager.getCurrentLocation().getLatitude(), 1e-9);

        // The map shows the other floor: the dot is hidden there.
        building.selectFloorById(110);
        // Showing floor 110 while the location is on 120 hides both the dot and its accuracy
        // circle instead of removing them.
        assertFalse(blueDot().isVisible());
        assertFalse(googleMap.getCircles().get(0).isVisible());
    }
}
