/*
 * Checks turn-by-turn navigation over routes that the manager finds on the sample building.
 * navigate returns a navigator bound to the manager's map; start draws the route, and terminate
 * removes its lines and arrows. setCurrentManeuver, or a location from the provider, moves the
 * navigator between maneuvers, and each move redraws the current maneuver's line and arrow and
 * moves the camera. lineAt and arrowAt pick drawn shapes by z-index: 1 holds the whole route, 1.5
 * the current maneuver and its arrow, and 0.5 a line that starts at the entrance. The last test
 * checks a route added to a map directly and a maneuver's Parcel round trip.
 */
package com.dorvofen.mapping.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.dorvofen.location_core.PwLocationListener;
import com.dorvofen.location_core.PwLocationProvider;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.Route;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;


/**
 * Job 5, navigating routes of the sample building 100 (see {@link RoutingTest}).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {

    /**
     * Positions of route points on floor 110, with LANDING on floor 120. They are compared with
     * equals against drawn points, so they must match the stored coordinates exactly.
     */
    private static final LatLng ENTRANCE = new LatLng(47.3768877, 8.5400663);
    private static final LatLng HALL = new LatLng(47.3768877, 8.540199);
    private static final LatLng ELEVATOR = new LatLng(47.3768091, 8.5404643);
    private static final LatLng LANDING = new LatLng(47.3768877, 8.5403316);

    private final GoogleMap googleMap = new GoogleMap();
    /**
     * Maneuver changes and snap failures reported by the listener, recorded as strings in the
     * order they arrive.
     */
    private final List<String> told = new ArrayList<>();
    private DorvofenMapManager manager;
    private Building building;

    @Before
    public void setUp() throws Exception {
        manager = DorvofenMapManager.create(RuntimeEnvironment.getApplication());
        building = Await.addSampleBuilding(manager, googleMap);
    }

    @Test
    public void navigateDrawsTheRouteAndLocationsOnItAdvanceTheManeuver() throws Exception {
        Provider provider = new Provider();
        // The provider is set and my-location enabled before navigate, so the locations sent later
        // reach the navigator through the manager.
        manager.setLocationProvider(provider, building);
        manager.setMyLocationEnabled(true);
        // Points 111 to 116 both lie on floor 110, so this route has a single step.
        Navigator navigator = manager.navigate(manager.findRoutes(111, 116, false).shortestRoute());
        navigator.addOnManeuverChangedListener(new Navigator.OnManeuverChangedListener() {
            @Override
            public void onManeuverChanged(Navigator navigator, int newManeuver) {
                told.add("maneuver " + newManeuver);
            }

            @Override
            public void onRouteSnapFailed() {
                told.add("off the route");
            }
        });
        navigator.start();
        // The whole route at z-index 1 holds the five points of the shortest route: 111, 112, 113,
        // 115, 116.
        assertEquals(5, lineAt(1f).getPoints().size());
        assertTrue(lineAt(1f).isVisible());

        // Maneuver 0 runs from the entrance to the hall, then bears left (maneuver 1).
        navigator.setCurrentManeuver(0);
        assertEquals(List.of(ENTRANCE, HALL), lineAt(1.5f).getPoints());
        assertEquals(HALL, arrowAt(1.5f).getPoints().get(1));
        assertEquals(ENTRANCE, lineAt(0.5f).getPoints().get(0));
        // The camera goes to the start of the maneuver and faces along it. HALL lies due east of
        // ENTRANCE at the same latitude, hence a bearing of 90.
        assertEquals(ENTRANCE, googleMap.getCameraPosition().target);
        assertEquals(90, googleMap.getCameraPosition().bearing, 1);

        // At the hall the next straight maneuver (2) begins; far beside the route the snap fails.
        provider.send(HALL, 110);
        assertEquals(HALL, lineAt(1.5f).getPoints().get(0));
        assertEquals(HALL, googleMap.getCameraPosition().target);
        // This point lies about 0.0002 degrees, roughly 24 m, north of the route, too far to snap,
        // so onRouteSnapFailed fires and no new maneuver is reported.
        provider.send(new LatLng(47.3771, 8.540199), 110);
        assertEquals(List.of("maneuver 0", "maneuver 2", "off the route"), told);

        // Every polyline and polygon the navigator drew is removed from the map, not just hidden.
        navigator.terminate();
        assertTrue(googleMap.getPolylines().isEmpty());
        assertTrue(googleMap.getPolygons().isEmpty());
    }

    @Test
    public void aFloorChangeManeuverSelectsTheFloorAboveAndNavigateNeedsAMap() {
        // Runs from floor 110 up to 123 on floor 120, so after start the first two polylines are
        // the two floor steps; only the selected floor's step is visible.
        RouteOptions route = manager.findRoutes(111, 123, false).shortestRoute();
        Navigator navigator = manager.navigate(route);
        // No provider is set here; maneuvers change only through setCurrentManeuver.
        navigator.start();
        List<Polyline> steps = googleMap.getPolylines();
        assertTrue(steps.get(0).isVisible());
        assertFalse(steps.get(1).isVisible());

        // The floor change (7) selects floor 120 and draws the straight maneuver after it.
        navigator.setCurrentManeuver(7);
        assertEquals(120, building.getSelectedFloor().getId());
        assertFalse(steps.get(0).isVisible());
        assertTrue(steps.get(1).isVisible());
        assertEquals(List.of(ELEVATOR, LANDING), lineAt(1.5f).getPoints());
        // The camera moves to the elevator, where the maneuver on the floor above begins.
        assertEquals(ELEVATOR, googleMap.getCameraPosition().target);

        // A manager that has no building on a map has nothing to navigate on, so navigate throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> DorvofenMapManager.create(RuntimeEnvironment.getApplication()).navigate(route));
    }

    @Test
    public void aNavigatorStartedAgainAfterTerminateAdvancesOnLocations() throws Exception {
        Provider provider = new Provider();
        manager.setLocationProvider(provider, building);
        manager.setMyLocationEnabled(true);
        Navigator navigator = manager.navigate(manager.findRoutes(111, 116, false).shortestRoute());
        navigator.start();
        // A terminate followed by a second start must leave the navigator listening again: the
        // location at HALL below still advances from maneuver 0 and redraws the current line from
        // HALL.
        navigator.terminate();
        navigator.start();
        navigator.setCurrentManeuver(0);
        provider.send(HALL, 110);
        assertEquals(HALL, lineAt(1.5f).getPoints().get(0));
    }

    @Test
    public void aRemovedRouteNoLongerFollowsFloorsAndManeuversWithoutADirectionAreParcelled() throws Exception {
        // A second DorvofenMap on the same GoogleMap, holding a copy of the building made from the
        // manager building's options.
        DorvofenMap map = new DorvofenMap(googleMap, RuntimeEnvironment.getApplication());
        Building shown = map.addBuilding(building.getBuildingOptions());
        Route route = map.addRoute(manager.findRoutes(111, 123, false).shortestRoute());
        route.setVisible(true);
        // Taken before remove, so the removed route's polyline for floor 120 can still be checked
        // afterwards.
        List<Polyline> steps = googleMap.getPolylines();
        route.remove();
        // After remove, selecting floor 120 no longer shows that floor's step, so the route has
        // stopped following floor changes.
        shown.selectFloorById(120);
        assertFalse(steps.get(1).isVisible());

        // Only an index and a floor are set, with no direction or points, yet the maneuver must
        // still round-trip through a Parcel and compare equal.
        RouteManeuverOptions maneuver = new RouteManeuverOptions().index(1).floorId(110);
        Parcel parcel = Parcel.obtain();
        maneuver.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the data just written.
        parcel.setDataPosition(0);
        assertEquals(maneuver, RouteManeuverOptions.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    private Polyline lineAt(float zIndex) {
        for (Polyline line : googleMap.getPolylines()) {
            if (line.getZIndex() == zIndex) {
                return line;
            }
        }
        // Fails with the missing z-index rather than returning null, so a callers' assert never
        // meets a NullPointerException instead.
        throw new AssertionError("no line at z-index " + zIndex);
    }

    private Polygon arrowAt(float zIndex) {
        for (Polygon arrow : googleMap.getPolygons()) {
            if (arrow.getZIndex() == zIndex) {
                return arrow;
            }
        }
        throw new AssertionError("no arrow at z-index " + zIndex);
    }

    /**
     * Hands locations on a floor to the location manager's listener, each after the navigator's
     * one-second pause (in real time) following a maneuver change.
     */
    private static final class Provider implements PwLocationProvider {
        private PwLocationListener listener;

        void send(LatLng position, long floorId) throws InterruptedException {
            // 1.1 s is longer than the navigator's one-second pause, so the location is not
            // dropped; it also makes every send take that long in real time.
            Thread.sleep(1100);
            Location location = new Location("test");
            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);
            location.setAccuracy(3);
            Bundle extras = new Bundle();
            extras.putLong("com.dorvofen.location.LocationExtras.FloorId", floorId);
            location.setExtras(extras);
            listener.onLocationChanged(location);
            // Runs whatever the navigator posted to the main looper, so the asserts after send see
            // the redrawn lines and the moved camera.
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void requestLocationUpdates(PwLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void removeLocationUpdates(PwLocationListener listener) {
            // Clears the held listener whichever listener is passed in.
            this.listener = null;
        }

        @Override
        public long getFirstUpdateTime() {
            // These tests never read the first update time.
            return 0;
        }
    }
}
