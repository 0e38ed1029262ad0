/*
 * Exercises the gallery over GIF files written before the app starts: their order by time, opening
 * a preview, deleting after a dialog answer, sharing, and saving new GIFs through GifModel.
 * saveGif writes a file with a given time and frame colours. The adapter and listed helpers read
 * what the gallery shows, and openFirst taps the top row to reach the preview. The last test saves
 * through the model directly and checks every file left in the photo cache directory.
 */
package com.welrovik.gifstory;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.welrovik.gifstory.adapter.GalleryAdapter;
import com.welrovik.gifstory.app.GifstoryApp;
import com.welrovik.gifstory.fragment.GalleryFragment;
import com.welrovik.gifstory.fragment.PreviewFragment;
import com.welrovik.gifstory.fragment.ShareFragment;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.gifstory.model.GifModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The gallery lists the saved GIFs newest first; a tap previews one, which can be
 * deleted after a question or shared.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

    private GalleryAdapter adapter() {
        return (GalleryAdapter) ((RecyclerView) activity.findViewById(R.id.list)).getAdapter();
    }

    /**
     * Reduces each gallery item to its file name, in adapter order, so the order can be compared
     * as a list.
     */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (GalleryItem item : adapter().getAll()) {
            names.add(new File(item.getFilePath()).getName());
        }
        return names;
    }

    /**
     * Rows exist only after layout, so this waits for a child before tapping the top one. The idle
     * then lets the screen change run.
     */
    private void openFirst() {
        waitFor("gallery rows", () -> ((RecyclerView) activity.findViewById(R.id.list)).getChildCount() > 0);
        ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(0).performClick();
        idle();
    }

    @Test
    public void galleryListsSavedGifsNewestFirstAndTapOpensPreview() throws Exception {
        // Files are written out of time order. The expected b, c, a (2.0e12, 1.5e12, 1.0e12)
        // therefore comes from sorting by the given time, newest first, and not from the order of
        // writing.
        saveGif("b.gif", 2000000000000L, 0xffff0000, 0xff00ff00);
        saveGif("a.gif", 1000000000000L, 0xff0000ff);
        saveGif("c.gif", 1500000000000L, 0xffffffff);
        startApp();
        waitFor("gallery items", () -> adapter().getAll().size() == 3);
        assertEquals(List.of("b.gif", "c.gif", "a.gif"), listed());
        assertEquals(View.GONE, activity.findViewById(R.id.hint).getVisibility());

        openFirst();
        assertTrue(shown() instanceof PreviewFragment);
        assertTrue(activity.getCurrentItem().getFilePath().endsWith("b.gif"));
    }

    @Test
    public void previewPlaysAndDeletesOnlyAfterYes() throws Exception {
        File gif = saveGif("one.gif", 1000000000000L, 0xffff0000, 0xff00ff00, 0xff0000ff);
        startApp();
        openFirst();
        // The preview shows the decoded file itself: three colours written, three frames played.
        GifDrawable drawable = (GifDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable();
        assertEquals(3, drawable.getNumberOfFrames());
        assertTrue(drawable.isRunning());

        click(R.id.trash);
        // A negative answer keeps the file and stays on the preview.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(gif.exists());
        assertTrue(shown() instanceof PreviewFragment);

        click(R.id.trash);
        // A positive answer removes the file and returns to a gallery that is now empty and shows
        // the hint.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(gif.exists());
        waitFor("gallery", () -> shown() instanceof GalleryFragment);
        waitFor("empty hint", () -> activity.findViewById(R.id.hint).getVisibility() == View.VISIBLE);
        assertTrue(adapter().getAll().isEmpty());
    }

    @Test
    public void previewShareOpensShareScreenForThatFile() throws Exception {
        saveGif("shared.gif", 1000000000000L, 0xffff0000, 0xff00ff00);
        startApp();
        openFirst();
        click(R.id.share);
        assertTrue(shown() instanceof ShareFragment);
        GifDrawable drawable = (GifDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable();
        assertEquals(2, drawable.getNumberOfFrames());
    }

    /**
     * save may answer later, so the "none" sentinel tells "not answered yet" apart from a null
     * path, which is the answer for a model with nothing to write.
     */
    private String save(GifModel model) {
        String[] answer = {"none"};
        model.save(path -> answer[0] = path);
        waitFor("save", () -> !"none".equals(answer[0]));
        return answer[0];
    }

    @Test
    public void aNewGifSavedAfterADeleteKeepsTheOthersAndAFailedWriteGivesNoPath() throws Exception {
        startApp();
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff};
        List<String> paths = new ArrayList<>();
        for (int color : colors) {
            GifModel model = new GifModel();
            model.setGif(gif(color));
            paths.add(save(model));
        }
        // Deleting the first file before the next save checks that the new file does not overwrite
        // any of the three remaining ones.
        new File(paths.get(0)).delete();
        GifModel next = new GifModel();
        next.setGif(gif(0xff000000));
        String path = save(next);
        for (int i = 1; i < colors.length; i++) {
            assertEquals(List.of(colors[i]), frameColors(Files.readAllBytes(new File(paths.get(i)).toPath())));
        }
        assertEquals(List.of(0xff000000), frameColors(Files.readAllBytes(new File(path).toPath())));

        // A model with nothing to write reports no path and leaves no file behind.
        assertNull(save(new GifModel()));
        // Three kept files plus the new one make four; the failed save adds none.
        assertEquals(4, GifstoryApp.getPhotoCacheDirectory().list().length);
    }
}
