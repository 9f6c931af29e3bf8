package com.dorvofen.mapping.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.mapping.DorvofenMap;
import com.dorvofen.mapping.model.Building;
import com.google.android.gms.maps.GoogleMap;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.SampleServer;
import stubserver.StubServer;

/**
 * A {@link Callback} that a test waits on: the main looper is idled while OkHttp's threads work,
 * and the clock is moved on for the delayed messages of other loopers (Picasso's).
 */
class Await<T> implements Callback<T> {

    /**
     * These fields are written on the callback's thread and read on the test thread, hence
     * volatile.
     */
    volatile T result;
    volatile Throwable error;
    volatile boolean onMainThread;
    private volatile boolean done;

    @Override
    public void onSuccess(T result) {
        this.result = result;
        finish();
    }

    @Override
    public void onFailure(Throwable error) {
        this.error = error;
        finish();
    }

    private void finish() {
        // The tests assert that callbacks arrive on the main thread.
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
        // This is written last. Once a waiter sees it true, result, error and onMainThread are
        // already visible to it.
        done = true;
    }

    Await<T> await() throws InterruptedException {
        waitUntil(() -> done);
        return this;
    }

    /**
     * Unlike StubServerSession.await, this fails with an AssertionError after 20 s. Each round
     * moves the main looper's clock on by 10 ms, so delayed messages run too.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * What a caller does before the jobs that need a building: the core set up for the stub
     * server, a manager on a map of the given GoogleMap, and the sample building 100 added.
     */
    static Building addSampleBuilding(DorvofenMapManager manager, GoogleMap googleMap) throws Exception {
        SampleServer.start();
        PwCoreModule.getInstance().init(RuntimeEnvironment.getApplication(),
                StubServer.DEFAULT_APPLICATION_ID, StubServer.DEFAULT_SIGNATURE_KEY);
        manager.setDorvofenMap(new DorvofenMap(googleMap, RuntimeEnvironment.getApplication()));
        Await<Building> added = new Await<>();
        manager.addBuilding(100, added);
        // Null if the add failed, and error then holds the cause.
        return added.await().result;
    }
}
