/*
 * Runs the example activity under Robolectric. setup() takes it through create, start and resume,
 * and then the test waits about five seconds. During that time both simulated and real time pass,
 * so background loads can finish and post their callbacks to the main looper. The test then
 * destroys the activity and prints the messages logged under ExampleActivity.TAG.
 */
package com.dorvofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Runs {@link ExampleActivity} under Robolectric for a few seconds against the stub server and
 * prints what it logged (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // 50 rounds of 100 ms give roughly 5 seconds for the building loads.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // idleFor only moves the simulated clock, so this real sleep lets background threads
            // make progress.
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.msg);
        }
    }
}
