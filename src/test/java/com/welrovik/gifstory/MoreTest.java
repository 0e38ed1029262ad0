/*
 * Tests the More menu's four actions (store, restore, chat, contribute) with no active network,
 * with the internet permission denied, and with normal service. openMore starts the app, waits for
 * the service to bind and opens the menu. Each test then clicks actions and checks toasts, the
 * shown text, started intents or the current fragment. The restore tests put a billing helper into
 * the activity through reflection, to control which purchases it reports.
 */
package com.welrovik.gifstory;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.welrovik.gifstory.fragment.MoreFragment;
import com.welrovik.gifstory.fragment.StoreFragment;
import com.welrovik.ultralabtools.activity.BaseAbstractActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More menu's store, restore, chat and contribute, each behind the connection and the
 * internet permission.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTest extends AppTestBase {
    /**
     * All four actions go through the same connection and permission checks, so the negative tests
     * loop over this array.
     */
    private static final int[] ACTIONS = {R.id.store, R.id.restore, R.id.chat, R.id.contribute};

    private void openMore() {
        startApp();
        waitFor("service", () -> activity.isServiceConnected());
        click(R.id.threedot);
        assertTrue(shown() instanceof MoreFragment);
    }

    /**
     * Depth-first search of the view tree for a TextView showing exactly that text; it stops at
     * the first match.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void withoutConnectionEachActionSaysSo() {
        openMore();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int action : ACTIONS) {
            // Reset so that each action's toast is read on its own and not left over from the
            // previous click.
            ShadowToast.reset();
            click(action);
            assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
            assertTrue(shown() instanceof MoreFragment);
        }
        // While offline, no action starts another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutInternetPermissionEachActionAsksForIt() {
        // Denied before the app starts, so every click meets the missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        openMore();
        for (int action : ACTIONS) {
            click(action);
            assertTrue(showsText(activity.getWindow().getDecorView(), "Please, allow permissions"));
            assertTrue(shown() instanceof MoreFragment);
        }
        // Asking for the permission raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeChatAndContributeOpenTheirScreens() {
        openMore();
        click(R.id.chat);
        assertEquals("Support conversation requested", ShadowToast.getTextOfLatestToast());
        click(R.id.contribute);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Contribute opens the store URL through an ACTION_VIEW intent.
        assertEquals(MoreFragment.STORE_URL, browser.getDataString());
        click(R.id.store);
        assertTrue(shown() instanceof StoreFragment);
    }

    @Test
    public void restoreWithNothingBoughtSaysThereAreNoPurchases() {
        openMore();
        click(R.id.restore);
        waitFor("message", () -> ShadowToast.getTextOfLatestToast() != null);
        // The expected message is the resource string followed by a space and the app name.
        assertEquals(activity.getString(R.string.error_hasnt_purchases) + " Gifstory", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Billing that owns the offer of every pack; set by this test alone.
     */
    private static class PaidBilling extends IabHelper {
        /**
         * Setup starts at construction, with an empty key and a listener that ignores its result.
         */
        PaidBilling(Context context) {
            super(context, "");
            startSetup(result -> {
            });
        }

        @Override
        public ArrayList<String> getAllPurchases() {
            // One purchase in JSON form with the all_packs product. Restore is expected to turn it
            // into the Night and Sunny packs.
            return new ArrayList<>(List.of("{\"productId\":\"all_packs\"}"));
        }
    }

    @Test
    public void restoreWithPurchasesDownloadsTheOwnedPacks() throws Exception {
        openMore();
        // The field is private to BaseAbstractActivity, so it is reached by reflection; this
        // replaces whatever helper the activity holds.
        Field billing = BaseAbstractActivity.class.getDeclaredField("iabHelper");
        billing.setAccessible(true);
        billing.set(activity, new PaidBilling(activity));
        click(R.id.restore);
        // Polls the latest toast until the restore message appears, since the downloads finish
        // later.
        waitFor("packs restored", () -> "All packs has been restored".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(service.getInstalledPacks().contains("Night"));
        assertTrue(service.getInstalledPacks().contains("Sunny"));
    }
}
