/*
 * Robolectric tests of the capture flow: they feed synthetic NV21 camera frames whose left part is
 * bright and the rest dark, then check brightness at chosen points of the resulting GIF to tell
 * how each frame was turned and cut. Two tests use the camera screen's shutter and remove buttons;
 * the rest run GifGenerator or GifGeneratorNative directly. Fragment fields are read by
 * reflection, and every wait goes through waitFor.
 */
package com.welrovik.gifstory;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welrovik.gifstory.fragment.CameraFragment;
import com.welrovik.gifstory.fragment.EditRepeatFragment;
import com.welrovik.gifstory.fragment.GalleryFragment;
import com.welrovik.gifstory.gif.GifGenerator;
import com.welrovik.gifstory.gif.GifGeneratorNative;
import com.welrovik.gifstory.model.FrameData;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.gifstory.view.GifDrawableWrapper;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;
import com.welrovik.ultralabtools.tasks.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Frames filmed while the shutter is held become a GIF, rotated, cropped and 320 wide.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppTestBase {
    /**
     * Luma bytes for the two parts; assertions read above 200 as bright and below 50 as dark,
     * leaving margin for colour conversion and GIF palettes.
     */
    private static final int BRIGHT = 235, DARK = 16;

    /**
     * An NV21 frame whose left part (x below split) is bright and the rest dark, without colour.
     */
    private static byte[] nv21(int width, int height, int split) {
        // NV21 is a full-size Y plane followed by interleaved V/U bytes for each 2x2 block, half
        // as many again: 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x < split ? BRIGHT : DARK);
            }
        }
        // 128 is the neutral chroma value, so the frame is pure grey.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    private static int luma(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        // A plain average of red, green and blue, enough to tell bright from dark.
        return (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
    }

    private void touch(int id, int action) {
        // The event lands at (10, 10) inside the view; idle lets the work its handlers post run.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
        idle();
    }

    private int captured() {
        // The fragment's private field frames holds the captured frames keyed by index.
        return ((GifModel) fieldOf(shown(), "frames")).getFrames().size();
    }

    private static Object fieldOf(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses, so the field
            // must be declared there.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private CameraFragment openCamera() {
        startApp();
        // Waits for the service connection before pressing fab, then asserts the camera screen
        // opened with a camera.
        waitFor("service", () -> activity.isServiceConnected());
        click(R.id.fab);
        assertTrue(shown() instanceof CameraFragment);
        assertNotNull((Camera) fieldOf(shown(), "camera"));
        return (CameraFragment) shown();
    }

    @Test
    public void heldShutterFilmsFramesThatBecomeARotatedCroppedGif() throws Exception {
        openCamera();
        Camera camera = (Camera) fieldOf(shown(), "camera");
        byte[] frame = nv21(640, 480, 320);
        // Hands the camera's preview callback one 640x480 frame, bright on the left, before the
        // shutter goes down.
        shadowOf(camera).invokePreviewCallback(frame);
        touch(R.id.shut, MotionEvent.ACTION_DOWN);
        waitFor("frames", () -> captured() >= 4);
        touch(R.id.shut, MotionEvent.ACTION_UP);
        int count = captured();
        // After release, 200 ms with the looper drained must add no frame, showing capture stops
        // on ACTION_UP.
        SystemClock.sleep(200);
        idle();
        assertEquals(count, captured());

        click(R.id.next);
        waitFor("order screen", () -> shown() instanceof EditRepeatFragment);
        GifModel model = activity.getGifModel();
        assertEquals(count, model.getFrames().size());
        GifDrawableWrapper gif = new GifDrawableWrapper(model.getGif());
        assertEquals(count, gif.getNumberOfFrames());
        Bitmap first = gif.seekToFrameAndGet(0);
        // The camera turns frames by 90 degrees: the bright left half is now on top.
        assertEquals(320, first.getWidth());
        // Turned a quarter, 640x480 becomes 480 wide and 640 tall; at 320 wide that is 640*320/480
        // = 426 rows, so a smaller height means rows were cut.
        assertTrue(first.getHeight() < 640 * 320 / 480);
        // x 160 is the middle column of a 320-wide frame; the two checks sit 5 rows in from top
        // and bottom.
        assertTrue(luma(first, 160, 5) > 200);
        assertTrue(luma(first, 160, first.getHeight() - 5) < 50);
    }

    @Test
    public void removeDropsFramesAndBackAsksBeforeDiscarding() {
        openCamera();
        shadowOf((Camera) fieldOf(shown(), "camera")).invokePreviewCallback(nv21(640, 480, 320));
        touch(R.id.shut, MotionEvent.ACTION_DOWN);
        waitFor("frames", () -> captured() >= 4);
        touch(R.id.shut, MotionEvent.ACTION_UP);
        int count = captured();
        touch(R.id.remove, MotionEvent.ACTION_DOWN);
        waitFor("removed frame", () -> captured() < count);
        touch(R.id.remove, MotionEvent.ACTION_UP);
        int left = captured();
        // The remaining frames end at key left-1, so removal took the highest keys.
        assertTrue(((GifModel) fieldOf(shown(), "frames")).getFrames().containsKey(left - 1));
        assertTrue(!((GifModel) fieldOf(shown(), "frames")).getFrames().containsKey(left));

        click(R.id.back);
        // Negative keeps the frames and the camera screen; the second back, answered positive,
        // discards them and returns to the gallery.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown() instanceof CameraFragment);
        click(R.id.back);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof GalleryFragment);
    }

    private GifModel generate(BaseBackgroundTask<GifModel> task, GifModel[] result) {
        // Runs on the thread pool; waitFor's idle delivers onPostExecute, which fills result[0].
        Executor.execute(task);
        waitFor("generator", () -> result[0] != null);
        return result[0];
    }

    private GifModel generate(Map<Integer, FrameData> frames, boolean crop) {
        GifModel[] result = new GifModel[1];
        // onError does nothing, so a failed generation shows up only as waitFor's timeout.
        return generate(new GifGenerator(new GifGenerator.OnCompleteListenerWrapper() {
            public void onProgressUpdate(int progress) {
            }

            public void onError() {
            }

            public void success(GifModel model) {
                result[0] = model;
            }
        }, activity, frames, crop), result);
    }

    @Test
    public void generatorKeepsKeyOrderAndTurnsOnlyQuarterTurns() throws Exception {
        startApp();
        // Keys go in as 2, 0, 1; only frame 0 is bright (split 640), so a bright first GIF frame
        // shows frames follow key order, not insertion or hash order.
        Map<Integer, FrameData> frames = new HashMap<>();
        frames.put(2, new FrameData(nv21(640, 480, 0), ImageFormat.NV21, 640, 480, 180));
        frames.put(0, new FrameData(nv21(640, 480, 640), ImageFormat.NV21, 640, 480, 180));
        frames.put(1, new FrameData(nv21(640, 480, 0), ImageFormat.NV21, 640, 480, 180));
        GifDrawableWrapper gif = new GifDrawableWrapper(generate(frames, false).getGif());
        assertEquals(3, gif.getNumberOfFrames());
        List<Integer> lumas = List.of(luma(gif.seekToFrameAndGet(0), 160, 50), luma(gif.seekToFrameAndGet(1), 160, 50), luma(gif.seekToFrameAndGet(2), 160, 50));
        assertTrue(lumas.toString(), lumas.get(0) > 200 && lumas.get(1) < 50 && lumas.get(2) < 50);
        // Half a turn keeps the frame wide: 640x480 less the bars, at 320 wide.
        assertTrue(gif.seekToFrameAndGet(0).getHeight() < 240);
    }

    @Test
    public void squareCropCutsATallFrameToASquare() throws Exception {
        startApp();
        Map<Integer, FrameData> frames = new HashMap<>();
        // A 160x480 frame at rotation 0 scales to 320x960 at 320 wide; the square crop cuts that
        // to about 320x320, and without crop the height stays above 600.
        frames.put(0, new FrameData(nv21(160, 480, 80), ImageFormat.NV21, 160, 480, 0));
        Bitmap square = new GifDrawableWrapper(generate(frames, true).getGif()).seekToFrameAndGet(0);
        assertEquals(320, square.getWidth());
        // The cut is whole rows from each side, so an odd difference leaves one row over.
        assertTrue(Math.abs(square.getHeight() - 320) <= 2);
        Bitmap tall = new GifDrawableWrapper(generate(frames, false).getGif()).seekToFrameAndGet(0);
        assertTrue(tall.getHeight() > 600);
    }

    @Test
    public void nativeGeneratorWritesTheGifThroughGiffle() throws Exception {
        startApp();
        Map<Integer, FrameData> frames = new HashMap<>();
        // Rotation 90 turns the bright left half of frame 0 to the top, as in the camera test;
        // frame 1 is all dark.
        frames.put(0, new FrameData(nv21(640, 480, 320), ImageFormat.NV21, 640, 480, 90));
        frames.put(1, new FrameData(nv21(640, 480, 0), ImageFormat.NV21, 640, 480, 90));
        GifModel[] result = new GifModel[1];
        GifModel model = generate(new GifGeneratorNative(new GifGeneratorNative.OnCompleteListenerWrapper() {
            public void onProgressUpdate(int progress) {
            }

            public void onError() {
            }

            public void success(GifModel model) {
                result[0] = model;
            }
        }, activity, frames, false), result);
        GifDrawableWrapper gif = new GifDrawableWrapper(model.getGif());
        assertEquals(2, gif.getNumberOfFrames());
        assertEquals(320, gif.seekToFrameAndGet(0).getWidth());
        assertTrue(luma(gif.seekToFrameAndGet(0), 160, 5) > 200);
        assertTrue(luma(gif.seekToFrameAndGet(1), 160, 5) < 50);
    }
}
