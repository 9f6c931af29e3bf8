/*
 * Checks route finding on the sample building's point network through every findRoutes overload of
 * the manager. Each test gets a manager with the sample building added. findRoutes returns a
 * Router, or null for unknown points or floors, and its shortestRoute is compared by point ids, by
 * steps per floor and by maneuver directions. A start or end given as a location on a floor joins
 * the network as point -1 or -2, and a LongSparseArray of points excludes those points from the
 * search. The helpers build that exclusion set and reduce routes to lists of ids and directions.
 */
package com.dorvofen.mapping.manager;

import static com.dorvofen.mapping.model.RouteManeuverOptions.Direction.BEAR_LEFT;
import static com.dorvofen.mapping.model.RouteManeuverOptions.Direction.FLOOR_CHANGE;
import static com.dorvofen.mapping.model.RouteManeuverOptions.Direction.LEFT;
import static com.dorvofen.mapping.model.RouteManeuverOptions.Direction.RIGHT;
import static com.dorvofen.mapping.model.RouteManeuverOptions.Direction.STRAIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.LongSparseArray;

import com.dorvofen.mapping.model.Building;
import com.dorvofen.mapping.model.PointOptions;
import com.dorvofen.mapping.model.RouteManeuverOptions;
import com.dorvofen.mapping.model.RouteOptions;
import com.dorvofen.mapping.model.RouteStepOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;


