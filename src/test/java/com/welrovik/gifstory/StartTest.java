/*
 * Checks the first screens after launch under Robolectric: the gallery with the service bound, its
 * empty-gallery hint and add button, and the permission requests a fresh install goes through, one
 * group per request.
 */
package com.welrovik.gifstory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.welrovik.gifstory.fragment.GalleryFragment;
import com.welrovik.ultralabtools.BaseConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /**
     * Android shows one request at a time; the person allows each group as it comes.
     */
    @Test
    public void firstStartAsksForOnePermissionGroupAtATime() {
        // Every permission is denied up front so the activity has to request them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BaseConstants.ALL_PERMISSIONS);
        startApp();
        List<Integer> asked = new ArrayList<>();
        // Each of the three rounds reads the latest request, records its code, grants its
        // permissions and answers it as granted; the next round expects the next group.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            asked.add(request.requestCode);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
            // The request is recorded as an activity started for result; replying to that intent
            // with the names and results extras is how the grant reaches the activity.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        }
        // Groups must come in this order: camera, then storage, then internet.
        assertEquals(List.of(BaseConstants.REQUEST_CAMERA, BaseConstants.REQUEST_EXTERNAL_STORAGE, BaseConstants.REQUEST_INTERNET), asked);
        assertTrue(activity.hasCameraPermission() && activity.hasReadWritePermission() && activity.hasInternetPermission());
    }
}
