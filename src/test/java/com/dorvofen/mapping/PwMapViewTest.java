/*
 * Robolectric tests, drawn with native graphics, of PwMapView showing the two-floor sample
 * building from SampleMap. The map helper loads the sample and routes floor and zoom changes, POI
 * clicks and raw map touches into three lists. It then sets the POIs and draws until the cafe's
 * icon is in, so each test starts on floor index 0 at zoom level 1 with icons ready. Tests change
 * floor, zoom or centre and read single pixels of a drawn bitmap or compare the recorded lists.
 * Others check state saving, memory release and file stream closing.
 */
package com.dorvofen.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;

import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwFloor;
import com.dorvofen.mapping.model.PwPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PwMapViewTest {

    // colours of the sample's floor SVGs and POI icons
    static final int FLOOR1 = 0xfff4f1ea, FLOOR2 = 0xffeef2f4, STEPS = 0xffd9534f, CAFE = 0xffc8781e,
            RESTROOM = 0xff286ec8;

    /**
     * Entries read "floor from>to" or "zoom from>to", in the order the view reports them.
     */
    private final List<String> events = new ArrayList<>();
    private final List<PwPoint> clicked = new ArrayList<>();
    private final List<Integer> mapTouches = new ArrayList<>();

    private SampleMap map() throws Exception {
        SampleMap map = new SampleMap().load();
        map.view.setOnMapViewStateChangedListener(new PwOnMapViewStateChangedListener() {
            @Override
            public void onFloorChange(int from, int to) {
                events.add("floor " + from + ">" + to);
            }

            @Override
            public void onZoomLevelChange(int from, int to) {
                events.add("zoom " + from + ">" + to);
            }
        });
        // Records each POI the view reports as clicked.
        map.view.setOnPOIClickListener((poi, inMap, onScreen) -> clicked.add(poi));
        // add returns true, so && false makes the listener record the action and still return
        // false, leaving the touch unhandled.
        map.view.setOnMapTouchListener((v, event) -> mapTouches.add(event.getAction()) && false);
        map.view.setPOIList(map.points);
        // Icons load asynchronously; drawing until the cafe (POI 116) has its bitmap keeps later
        // pixel checks from racing the load.
        map.drawUntil(() -> map.point(116).getBitmap() != null);
        return map;
    }

    @Test
    public void sampleFloorsShowWithTheirPoisAndFloorAndZoomChangesAreTold() throws Exception {
        SampleMap map = map();
        Bitmap shown = map.draw();
        // Map point (50, 80) is bare floor and (180, 30) is the cafe icon on floor index 0.
        assertEquals(FLOOR1, map.pixel(shown, 50, 80));
        assertEquals(CAFE, map.pixel(shown, 180, 30));
        assertNotEquals(RESTROOM, map.pixel(shown, 180, 70)); // shown from zoom level 2
        map.tap(180, 30);
        // Tapping the icon reports POI 116 once.
        assertEquals(Arrays.asList(map.point(116)), clicked);

        // goUpOneFloor returns the new floor index.
        assertEquals(1, map.view.goUpOneFloor());
        map.tap(180, 30); // before the upstairs floor is drawn: the cafe is downstairs
        assertEquals(Arrays.asList(map.point(116)), clicked);
        // Once this icon is in, the restroom shows at map (20, 50) on the upper floor.
        map.drawUntil(() -> map.point(123).getBitmap() != null); // the upstairs restroom's icon
        shown = map.draw();
        assertEquals(FLOOR2, map.pixel(shown, 50, 80));
        assertEquals(RESTROOM, map.pixel(shown, 20, 50));
        // 110 is the downstairs floor's id, so this goes back to index 0.
        map.view.setCurrentFloorById(110);
        assertEquals(FLOOR1, map.pixel(map.draw(), 50, 80));

        // Zoom level 2 is where the restroom at (180, 70) starts to show.
        map.view.centerToPOI(map.point(117), 2);
        map.draw(); // asks Picasso for the restroom's icon
        // The second draw shows the icon requested by the first.
        shown = map.draw();
        assertEquals(RESTROOM, map.pixel(shown, 180, 70));
        float[] cafe = map.inView(180, 30);
        // More than 200 of the 540 pixels below the cafe icon must be near white; that is taken as
        // its label.
        assertTrue(nearWhite(shown, cafe[0], cafe[1] + 10) > 200); // its label, under the icon
        // Every floor change is followed by a zoom event even when the level stays at 1; only the
        // centring changes it, to 2.
        assertEquals(Arrays.asList("floor 0>1", "zoom 1>1", "floor 1>0", "zoom 1>1", "zoom 1>2"), events);
    }

    @Test
    public void floorIndexIsClampedAndStepsStopAtTheEnds() throws Exception {
        SampleMap map = map();
        // Already on the lowest floor: the step returns -1.
        assertEquals(-1, map.view.goDownOneFloor());
        // Index 7 of two floors clamps to the last, 1.
        assertEquals(1, map.view.setCurrentFloorByIndex(7));
        assertEquals(-1, map.view.goUpOneFloor());
        // Negative indexes clamp to 0.
        assertEquals(0, map.view.setCurrentFloorByIndex(-2));
        // An unknown floor id changes nothing and reports no event.
        map.view.setCurrentFloorById(999);
        assertEquals(0, map.view.getCurrentFloorIndex());
        // Only the two real floor changes appear; the refused steps and the unknown id add
        // nothing.
        assertEquals(Arrays.asList("floor 0>1", "zoom 1>1", "floor 1>0", "zoom 1>1"), events);
    }

    @Test
    public void zoomLevelPicksTheFloorResource() throws Exception {
        SampleMap map = map();
        PwPoint steps = map.point(113);
        map.view.centerToPOI(steps, 3);
        assertEquals(1, resourceIndex(map)); // the last resource whose zoom level (2) is reached
        assertEquals(0xffffffff, map.pixel(map.draw(), 100, 12)); // floor1-detail.svg's white stripe
        // At zoom 1 the first resource is used again, where (100, 12) shows the steps' colour.
        map.view.centerToPOI(steps, 1);
        assertEquals(0, resourceIndex(map));
        assertEquals(STEPS, map.pixel(map.draw(), 100, 12));
        map.view.goUpOneFloor();
        map.view.centerToPOI(steps, 3);
        assertEquals(0, resourceIndex(map)); // floor 120 has one resource only
    }

    @Test
    public void centeringMovesThePointToTheViewCentre() throws Exception {
        SampleMap map = map();
        // View centre in view pixels; inView results are compared against it with a one-pixel
        // tolerance.
        float[] middle = {map.view.getWidth() / 2f, map.view.getHeight() / 2f};
        map.view.centerToPOI(map.point(112), 2);
        map.draw();
        // Centring on POI 112 puts its map point (60, 50) at the view centre.
        assertArrayEquals(middle, map.inView(60, 50));
        float[] origin = map.inView(0, 0), hall = map.inView(60, 50);
        // The point is given as an offset from the map origin in view pixels at the current zoom
        // 2: the x of map (100, 50) and the y of (60, 50), each minus the origin's.
        map.view.centerToPointInMap(new PointF(map.inView(100, 50)[0] - origin[0], hall[1] - origin[1]), 3);
        map.draw();
        // At zoom 3, map point (100, 50) is now centred.
        assertArrayEquals(middle, map.inView(100, 50));
        map.view.centerToPOI(map.point(112));
        map.draw();
        // center() is expected to put map point (100, 50), the middle of the 200 x 100 picture,
        // back at the view centre.
        map.view.center();
        assertArrayEquals(middle, map.inView(100, 50));
    }

    @Test
    public void withoutALoadListenerPoisShowAndCenteringTakesItsZoomLevel() throws Exception {
        SampleMap map = new SampleMap();
        map.view.setMapData(map.building);
        map.view.center(); // nothing to center before the first picture
        map.view.setPOIList(map.points);
        map.drawUntil(() -> map.point(116).getBitmap() != null);
        assertEquals(CAFE, map.pixel(map.draw(), 180, 30));
        // center with a level also sets the zoom level, here 3.
        map.view.center(3);
        assertEquals(3, map.view.getCurrentZoomLevel());
    }

    @Test
    public void anotherBuildingSetWhileAPictureLoadsShowsItsOwnFloor() throws Exception {
        SampleMap map = new SampleMap();
        Parcel parcel = Parcel.obtain();
        map.building.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A second building read back from a parcel of the sample; removing its first floor leaves
        // only the upstairs one.
        PwBuilding upstairsOnly = PwBuilding.CREATOR.createFromParcel(parcel);
        upstairsOnly.getFloors().remove(0);
        // One-element array, so the listener lambda can store the picture it sees.
        Picture[] shown = new Picture[1];
        map.view.setOnMapLoadCompleteListener(() -> shown[0] = ((PictureDrawable) map.view.getDrawable()).getPicture());
        map.view.setMapData(map.building);
        // Set right after the first building, while that building's picture may still be loading.
        map.view.setMapData(upstairsOnly);
        SampleMap.await(() -> shown[0] != null);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(shown[0]);
        // The delivered picture shows the upstairs floor colour, not the first building's
        // downstairs floor.
        assertEquals(FLOOR2, bitmap.getPixel(50, 80));
    }

    @Test
    public void storedSvgsAreClosedAfterReading() throws Exception {
        SampleMap map = new SampleMap().load();
        List<String> open = new ArrayList<>();
        // Tracks each name passed to openFileInput and drops it when its stream is closed, so
        // whatever remains is still open.
        Context context = new ContextWrapper(map.activity) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                open.add(name);
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public void close() throws IOException {
                        open.remove(name);
                        super.close();
                    }
                };
            }
        };
        new PwMapView(context).setMapData(map.building);
        // Waits until three pictures are reported: the downstairs floor's two resources and the
        // upstairs floor's one.
        SampleMap.await(() -> map.pictures() == 3);
        // Every stored SVG opened to build them must have been closed.
        assertEquals(new ArrayList<String>(), open);
    }

    @Test
    public void tapOutsideAnyShownPoiReachesTheMapTouchListenerOnly() throws Exception {
        SampleMap map = map();
        map.tap(50, 80);
        map.tap(180, 70); // the restroom is not shown at zoom level 1
        assertTrue(clicked.isEmpty());
        // Each tap gives ACTION_DOWN (0) then ACTION_UP (1), and no POI click.
        assertEquals(Arrays.asList(0, 1, 0, 1), mapTouches);

        // a listener that handles the touch keeps the rest of the tap coming through the window
        map.view.setOnMapTouchListener((v, event) -> mapTouches.add(event.getAction()));
        mapTouches.clear();
        int[] at = new int[2];
        // Window coordinates are the view's window location plus the in-view point.
        map.view.getLocationInWindow(at);
        float[] point = map.inView(50, 80);
        // Sent through the decor view, as a real touch is, rather than to the map view directly.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.activity.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, action, point[0] + at[0], point[1] + at[1], 0));
        }
        // Both actions reach the listener, so handling the down does not cut off the up.
        assertEquals(Arrays.asList(0, 1), mapTouches);
    }

    @Test
    public void floorSurvivesRecreationAndMemoryIsGivenBack() throws Exception {
        SampleMap map = map();
        map.view.goUpOneFloor();
        Bundle state = new Bundle();
        // Among other values, this saves the current floor and the resource index.
        map.view.onSaveInstanceState(state);
        state.putParcelable("building", map.view.getMapData()); // the app keeps its building too
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0); // as the system keeps the state
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader is needed to read PwBuilding back from the unparcelled bundle.
        state.setClassLoader(PwBuilding.class.getClassLoader());
        PwBuilding kept = state.getParcelable("building");
        assertEquals(map.building, kept);
        // Equal buildings must also hash equally.
        assertEquals(map.building.hashCode(), kept.hashCode());

        SampleMap again = new SampleMap();
        // A second view restored from the kept state.
        again.view.onCreate(again.activity, state);
        again.load(2); // the upstairs floor, the one below it
        assertEquals(FLOOR2, again.pixel(again.draw(), 50, 80));

        // Releases what belongs to floors not shown: the downstairs picture and its POI icons go,
        // while the shown upstairs picture stays.
        map.view.onLowMemory();
        List<PwFloor> floors = map.view.getMapData().getFloors();
        assertNull(floors.get(0).getResources().get(0).getPicture());
        assertTrue(floors.get(1).getResources().get(0).getPicture() != null);
        assertNull(map.point(116).getBitmap()); // POI of the floor not shown
        map.view.goDownOneFloor();
        // Going back down reloads the downstairs picture, and two pictures are reported again
        // before its POIs are drawn.
        SampleMap.await(() -> map.pictures() == 2);
        map.drawUntil(() -> map.point(116).getBitmap() != null);
        assertEquals(CAFE, map.pixel(map.draw(), 180, 30));
        map.view.goUpOneFloor();
        map.drawUntil(() -> map.point(123).getBitmap() != null);
        map.view.goDownOneFloor();
        // Only POIs of level 2 remain in the list, and none of them is on the downstairs floor now
        // shown.
        map.view.setPOIList(PwMappingUtils.getPOIsForCurrentFloorLevel(2, map.points)); // upstairs
        map.view.onLowMemory(); // none of the list on the floor shown
        // The upstairs restroom's icon is released, since it is not on the shown floor.
        assertNull(map.point(123).getBitmap());
        map.view.setPOIList(map.points);

        // Destroying the view clears the map data and the cafe's icon.
        map.view.onDestroy(map.activity);
        assertNull(map.view.getMapData());
        assertNull(map.point(116).getBitmap());
    }

    /**
     * Reads the resource index chosen for the current zoom level from the saved instance state.
     */
    private static int resourceIndex(SampleMap map) {
        Bundle state = new Bundle();
        map.view.onSaveInstanceState(state);
        return state.getInt("current_floor_resource_index");
    }

    private static void assertArrayEquals(float[] expected, float[] actual) {
        // Floats are compared within one pixel, which absorbs rounding in the view's transform.
        org.junit.Assert.assertArrayEquals(expected, actual, 1f);
    }

    /** Near-white pixels in the 30 x 18 pixels below x, y. */
    private static int nearWhite(Bitmap bitmap, float x, float y) {
        int count = 0;
        // Covers x - 15 to x + 14 and y to y + 17, 540 pixels in all.
        for (int i = -15; i < 15; i++) {
            for (int j = 0; j < 18; j++) {
                int pixel = bitmap.getPixel(Math.round(x) + i, Math.round(y) + j);
                // Counts a pixel only if every colour channel is at least 0xf0: FLOOR1 (0xf4f1ea)
                // fails on blue, since 0xea & 0xf0 = 0xe0, so bare floor is not counted.
                count += (pixel & 0xf0f0f0) == 0xf0f0f0 ? 1 : 0;
            }
        }
        return count;
    }
}
