/*
 * Polls a condition from the test thread every 10 ms for up to 10 seconds, and fails the test with
 * an AssertionError once that deadline has passed.
 */
package com.brilalix.elperiodico;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for work done off the main thread. Robolectric's main looper is paused, so it is idled
 * while waiting: that runs what the SDK hands back to the main thread.
 */
public final class Await {

    private Await() {
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a false result, so a condition that turns true on
            // the last poll still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
