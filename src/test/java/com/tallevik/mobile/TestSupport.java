package com.tallevik.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Waits for work that ends on the paused main looper (Parse callbacks, AsyncTask results). */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.nanoTime() > deadline) fail("not done in time");
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
