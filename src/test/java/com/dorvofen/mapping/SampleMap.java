package com.dorvofen.mapping;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;

import com.dorvofen.mapping.model.PwBuilding;
import com.dorvofen.mapping.model.PwFloor;
import com.dorvofen.mapping.model.PwFloorResource;
import com.dorvofen.mapping.model.PwPoint;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The sample building (100: floors 110 and 120) on a PwMapView in an Activity, as a library user
 * sets it up: stub server and core, Picasso, building and POIs from PwMappingModule.
 */
public final class SampleMap {

    public final Context context = RuntimeEnvironment.getApplication();
    public final Activity activity;
    public final PwMapView view;
    public final PwBuilding building;
    public final List<PwPoint> points;

    public SampleMap() throws Exception {
        // Starts the stub server and initialises the core before anything is loaded from
        // PwMappingModule.
        StubServerSession.start(context);
        // Picasso's singleton can be set only once per process; later calls throw, and the first
        // instance stays.
        try {
            // Picasso's own downloader needs OkHttp 2; OkHttp 1 is on the class path for PwMapView.
            Picasso.setSingletonInstance(new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(context)).build());
        } catch (IllegalStateException alreadySetByAnEarlierTest) {
        }
        // Array holders let the lambdas hand their results back.
        final PwBuilding[] building = new PwBuilding[1];
        PwMappingModule.getInstance().getBuildingDataByIdInBackground(context, 100, b -> building[0] = b);
        points = new ArrayList<>();
        PwMappingModule.getInstance().getPOIDataInBackground(context, 100, points::addAll);
        // Both loads run in the background; this waits for both of them.
        await(() -> building[0] != null && !points.isEmpty());
        this.building = building[0];

        // draw() needs the view to have a size, so the view is placed in a set-up activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PwMapView(activity);
        activity.setContentView(view);
        // null means there is no saved state to restore.
        view.onCreate(activity, null);
    }

    /** Sets the building and waits until a floor is shown and the SVGs of both floors are loaded. */
    public SampleMap load() {
        // Three SVGs: floor 110 has two resources and floor 120 has one.
        return load(3);
    }

    /** Sets the building and waits until a floor is shown and this many SVGs are loaded. */
    public SampleMap load(int svgs) {
        final boolean[] loaded = new boolean[1];
        // The listener is set before the data, so completion cannot be missed.
        view.setOnMapLoadCompleteListener(() -> loaded[0] = true);
        view.setMapData(building);
        await(() -> loaded[0] && pictures() == svgs);
        draw();
        return this;
    }

    public int pictures() {
        int count = 0;
        for (PwFloor floor : building.getFloors()) {
            for (PwFloorResource resource : floor.getResources()) {
                count += resource.getPicture() != null ? 1 : 0;
            }
        }
        return count;
    }

    public PwPoint point(long id) {
        for (PwPoint point : points) {
            if (point.getId() == id) return point;
        }
        throw new AssertionError("no point " + id);
    }

    /** Lets background loads and the main looper run (the clock moves 50 ms a round) until done. */
    public static void await(BooleanSupplier done) {
        // At most 1500 rounds: about 15 s of real time and 75 s of looper time. The final assert
        // fails if the condition never became true.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Draws until done: Picasso holds a layer's icon request weakly, so each draw asks again. */
    public void drawUntil(BooleanSupplier done) {
        // draw() never returns null; it is called in the condition so that every round draws.
        await(() -> draw() != null && done.getAsBoolean());
    }

    public Bitmap draw() {
        // Runs posted tasks first, so the drawing reflects the latest state.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Where a point of the floor (200 x 100, as its SVG) is in the view. */
    public float[] inView(float x, float y) {
        float[] point = {x, y};
        // The image matrix maps floor coordinates to view pixels at the current zoom and pan.
        view.getImageMatrix().mapPoints(point);
        return point;
    }

    public int pixel(Bitmap bitmap, float x, float y) {
        float[] point = inView(x, y);
        // Rounds to the nearest pixel.
        return bitmap.getPixel(Math.round(point[0]), Math.round(point[1]));
    }

    public void tap(float x, float y) {
        float[] point = inView(x, y);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A tap is a DOWN followed by an UP at the same point.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
        }
    }
}
