package com.welrovik.ultralabtools.utils;

import android.util.Log;

/**
 * Measures how long the activity's setup takes: start() before it, stop() after it logs the time.
 */
public final class TestApp {
    private static long startTime;

    private TestApp() {
    }

    public static void start() {
        startTime = System.nanoTime();
    }

    public static void stop() {
        Log.d("logd", "Setup took " + (System.nanoTime() - startTime) / 1000000 + " ms");
    }
}
