package com.welrovik.gifstory;

import android.app.Fragment;
import android.os.Looper;

import com.welrovik.gifstory.service.ServiceHelper;
import com.welrovik.stubs.AndroidHost;
import com.welrovik.stubs.ContentServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does and waits for its background work.
 */
public abstract class AppTestBase {
    protected ContentServer server;
    protected ServiceHelper service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void prepareHost() throws Exception {
        server = AndroidHost.server();
        service = AndroidHost.prepare();
    }

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    protected Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
