/*
 * Drives the app's filters screen: it opens on a three-frame GIF, picks packs and filters by
 * tapping rows of its list, applies them and checks what reaches the share screen. Other tests
 * call FilterModel and GPUFilterTransformation directly, check that leaving the screen stops the
 * animated preview or keeps it from starting, and record where GpuImageMask draws its gaps. The
 * helpers share one list view found by id. It holds a PreviewAdapter while packs are shown and a
 * FilterAdapter once a pack row is opened.
 */
package com.welrovik.gifstory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.gifstory.adapter.FilterAdapter;
import com.welrovik.gifstory.adapter.PreviewAdapter;
import com.welrovik.gifstory.fragment.EditFiltersFragment;
import com.welrovik.gifstory.fragment.ShareFragment;
import com.welrovik.gifstory.model.FrameData;
import com.welrovik.gifstory.model.GifModel;
import com.welrovik.gifstory.view.GpuImageMask;
import com.welrovik.ultralabtools.gpu.GPUImageLookupFilterIntense;
import com.welrovik.ultralabtools.gpu.GPUImageToneCurveFilterIntensity;
import com.welrovik.ultralabtools.gpu.transformations.GPUFilterTransformation;
import com.welrovik.ultralabtools.models.FilterModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Filters of the installed packs are previewed, applied and exported into a new GIF.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest extends AppTestBase {
    /**
     * Opaque ARGB colours, one per frame, so decoded frames can be compared by colour.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    /**
     * The same bytes become both the source and the filtered GIF, and a placeholder frame is
     * added, before the fragment is shown. The wait ends only when the pack list holds two rows.
     */
    private GifModel openFiltersScreen() {
        startApp();
        GifModel model = new GifModel();
        model.setGif(gif(RED, GREEN, BLUE));
        model.setFilteredGif(model.getGif());
        model.addFrame(0, new FrameData(new byte[0], 0, 0, 0, 0));
        activity.setGifModel(model);
        activity.changeFragment(null, new EditFiltersFragment());
        waitFor("packs", () -> list().getAdapter() instanceof PreviewAdapter && list().getAdapter().getItemCount() == 2);
        return model;
    }

    /**
     * Taps the row of the list on screen at that adapter position.
     */
    private void tapRow(int position) {
        // A view holder exists only once the RecyclerView has laid out that position, hence the
        // wait. The idle afterwards lets work posted by the click run before the caller checks
        // anything.
        waitFor("row " + position, () -> list().findViewHolderForAdapterPosition(position) != null);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private List<String> filterNames() {
        List<String> names = new ArrayList<>();
        // Casts to FilterAdapter, so this only works after a pack row has been opened.
        for (FilterModel f : ((FilterAdapter) list().getAdapter()).getAll()) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void appliedLookupAndToneCurveAreExportedIntoANewGifThatIsShared() throws Exception {
        GifModel model = openFiltersScreen();
        // Row 0 opens the first pack, whose list starts with Original and then the pack's filters.
        tapRow(0);
        assertEquals(List.of("Original", "contrast", "warm"), filterNames());
        // Row 2 is warm. After applying, the screen is back on the pack list, where row 0 reopens
        // the pack and row 1 picks contrast, giving two applied filters.
        tapRow(2);
        click(R.id.apply_edit);
        assertTrue(list().getAdapter() instanceof PreviewAdapter);
        tapRow(0);
        tapRow(1);
        click(R.id.apply_edit);
        assertEquals(2, model.getAppliedFilters().size());

        // Kept so that, after export, a reference comparison can show a new array was stored.
        byte[] source = model.getFilteredGif();
        // Waits until the model's time stamp is set before starting the export.
        waitFor("preview", () -> model.getTimeStamp() > 0);
        click(R.id.apply);
        waitFor("share screen", () -> shown() instanceof ShareFragment);
        // No GL here: the filters hand the frames back as they were, every frame kept.
        assertEquals(List.of(RED, GREEN, BLUE), frameColors(model.getFilteredGif()));
        // Reference comparison: the export stored a new array even though its frame colours equal
        // the source's.
        assertTrue(source != model.getFilteredGif());
        // The applied filter list is emptied once the export has finished.
        assertTrue(model.getAppliedFilters().isEmpty());
    }

    @Test
    public void originalAddsNothingAndAGifWithoutFiltersIsSharedAsItIs() {
        GifModel model = openFiltersScreen();
        // Opens the pack, picks contrast and then Original before applying; the applied list is
        // expected to stay empty.
        tapRow(0);
        tapRow(1);
        tapRow(0);
        click(R.id.apply_edit);
        assertTrue(model.getAppliedFilters().isEmpty());
        byte[] source = model.getFilteredGif();
        click(R.id.apply);
        waitFor("share screen", () -> shown() instanceof ShareFragment);
        // With no filters applied, the shared bytes equal the source byte for byte.
        assertArrayEquals(source, model.getFilteredGif());
    }

    @Test
    public void fileExtensionPicksToneCurveOrLookupFromAssetsAndFiles() throws Exception {
        startApp();
        FilterModel curve = new FilterModel();
        curve.setFromAssets(true);
        curve.setPath("filters/classic_filters/contrast.acv");
        // The .acv extension selects a tone curve filter when the path is read from assets.
        assertTrue(curve.getFilter(activity) instanceof GPUImageToneCurveFilterIntensity);

        // The upper-case extensions check that the choice of filter ignores case. The files are
        // copies of the bundled assets, read by file path because fromAssets is not set on these
        // models.
        File lut = new File(activity.getFilesDir(), "lut.PNG");
        Files.copy(activity.getAssets().open("filters/classic_filters/warm.png"), lut.toPath());
        File acv = new File(activity.getFilesDir(), "curve.ACV");
        Files.copy(activity.getAssets().open("filters/classic_filters/contrast.acv"), acv.toPath());
        FilterModel fromFile = new FilterModel();
        fromFile.setPath(lut.getPath());
        GPUImageLookupFilterIntense lookup = (GPUImageLookupFilterIntense) fromFile.getFilter(activity);
        assertNotNull(lookup.getBitmap());
        // The lookup image loaded from the copied file is 512 pixels wide.
        assertEquals(512, lookup.getBitmap().getWidth());
        fromFile.setPath(acv.getPath());
        assertTrue(fromFile.getFilter(activity) instanceof GPUImageToneCurveFilterIntensity);
    }

    @Test
    public void transformationLeavesOutOriginalAndLookupsWhoseImageFails() throws Exception {
        startApp();
        FilterModel failing = new FilterModel();
        failing.setFromAssets(true);
        failing.setPath("filters/classic_filters/missing.png");
        // A missing .png still yields a lookup filter, only with a null bitmap.
        assertNull(((GPUImageLookupFilterIntense) failing.getFilter(activity)).getBitmap());
        // A model with nothing set, passed to the transformation alongside the failing lookup.
        FilterModel original = new FilterModel();

        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        List<FilterModel> filters = List.of(original, failing);
        Resource<Bitmap> loaded = BitmapResource.obtain(image, new BitmapPoolAdapter());
        Resource<Bitmap> result = new GPUFilterTransformation(activity, new BitmapPoolAdapter(), filters)
                .transform(loaded, 4, 4);
        // The same resource, so Glide does not recycle the bitmap it goes on showing.
        assertSame(loaded, result);
    }

    @Test
    public void leavingTheScreenStopsThePreviewOrKeepsItFromStarting() {
        openFiltersScreen();
        ImageView fake = (ImageView) activity.findViewById(R.id.fake);
        // Advances the main looper by 300 ms of simulated time, after which the preview drawable
        // is expected to be set and running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        GifDrawable preview = (GifDrawable) fake.getDrawable();
        assertTrue(preview.isRunning());
        activity.onBackPressed();
        idle();
        assertFalse(preview.isRunning());

        // Opened and left again before the main looper runs at all.
        activity.changeFragment(null, new EditFiltersFragment());
        activity.getFragmentManager().executePendingTransactions();
        ImageView leftEarly = (ImageView) activity.findViewById(R.id.fake);
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The looper runs only after the screen is gone, and the view it would have filled is left
        // without a drawable.
        assertNull(leftEarly.getDrawable());
    }

    @Test
    public void maskCoversTheGapsAboveAndBelowAnImageLimitedByTheViewWidth() {
        startApp();
        List<RectF> drawn = new ArrayList<>();
        // A canvas that only records the rectangles passed to drawRect. Each one is copied, so
        // later changes to the passed object do not alter the record.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(new RectF(rect));
            }
        };
        GpuImageMask mask = new GpuImageMask(activity);
        mask.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // 500x510 fills the width at 2.16, so the image is 1101.6 tall and each gap is 409.2.
        mask.setImageBounds(500, 510);
        mask.draw(canvas);
        // The lower gap starts at 1920 − 409.2 = 1510.8 and runs to the bottom edge at 1920.
        assertEquals(new RectF(0, 0, 1080, 409.2f).toString(), round(drawn.get(0)));
        assertEquals(new RectF(0, 1510.8f, 1080, 1920).toString(), round(drawn.get(1)));
    }

    /**
     * Rounds each edge to one decimal so float error in the mask's arithmetic does not break the
     * string comparison; for example, 409.19998 becomes 409.2.
     */
    private static String round(RectF rect) {
        return new RectF(Math.round(rect.left * 10) / 10f, Math.round(rect.top * 10) / 10f,
                Math.round(rect.right * 10) / 10f, Math.round(rect.bottom * 10) / 10f).toString();
    }
}
