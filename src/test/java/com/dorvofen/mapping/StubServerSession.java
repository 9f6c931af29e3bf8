package com.dorvofen.mapping;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorvofen.core.PwCoreModule;

import java.util.function.BooleanSupplier;

import stubserver.SampleServer;
import stubserver.StubServer;

/**
 * Test set-up against the stub server: starts it and the core as an app does, and waits for
 * background results, which land on the main looper.
 */
final class StubServerSession {

    private StubServerSession() {
    }

    /**
     * The server is started before the core is given the stub server's default application id and
     * signature key.
     */
    static void start(Context context) throws Exception {
        SampleServer.start();
        PwCoreModule.getInstance().init(context, StubServer.DEFAULT_APPLICATION_ID, StubServer.DEFAULT_SIGNATURE_KEY);
    }

    /**
     * Idles the main looper until the condition holds (at most 10 s) or, with no condition, for the
     * given time.
     */
    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        // With a null condition it idles for the full time. When time runs out it returns without
        // failing, so the caller's own assertions report a timeout.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (done == null || !done.getAsBoolean())) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the background threads post their results before the next idle.
            Thread.sleep(5);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 10000);
    }
}
