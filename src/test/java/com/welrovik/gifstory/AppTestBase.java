/*
 * Base for Robolectric tests that drive MainActivity through its lifecycle and then poll the main
 * looper until background work finishes. Each test gets the content server stub and a prepared
 * ServiceHelper from AndroidHost, then calls startApp; later helpers run queued main-thread work
 * with idle, so results posted back from background threads arrive before assertions. Static
 * helpers build small GIFs and read them back for colour checks.
 */
package com.welrovik.gifstory;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.welrovik.gifstory.app.GifstoryApp;
import com.welrovik.gifstory.gif.AnimatedGifEncoder;
import com.welrovik.gifstory.view.GifDrawableWrapper;

import com.welrovik.gifstory.service.ServiceHelper;
import com.welrovik.stubs.AndroidHost;
import com.welrovik.stubs.ContentServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Runs before each test, so the host is ready before any startApp call in it.
        server = AndroidHost.server();
        service = AndroidHost.prepare();
    }

    protected MainActivity startApp() {
        // create, start, resume and visible run in that order, as a launch would; idle then runs
        // what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        // Robolectric keeps the main looper paused; idle runs every task queued on it so far,
        // including onPostExecute of finished AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        // Each pass idles before testing again, so a result posted by a background thread can
        // land; the 20 ms sleep gives those threads time.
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

    /**
     * A GIF of 32x24 frames, one solid colour each.
     */
    protected static byte[] gif(int... colors) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        // 67 ms per frame, about 15 frames a second.
        encoder.setDelay(67);
        encoder.start(out);
        for (int color : colors) {
            // Pixels are row-major with a stride of 32, one int per pixel.
            int[] pixels = new int[32 * 24];
            Arrays.fill(pixels, color);
            Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            frame.setPixels(pixels, 0, 32, 0, 0, 32, 24);
            encoder.addFrame(frame);
        }
        encoder.finish();
        return out.toByteArray();
    }

    protected static File saveGif(String name, long modified, int... colors) throws IOException {
        File file = new File(GifstoryApp.getPhotoCacheDirectory(), name);
        Files.write(file.toPath(), gif(colors));
        file.setLastModified(modified);
        return file;
    }

    /**
     * The centre pixel's colour of each frame.
     */
    protected static List<Integer> frameColors(byte[] gif) throws IOException {
        GifDrawableWrapper drawable = new GifDrawableWrapper(gif);
        List<Integer> colors = new ArrayList<>();
        for (int i = 0; i < drawable.getNumberOfFrames(); i++) {
            Bitmap frame = drawable.seekToFrameAndGet(i);
            // For the 32x24 frames made by gif() this is pixel (16, 12).
            colors.add(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        }
        return colors;
    }

    /**
     * Clicks a button of the dialog on screen.
     */
    protected void answerDialog(int button) {
        // Takes the latest dialog shown; button is a DialogInterface constant such as
        // BUTTON_POSITIVE.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected Fragment shown() {
        // The fragment now in R.id.container, which is how tests tell which screen is showing.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
