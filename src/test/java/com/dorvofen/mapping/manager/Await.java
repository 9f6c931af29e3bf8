package com.dorvofen.mapping.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A {@link Callback} that a test waits on: the main looper is idled while OkHttp's threads work,
 * and the clock is moved on for the delayed messages of other loopers (Picasso's).
 */
class Await<T> implements Callback<T> {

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
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
        done = true;
    }

    Await<T> await() throws InterruptedException {
        waitUntil(() -> done);
        return this;
    }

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
}
