/*
 * Opens the play order screen on a three-frame red, green, blue GIF, picks an order, applies it
 * and decodes the GIF that reaches the filters screen. Backward and Revert are checked by frame
 * colours, and Normal by comparing bytes with the source. A last test follows the backward preview
 * by reading the private movieTime field of the preview view.
 */
package com.welrovik.gifstory;

import com.welrovik.gifstory.fragment.EditFiltersFragment;
import com.welrovik.gifstory.fragment.EditRepeatFragment;
import com.welrovik.gifstory.model.FrameData;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.gifstory.view.GifMovieView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The order screen re-encodes the GIF for Backward and Revert and passes it on for Normal.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayOrderTest extends AppTestBase {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    private GifModel openOrderScreen() {
        startApp();
        GifModel model = new GifModel();
        model.setGif(gif(RED, GREEN, BLUE));
        // One placeholder frame per GIF frame, indices 0 to 2.
        for (int i = 0; i < 3; i++) {
            model.addFrame(i, new FrameData(new byte[0], 0, 0, 0, 0));
        }
        activity.setGifModel(model);
        activity.changeFragment(null, new EditRepeatFragment());
        idle();
        assertTrue(shown() instanceof EditRepeatFragment);
        return model;
    }

    private List<Integer> applyOrder(GifModel model, int orderButton) throws Exception {
        // The order button is clicked before apply. Apply moves to the filters screen, and its
        // arrival ends the wait before the filtered GIF is decoded.
        click(orderButton);
        click(R.id.apply);
        waitFor("filters screen", () -> shown() instanceof EditFiltersFragment);
        return frameColors(model.getFilteredGif());
    }

    @Test
    public void backwardReencodesFramesLastToFirst() throws Exception {
        GifModel model = openOrderScreen();
        assertEquals(List.of(BLUE, GREEN, RED), applyOrder(model, R.id.repeat_backward));
        assertEquals(GifModel.Order.Backward, model.getOrder());
    }

    @Test
    public void revertPlaysForwardThenBackward() throws Exception {
        GifModel model = openOrderScreen();
        // Revert doubles the frame count: the 3 frames forward, then the same 3 reversed, 6 in
        // all.
        assertEquals(List.of(RED, GREEN, BLUE, BLUE, GREEN, RED), applyOrder(model, R.id.repeat_revert));
    }

    @Test
    public void normalPassesTheGifOnUnchanged() throws Exception {
        GifModel model = openOrderScreen();
        byte[] original = model.getGif();
        // Backward is picked first, so Forward has to undo that choice and still pass the source
        // bytes on unchanged.
        click(R.id.repeat_backward);
        applyOrder(model, R.id.repeat_forward);
        assertArrayEquals(original, model.getFilteredGif());
    }

    @Test
    public void backwardPreviewStepsDownToTheFirstFrame() {
        openOrderScreen();
        click(R.id.repeat_backward);
        GifMovieView preview = (GifMovieView) activity.findViewById(R.id.preview);
        // Frames last 67 ms each: 134 is the last of the three frames, 0 the first.
        waitFor("last frame", () -> ReflectionHelpers.<Integer>getField(preview, "movieTime") == 134);
        // Reaching 0 only after 134 (2 × 67) shows the backward preview steps down from the last
        // frame to the first.
        waitFor("first frame", () -> ReflectionHelpers.<Integer>getField(preview, "movieTime") == 0);
    }
}
