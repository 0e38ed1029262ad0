/*
 * Runs the Start test through JUnit from a plain main method, prints each failure's trace, and
 * exits with 0 on success and 1 otherwise. Start builds MainActivity through create, start, resume
 * and visible under Robolectric, gives the main looper about two seconds to settle, and then walks
 * the decor view tree. It prints each shown view that has an app resource id, along with its class
 * and, for text views, its text.
 */
package com.welrovik.gifstory;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovik.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the host here, and prints the screen that shows: each visible
 * view's id and text. Run with the README's start command.
 */
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code mirrors the test result, so a script can tell a failed start from a good
        // one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            AndroidHost.prepare();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
            // Twenty rounds of a 100 ms sleep followed by a main-looper idle, about two seconds,
            // so results posted to the main thread from other threads get handled before printing.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Service bound: " + activity.isServiceConnected());
            print(activity.getWindow().getDecorView(), activity);
        }

        private void print(View view, MainActivity activity) {
            // A view that is not shown is skipped along with its whole subtree.
            if (!view.isShown()) {
                return;
            }
            // Only ids above 0x7f000000, the app's own resource range, are printed, since
            // getResourceEntryName needs a real resource id.
            if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
                String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
                System.out.println(activity.getResources().getResourceEntryName(view.getId())
                        + " (" + view.getClass().getSimpleName() + ")" + text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), activity);
                }
            }
        }
    }
}
