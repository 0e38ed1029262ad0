package com.welrovik.gifstory;

import android.view.View;

import com.welrovik.gifstory.fragment.GalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startShowsGalleryWithServiceBound() {
        startApp();
        waitFor("service", () -> activity.isServiceConnected());
        assertTrue(shown() instanceof GalleryFragment);
        waitFor("empty gallery hint", () -> activity.findViewById(R.id.hint).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }
}
