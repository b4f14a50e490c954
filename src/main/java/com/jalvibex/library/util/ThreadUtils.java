package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private ThreadUtils() {}

    public static void postToUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs at once when called on the main thread, otherwise posts.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            postToUiThread(runnable);
        }
    }

    /**
     * Runs on the calling thread until it does not throw, at most attempts times, waiting delayMs
     * between attempts.
     */
    public static void tryToRun(ThrowingRunnable runnable, int delayMs, int attempts, String logTag) {
        for (int i = 0; i < attempts; i++) {
            try {
                runnable.run();
                return;
            } catch (Exception e) {
                LogWrapper.logException(logTag, "Attempt " + (i + 1) + " failed", e);
            }
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
