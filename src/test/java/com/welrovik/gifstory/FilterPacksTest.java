/*
 * Checks that the service imports the bundled filter pack into storage on its first start, and
 * that a second service instance reads the same pack back with its filters and preview. The helper
 * turns the callback-based getAll into a plain list. Robolectric then builds a fresh
 * ServiceHelper, so the second read goes through a new instance rather than the one that did the
 * import.
 */
package com.welrovik.gifstory;

import com.welrovik.gifstory.service.ServiceHelper;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bundled packs are imported on the first start and read back on later ones.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterPacksTest extends AppTestBase {

    /**
     * Collects whatever getAll hands to its callback. The list is complete on return only if the
     * callback runs before getAll returns, which the size checks right after each call rely on.
     */
    private static List<FiltersPackModel> all(ServiceHelper service) {
        List<FiltersPackModel> result = new ArrayList<>();
        service.getAll(result::addAll);
        return result;
    }

    @Test
    public void firstStartImportsBundledPackAndLaterStartReadsItBack() {
        List<FiltersPackModel> first = all(service);
        assertEquals(1, first.size());
        // The installed pack name ends in a space, and the same string is expected from
        // getPackName below, so that trailing space is part of the compared value.
        assertEquals(List.of("classic "), service.getInstalledPacks());

        ServiceHelper second = Robolectric.buildService(ServiceHelper.class).create().get();
        List<FiltersPackModel> again = all(second);
        assertEquals(1, again.size());
        FiltersPackModel pack = again.get(0);
        assertEquals("classic ", pack.getPackName());
        assertTrue(pack.isFromAssets());
        // The pack's preview is an android_asset URL, while the filter paths below are plain
        // asset-relative paths.
        assertEquals("file:///android_asset/filters/classic_filters/preview_image.png", pack.getPreviewPhoto());

        // The filters come back through the foreign key; the preview image is not one of them.
        List<String> names = new ArrayList<>();
        for (FilterModel filter : pack.getFilters()) {
            names.add(filter.getName() + " " + filter.getPath() + " " + filter.isFromAssets() + " " + filter.getPreviewPhotoPath());
        }
        // Sorting makes the comparison independent of the order the filters come back in. Each
        // string starts with the filter name, so the contrast entry sorts before the warm one.
        names.sort(null);
        assertEquals(List.of(
                "contrast filters/classic_filters/contrast.acv true file:///android_asset/filters/classic_filters/preview_image.png",
                "warm filters/classic_filters/warm.png true file:///android_asset/filters/classic_filters/preview_image.png"), names);
    }
}
