/*
 * Covers library calls the app itself does not make: the service's background download, id lookups
 * and gift code checks, DataModel's saving into the public pictures folder, and a library fragment
 * that loads an image both as a bitmap and as a JniBitmapHolder. Each test starts the app first so
 * the service and activity exist. It then waits for callbacks that may arrive later.
 */
package com.welrovik.gifstory;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.fragments.BaseTransactionHandler;
import com.welrovik.ultralabtools.models.DataModel;
import com.welrovik.ultralabtools.tasks.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The library's calls that the app itself does not make.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends AppTestBase {

    @Test
    public void serviceFetchesBackgroundsIdsAndGifts() {
        startApp();
        List<File> backgrounds = new ArrayList<>();
        // Only success records anything; progress and errors are ignored, so a failed download
        // shows up as a waitFor timeout.
        service.getBackgrounds(new DownloadListener() {
            public void onProgressUpdate(int progress) {
            }

            public void onDownloadError(String reason) {
            }

            public void success(List<File> result) {
                backgrounds.addAll(result);
            }
        });
        List<List<String>> ids = new ArrayList<>();
        // A known key answers with two names and an unknown one with an empty list. Both answers
        // land in one list in unknown order, so the checks use contains rather than positions.
        service.getIds(ids::add, "all_packs");
        service.getIds(ids::add, "unknown");
        List<String> gifts = new ArrayList<>();
        // A valid code answers with a string and an invalid one with null; again the order of the
        // two answers is not assumed.
        service.checkGift("GIFT2026", gifts::add);
        service.checkGift("NOPE", gifts::add);
        // Waits until every call kind has given both of its answers before checking any.
        waitFor("answers", () -> backgrounds.size() == 2 && ids.size() == 2 && gifts.size() == 2);
        assertTrue(backgrounds.get(0).isFile());
        // Downloaded backgrounds are placed in a backgrounds folder under the library's cache
        // directory.
        assertEquals(new File(com.welrovik.ultralabtools.app.UltralabApp.getCacheDirectory(), "backgrounds"), backgrounds.get(0).getParentFile());
        assertTrue(ids.contains(List.of("night", "sunny")));
        assertTrue(ids.contains(List.of()));
        assertTrue(gifts.contains("gift"));
        assertTrue(gifts.contains(null));
    }

    @Test
    public void dataModelSavesToPicturesOnceAndAnswersLaterCallsWithThatUri() {
        startApp();
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        DataModel model = new DataModel(photo, "original.jpg");
        Uri[] first = new Uri[1];
        model.saveFromBitmap("photo.jpg", activity.getContentResolver(), uri -> first[0] = uri);
        waitFor("save", () -> first[0] != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.jpg").isFile());
        Uri[] second = new Uri[1];
        model.saveFromBitmap("photo.jpg", activity.getContentResolver(), uri -> second[0] = uri);
        // No wait before this check: the second call answers at once with the very same Uri object
        // as the first save.
        assertSame(first[0], second[0]);

        DataModel held = new DataModel("original.jpg", null, new JniBitmapHolder(photo));
        Uri[] fromHolder = new Uri[1];
        held.saveFromHolder("held.jpg", activity.getContentResolver(), uri -> fromHolder[0] = uri);
        waitFor("save from holder", () -> fromHolder[0] != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "held.jpg").isFile());
    }

    /**
     * A screen of the library that loads one image file.
     */
    public static class ImageFragment extends BaseAbstractFragment<BaseTransactionHandler> {
        /**
         * Both fields are set by the load callbacks and polled by the test.
         */
        Bitmap image;
        JniBitmapHolder holder;

        @Override
        protected int getLayoutId() {
            return R.layout.progress_view;
        }

        @Override
        protected void trackEvent() {
        }

        /**
         * Starts both loads of the same file; each callback stores its result in a field.
         */
        void load(String path) {
            getImage(path, result -> image = result);
            getImageHolder(path, result -> holder = result, 4);
        }
    }

    @Test
    public void fragmentLoadsAnImageAndAHolder() throws Exception {
        startApp();
        File file = new File(activity.getFilesDir(), "image.png");
        Bitmap source = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageFragment fragment = new ImageFragment();
        // The fragment is attached and its transaction run before load uses it.
        activity.changeFragment(null, fragment);
        idle();
        fragment.load(file.getPath());
        waitFor("images", () -> fragment.image != null && fragment.holder != null);
        // The width matches the 16 × 12 source bitmap written above.
        assertEquals(16, fragment.image.getWidth());
        assertNotNull(fragment.holder.getBitmap());
    }
}
