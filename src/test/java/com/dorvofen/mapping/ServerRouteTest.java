/*
 * Checks routes computed by the stub server through PwMappingModule, in two forms: background
 * calls that report to a PwRouteCallback, and blocking calls that return routes or throw
 * PwException. The shared callback appends each outcome to results, so a test makes its requests,
 * waits until results reaches the expected size, and reads the entries by index. Successes are
 * stored as route lists and failures as strings of the form "fail code: message". setUp starts the
 * stub server and initialises the core before each test.
 */
package com.dorvofen.mapping;

import static com.dorvofen.mapping.StubServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.mapping.model.PwPoint;
import com.dorvofen.mapping.model.PwRoute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 10: routes computed by the stub server, and the error codes of the route calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRouteTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PwMappingModule module = PwMappingModule.getInstance();
    /**
     * What the callback got, in order: a route list or "fail code: message".
     */
    private final List<Object> results = new ArrayList<>();
    private final PwRouteCallback callback = new PwRouteCallback() {
        @Override
        public void onSuccess(ArrayList<PwRoute> routeSegments) {
            results.add(routeSegments);
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            results.add("fail " + errorCode + ": " + errorMessage);
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServerSession.start(context);
    }

    /**
     * Asserts that exactly one route came back and flattens it to its point ids in route order, so
     * routes can be compared as plain lists.
     */
    private static List<Long> pointIds(List<PwRoute> routes) {
        assertEquals(1, routes.size());
        List<Long> ids = new ArrayList<>();
        for (PwPoint point : routes.get(0).getPoints()) {
            ids.add(point.getId());
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void routesFromPointsAndFromALocationAreThoseTheServerComputes() throws Exception {
        module.getRouteInBackground(context, 111, 123, callback);
        module.getRouteFromLocationInBackground(context, 25f, 45f, 110, 116, callback);
        // StubServerSession.await idles the main looper, where the callbacks land, until both have
        // run or 10 s pass.
        await(() -> results.size() == 2);

        List<Long> acrossFloors = pointIds((List<PwRoute>) results.get(0));
        assertEquals(111L, (long) acrossFloors.get(0));
        assertEquals(123L, (long) acrossFloors.get(acrossFloors.size() - 1));
        // Checks that the elevator points are adjacent. If 118 sits at index 4, then 121 must be
        // at index 5. If 118 is missing, indexOf gives -1, so the check passes only when 121 is at
        // index 0.
        assertTrue("through the elevator", acrossFloors.indexOf(121L) == acrossFloors.indexOf(118L) + 1);
        List<Long> fromLocation = pointIds((List<PwRoute>) results.get(1));
        assertEquals(111L, (long) fromLocation.get(0));
        assertEquals(116L, (long) fromLocation.get(fromLocation.size() - 1));

        // For the same endpoints, the blocking calls must give the same id lists as the background
        // calls.
        assertEquals(acrossFloors, pointIds(module.getRoute(context, 111, 123)));
        assertEquals(fromLocation, pointIds(module.getRouteFromLocation(context, 25f, 45f, 110, 116)));
    }

    @Test
    public void aServerErrorAnEmptyAnswerAndNoConnectionFailWithTheirCodes() throws Exception {
        module.getRouteInBackground(context, 111, 999, callback);
        module.getRouteFromLocationInBackground(context, 25f, 45f, 110, 113, callback, true);
        await(() -> results.size() == 2);
        // Each failure reaches onFail with its own code and message: 5 for the request to point
        // 999, and 6 for the location request that finds no route.
        assertEquals("fail 5: There was a problem loading Route data.", results.get(0));
        assertEquals("fail 6: No routes available.", results.get(1));

        // With no active network, the blocking route call must throw PwException with code 1.
        // fail() throws AssertionError, which is not a PwException, so a normal return is not
        // swallowed by the catch.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        try {
            module.getRoute(context, 111, 123);
            fail();
        } catch (PwException e) {
            assertEquals(1, e.getErrorCode());
        }
    }
}
