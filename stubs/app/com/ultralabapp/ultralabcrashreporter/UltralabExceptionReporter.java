/*
 * Stand-in for the company's crash reporter, which cannot be had here: it logs the crash and hands
 * it on to the handler that was there before.
 */
package com.ultralabapp.ultralabcrashreporter;

import android.content.Context;
import android.util.Log;

public final class UltralabExceptionReporter implements Thread.UncaughtExceptionHandler {
    private static final UltralabExceptionReporter INSTANCE = new UltralabExceptionReporter();
    private Thread.UncaughtExceptionHandler previous;

    private UltralabExceptionReporter() {
    }

    public static synchronized UltralabExceptionReporter getInstance(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != INSTANCE) {
            INSTANCE.previous = current;
        }
        return INSTANCE;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("CrashReporter", "Crash in " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
