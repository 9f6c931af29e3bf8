/*
 * Checks that a route layer on a PwMapView over the sample building draws the route and moves its
 * highlight from segment to segment, switching the view's floor as it goes. Each test loads a
 * SampleMap, fetches a route from the mapping module through route(), and adds a PwRouteLayer to
 * the view. It then calls nextRouteSegment and previousRouteSegment, reading pixel colours from
 * SampleMap.draw() and the view's current floor id after each step.
 */
package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;

import com.dorvofen.mapping.model.PwRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PwRouteLayerTest {

    /**
     * The ARGB values expected at a route pixel: ROUTE where the route is drawn but not selected,
     * HIGHLIGHT on the current segment. Full alpha is included because Bitmap.getPixel returns
     * ARGB.
     */
    private static final int ROUTE = 0xff448bea, HIGHLIGHT = 0xffd71e27;

    @Test
    public void routeIsDrawnOnTheCurrentFloorAndSegmentsMoveTheHighlightAcrossFloors() throws Exception {
        SampleMap map = new SampleMap().load();
        // entrance (111, floor 110) to the restroom (123, floor 120) by the elevator (118 -> 121)
        PwRouteLayer layer = new PwRouteLayer(route(map, 111, 123));
        map.view.addLayer(layer);
        // Before any segment is chosen, the route on the first floor shows in the plain route
        // colour at floor point (40, 50).
        assertEquals(ROUTE, map.pixel(map.draw(), 40, 50));

        layer.nextRouteSegment(); // up to the elevator
        // The first segment lies on floor 110, so the same pixel turns to the highlight colour and
        // the floor does not change.
        assertEquals(HIGHLIGHT, map.pixel(map.draw(), 40, 50));
        assertEquals(110, map.view.getCurrentFloorId());
        layer.nextRouteSegment(); // out of the elevator upstairs
        // Stepping onto the elevator segment switches the view to floor 120 by itself; the last
        // segment there is not selected yet, so (60, 50) still has the route colour.
        assertEquals(120, map.view.getCurrentFloorId());
        assertEquals(ROUTE, map.pixel(map.draw(), 60, 50));
        layer.nextRouteSegment(); // to the end
        assertEquals(HIGHLIGHT, map.pixel(map.draw(), 60, 50));

        layer.previousRouteSegment();
        // Two steps back from the last segment return to the first one, and the layer moves the
        // view back down to floor 110.
        layer.previousRouteSegment(); // back to the elevator downstairs
        assertEquals(110, map.view.getCurrentFloorId());
        assertEquals(HIGHLIGHT, map.pixel(map.draw(), 40, 50));
    }

    @Test
    public void previousSegmentFromAnElevatorThatOpensAtTheExitGoesBackUpstairs() throws Exception {
        SampleMap map = new SampleMap().load();
        PwRoute route = route(map, 123, 111); // restroom upstairs down the elevator to the entrance
        // Dropping every non-transit point of level 1 makes the route end on a transit point, so
        // the last segment is the elevator ride itself.
        route.getPoints().removeIf(point -> point.getLevel() == 1 && !point.isTransitPoint()); // the lift opens at the exit
        PwRouteLayer layer = new PwRouteLayer(route);
        map.view.addLayer(layer);
        layer.nextRouteSegment(); // to the elevator upstairs
        layer.nextRouteSegment(); // down the elevator and out of the exit
        assertEquals(110, map.view.getCurrentFloorId());
        layer.previousRouteSegment();
        // Stepping back from that final ride must show floor 120, where the ride starts, not floor
        // 110, where it ends.
        assertEquals(120, map.view.getCurrentFloorId());
    }

    /**
     * Starts the background route request and blocks until it answers. It returns the first route
     * of the list, and an onFail throws AssertionError from inside the callback.
     */
    private static PwRoute route(SampleMap map, long from, long to) {
        final List<PwRoute> routes = new ArrayList<>();
        PwMappingModule.getInstance().getRouteInBackground(map.context, from, to, new PwRouteCallback() {
            @Override
            public void onSuccess(ArrayList<PwRoute> routeSegments) {
                routes.addAll(routeSegments);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        // The callback is delivered through the main looper, so the list only fills while await
        // idles that looper.
        SampleMap.await(() -> !routes.isEmpty());
        return routes.get(0);
    }
}