/**
 * Job 4, routes over the sample building 100 loaded from the stub server: 111 Entrance - 112 Hall,
 * then 113 Steps (not accessible) or 114 Ramp to 115 Junction - 116 Cafe, and the elevator 118 up
 * to 121 - 122 - 123 on the floor above.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /** Beside 111 Entrance and beside 116 Cafe, on floor 110. */
    private static final LatLng NEAR_ENTRANCE = new LatLng(47.3768877, 8.5400530);
    private static final LatLng NEAR_CAFE = new LatLng(47.3769400, 8.5405970);

    private DorvofenMapManager manager;

    @Before
    public void setUp() throws Exception {
        manager = DorvofenMapManager.create(RuntimeEnvironment.getApplication());
        // Fails setup early if the sample building cannot be added.
        assertNotNull(Await.addSampleBuilding(manager, new GoogleMap()));
    }

    @Test
    public void everyFindRoutesOverloadRunsFromItsStartToItsEnd() {
        // Excluding 113, the steps, forces the ramp 114 in the four overloads that take this set.
        LongSparseArray<NetworkPoint> steps = exclude(113);
        // The order matters: an odd index starts from a location, indexes 2, 3, 6 and 7 end at a
        // location, and indexes 4 to 7 pass the exclusion set. The loop derives each expected
        // route from i alone.
        List<Router> routers = List.of(
                manager.findRoutes(111, 116, false),
                manager.findRoutes(NEAR_ENTRANCE, 116, 110, false),
                manager.findRoutes(111, NEAR_CAFE, 110, false),
                manager.findRoutes(NEAR_ENTRANCE, NEAR_CAFE, 110, false),
                manager.findRoutes(111, 116, false, steps),
                manager.findRoutes(NEAR_ENTRANCE, 116, 110, false, steps),
                manager.findRoutes(111, NEAR_CAFE, 110, false, steps),
                manager.findRoutes(NEAR_ENTRANCE, NEAR_CAFE, 110, false, steps));
        for (int i = 0; i < routers.size(); i++) {
            RouteOptions route = routers.get(i).shortestRoute();
            // For example, i = 3 gives start -1 because 3 is odd, and end -2 because 3 % 4 = 3 >=
            // 2.
            long start = i % 2 == 1 ? -1 : 111;
            long end = i % 4 >= 2 ? -2 : 116;
            assertEquals(start, route.getStartPointId());
            assertEquals(end, route.getEndPointId());
            // Without the exclusion (i < 4) the shortest way uses the steps 113, and with it the
            // ramp 114. A location endpoint adds -1 in front or -2 at the end, so i = 5 expects
            // -1, 111, 112, 114, 115, 116.
            List<Long> ids = new ArrayList<>(List.of(111L, 112L, i < 4 ? 113L : 114L, 115L, 116L));
            if (start == -1) {
                ids.add(0, -1L);
            }
            if (end == -2) {
                ids.add(-2L);
            }
            assertEquals("overload " + i, ids, ids(route.getPoints()));
            // All points lie on floor 110, so the single step holds the whole route.
            assertEquals(ids, ids(route.getSteps().get(0).getPoints()));
            assertFalse(route.getManeuvers().isEmpty());
        }
    }

    @Test
    public void accessibleOnlyTakesTheRampAndTheShortestRouteTheSteps() {
        RouteOptions shortest = manager.findRoutes(111, 116, false).shortestRoute();
        // The shortest route uses the steps 113, so it is not accessible.
        assertFalse(shortest.isAccessible());
        RouteOptions accessible = manager.findRoutes(111, 116, true).shortestRoute();
        assertEquals(List.of(111L, 112L, 114L, 115L, 116L), ids(accessible.getPoints()));
        assertTrue(accessible.isAccessible());
        // Joined to a location, the route keeps to accessible points and stays accessible.
        RouteOptions fromLocation = manager.findRoutes(111, NEAR_CAFE, 110, true).shortestRoute();
        assertEquals(List.of(111L, 112L, 114L, 115L, 116L, -2L), ids(fromLocation.getPoints()));
        assertTrue(fromLocation.isAccessible());
        assertTrue(manager.findRoutes(NEAR_ENTRANCE, 116, 110, true).shortestRoute().isAccessible());
    }

    @Test
    public void theRouteUpstairsTakesTheElevatorWithAStepPerFloor() {
        RouteOptions route = manager.findRoutes(111, 123, false).shortestRoute();
        // The route runs over the steps and the junction to the elevator 118, then continues from
        // 121 on floor 120.
        assertEquals(List.of(111L, 112L, 113L, 115L, 118L, 121L, 122L, 123L), ids(route.getPoints()));
        List<RouteStepOptions> steps = route.getSteps();
        // One step per floor: the points up to 118 on floor 110, then 121 to 123 on floor 120.
        assertEquals(2, steps.size());
        assertEquals(110, steps.get(0).getFloorId());
        assertEquals(List.of(121L, 122L, 123L), ids(steps.get(1).getPoints()));
        assertEquals(120, steps.get(1).getFloorId());

        // Turns by their sides (left at the junction on the way to the cafe), and the floor
        // change at the elevator, on the floor it leads to.
        assertEquals(List.of(STRAIGHT, BEAR_LEFT, STRAIGHT, RIGHT, STRAIGHT, LEFT, STRAIGHT),
                directions(manager.findRoutes(111, 116, false).shortestRoute()));
        // The first five turns match the cafe route, but the route turns right toward the
        // elevator; index 7 is the floor change and index 10 the last maneuver.
        assertEquals(List.of(STRAIGHT, BEAR_LEFT, STRAIGHT, RIGHT, STRAIGHT, RIGHT, STRAIGHT,
                FLOOR_CHANGE, STRAIGHT, BEAR_LEFT, STRAIGHT), directions(route));
        // The floor-change maneuver spans 118 to 121 and carries the floor it leads to, 120.
        RouteManeuverOptions floorChange = route.getManeuvers().get(7);
        assertEquals(List.of(118L, 121L), ids(floorChange.getPoints()));
        assertEquals(120, floorChange.getFloorId());
        // A maneuver's index equals its position in the list.
        assertEquals(10, route.getManeuvers().get(10).getIndex());

        // Without the elevator there is no way up.
        assertNull(manager.findRoutes(111, 123, false, exclude(118)).shortestRoute());
    }

    @Test
    public void aLocationBesideAnExcludedPointIsJoinedToTheNearestPointLeft() {
        // With 111 excluded, the entrance location -1 is joined to 112 instead.
        assertEquals(List.of(-1L, 112L, 113L, 115L, 116L),
                ids(manager.findRoutes(NEAR_ENTRANCE, 116, 110, false, exclude(111)).shortestRoute().getPoints()));
        // With 116 excluded, the route reaches the cafe location through 117.
        assertEquals(List.of(111L, 112L, 113L, 115L, 117L, -2L),
                ids(manager.findRoutes(111, NEAR_CAFE, 110, false, exclude(116)).shortestRoute().getPoints()));
        // Both exclusions at once: each location is joined to its nearest remaining point.
        assertEquals(List.of(-1L, 112L, 113L, 115L, 117L, -2L),
                ids(manager.findRoutes(NEAR_ENTRANCE, NEAR_CAFE, 110, false, exclude(111, 116)).shortestRoute().getPoints()));
    }

    @Test
    public void aBundleWhoseSegmentsListTheElevatorLoadsAgainAndRoutesUpstairs() throws Exception {
        // The bundle of setUp, with the elevator among its segments, loaded again from disk (304).
        Path segments = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bundles/100/segments.json").toPath();
        // Each occurrence of "]}" in the JSON gets the segment from 118 to 121 written in front of
        // it, which appends the elevator to the end of the segments array.
        Files.writeString(segments, Files.readString(segments)
                .replace("]}", ", {\"id\": 11, \"startPointId\": 118, \"endPointId\": 121}]}"));
        // Used as the callback for addBuilding; await blocks until that callback has run and then
        // returns it with its result.
        Await<Building> added = new Await<>();
        manager.addBuilding(100, added);
        assertNotNull(added.await().result);
        // After the reload, the route upstairs matches the one found in
        // theRouteUpstairsTakesTheElevatorWithAStepPerFloor.
        assertEquals(List.of(111L, 112L, 113L, 115L, 118L, 121L, 122L, 123L),
                ids(manager.findRoutes(111, 123, false).shortestRoute().getPoints()));
    }

    @Test
    public void unknownPointsAndFloorsGiveNoRoute() {
        // Unknown point or floor ids make findRoutes return null itself; between known points with
        // no way between them, the Router exists and shortestRoute returns null instead.
        assertNull(manager.findRoutes(999, 116, false));
        assertNull(manager.findRoutes(111, 999, true));
        assertNull(manager.findRoutes(NEAR_ENTRANCE, 116, 999, false));
        assertNull(manager.findRoutes(111, NEAR_CAFE, 999, false));
    }

    private static LongSparseArray<NetworkPoint> exclude(long... ids) {
        // Each entry is a bare NetworkPoint carrying only its id, stored under that same id.
        LongSparseArray<NetworkPoint> points = new LongSparseArray<>();
        for (long id : ids) {
            NetworkPoint point = new NetworkPoint();
            point.id = id;
            points.put(id, point);
        }
        return points;
    }

    private static List<Long> ids(List<PointOptions> points) {
        List<Long> ids = new ArrayList<>();
        for (PointOptions point : points) {
            // Location endpoints show up here as -1 and -2.
            ids.add(point.getId());
        }
        return ids;
    }

    private static List<RouteManeuverOptions.Direction> directions(RouteOptions route) {
        List<RouteManeuverOptions.Direction> directions = new ArrayList<>();
        for (RouteManeuverOptions maneuver : route.getManeuvers()) {
            directions.add(maneuver.getDirection());
        }
        return directions;
    }
}
