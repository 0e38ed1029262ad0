/*
 * Exercises the store under Robolectric against the test server and the bound service: listing
 * packs, gift codes, free, paid and action packs, and the download path itself. openStore walks
 * from the gallery through the three-dot menu into the store and waits for three rows, and
 * openPack then opens one row's detail screen, so most tests begin with both. Some tests call
 * service.downloadPack or getStoreData directly with small listeners that record what comes back.
 * The last test drives StoreInAdapter alone to check how a header shifts its positions.
 */
package com.welrovik.gifstory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovik.gifstory.adapter.StoreInAdapter;
import com.welrovik.gifstory.fragment.MoreFragment;
import com.welrovik.gifstory.fragment.StoreFragment;
import com.welrovik.gifstory.fragment.StoreInFragment;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.BaseBackgroundTask;
import com.welrovik.ultralabtools.tasks.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store lists the server's packs, gift codes and packs download and install.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTestBase {

    /**
     * Searched inside the shown fragment's view, so a view with the same id in another fragment's
     * view is not picked up.
     */
    private RecyclerView list() {
        return (RecyclerView) shown().getView().findViewById(R.id.list);
    }

    private View spinner() {
        return shown().getView().findViewById(R.id.progress);
    }

    private List<StoreModel> openStore() {
        startApp();
        waitFor("service", () -> activity.isServiceConnected());
        click(R.id.threedot);
        assertTrue(shown() instanceof MoreFragment);
        click(R.id.store);
        assertTrue(shown() instanceof StoreFragment);
        // Three rows, one each of free, paid and action pack as the first test checks, mean the
        // list has loaded.
        waitFor("store list", () -> list().getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        return ((com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter) list().getAdapter()).getAll();
    }

    private void openPack(int position) {
        // A RecyclerView makes holders only for rows it has laid out, so the row is scrolled into
        // view and waited for before the click.
        list().scrollToPosition(position);
        waitFor("row", () -> list().findViewHolderForAdapterPosition(position) != null);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        assertTrue(shown() instanceof StoreInFragment);
        // A visible download button is taken as the sign that the pack's items have arrived.
        waitFor("pack items", () -> activity.findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
    }

    private String downloadTitle() {
        return ((TextView) activity.findViewById(R.id.download_button_title)).getText().toString();
    }

    private List<String> installedPackNames() {
        List<String> names = new ArrayList<>();
        // The names are returned right after getAll, so this relies on the callback running before
        // getAll returns; a later callback would leave the list empty.
        service.getAll(packs -> {
            for (FiltersPackModel p : packs) {
                names.add(p.getPackName());
            }
        });
        return names;
    }

    private void redeem(String code) {
        click(R.id.store_gift);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(code);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search for the first EditText under view, the view itself included; null when
     * there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The packs must come back as free Sunny, a paid pack tied to the all_packs offer, and an
     * action pack, with preview links on the test server, none downloaded and an open event
     * logged. Adding Night to the service's installed set and reopening the store must then mark
     * the second row downloaded, so that flag is worked out again when the list is rebuilt.
     */
    @Test
    public void storeListsServerPacksWithTheInstalledOnesMarked() {
        List<StoreModel> packs = openStore();
        assertEquals("Sunny", packs.get(0).getPackTitle());
        assertEquals(StoreModel.Type.FREE, packs.get(0).getType());
        assertEquals(StoreModel.Type.PAID, packs.get(1).getType());
        assertEquals("all_packs", packs.get(1).getOfferProductId());
        assertEquals(StoreModel.Type.ACTION, packs.get(2).getType());
        assertEquals(server.getUrl() + "/files/sunny_preview.png", packs.get(0).getPackPreview());
        assertFalse(packs.get(0).isDownloaded());
        assertTrue(events().contains("EVENT_STORE_OPEN"));

        service.getInstalledPacks().add("Night");
        activity.onBackPressed();
        idle();
        click(R.id.store);
        waitFor("store list", () -> list().getAdapter().getItemCount() == 3);
        List<StoreModel> again = ((com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter) list().getAdapter()).getAll();
        assertTrue(again.get(1).isDownloaded());
        assertFalse(again.get(0).isDownloaded());
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        // The server's events are copied before the loop, so events added meanwhile do not disturb
        // the iteration.
        for (Map<String, String> event : new ArrayList<>(server.getEvents())) {
            names.add(event.get("event"));
        }
        return names;
    }

    /**
     * An empty code and an unknown code must install nothing, and GIFT2026 installs the Gift pack,
     * whose files land under filtersPacks/Gift in the cache folder. The final list holding only
     * the classic pack and Gift is what shows the first two codes did nothing.
     */
    @Test
    public void giftCodeDownloadsItsPackAndOtherCodesNothing() {
        openStore();
        redeem("");
        redeem("NOT-A-CODE");
        redeem("GIFT2026");
        waitFor("gift pack installed", () -> service.getInstalledPacks().contains("Gift"));
        File folder = new File(UltralabApp.getCacheDirectory(), "filtersPacks/Gift");
        assertTrue(new File(folder, "Rose.png").isFile());
        assertTrue(new File(folder, "preview_image.png").isFile());
        assertEquals(List.of("classic ", "Gift"), installedPackNames());
    }

    /**
     * The free Sunny pack shows the spaced-out title and two items; downloading records it as
     * installed, switches the button to the downloaded text, and lists Gold and Peach as filters
     * with their files on disk.
     */
    @Test
    public void freePackDownloadsInstallsAndShowsInTheFiltersScreen() {
        openStore();
        openPack(0);
        assertEquals("S U N N Y", ((TextView) activity.findViewById(R.id.detail_title)).getText().toString());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount());
        click(R.id.download_button_title);
        waitFor("pack installed", () -> service.getInstalledPacks().contains("Sunny"));
        waitFor("downloaded title", () -> downloadTitle().equals(activity.getString(R.string.downloaded)));
        assertTrue(installedPackNames().contains("Sunny"));
        List<String> filters = new ArrayList<>();
        service.getAll(packs -> {
            for (FiltersPackModel p : packs) {
                if (p.getPackName().equals("Sunny")) {
                    p.getFilters().forEach(f -> filters.add(f.getName() + " " + new File(f.getPath()).isFile()));
                }
            }
        });
        assertEquals(List.of("Gold true", "Peach true"), filters);
        waitFor("download event", () -> events().contains("EVENT_PACK_DOWNLOAD"));
    }

    /**
     * The paid pack's button reads BUY and opens the offer for every pack; pressing through it
     * without a completed purchase installs nothing and shows no question dialog.
     */
    @Test
    public void paidPackOpensTheOfferAndUnpaidBillingDownloadsNothing() {
        openStore();
        openPack(1);
        assertEquals("BUY", downloadTitle());
        click(R.id.download_button_title);
        waitFor("offer", () -> activity.findViewById(R.id.action_view).getVisibility() == View.VISIBLE);
        assertEquals("EVERY PACK FOR $2.99", ((TextView) activity.findViewById(R.id.offer_description)).getText().toString());
        click(R.id.detail_action);
        click(R.id.offer_action);
        pause();
        assertFalse(service.getInstalledPacks().contains("Night"));
        assertNull(showingDialog());
    }

    /**
     * Waits 300 ms of real time for background work before calling idle; an interrupt only cuts
     * the wait short.
     */
    private void pause() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
        idle();
    }

    private Object showingDialog() {
        // The offer's "Download all purchased packs?" question comes only after a purchase.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null;
    }

    /**
     * The action pack asks first; after the yes the account link is started for a result, and the
     * RESULT_OK reply is what triggers the Friends download.
     */
    @Test
    public void actionPackAsksOpensItsLinkAndDownloadsOnReturn() {
        openStore();
        openPack(2);
        click(R.id.download_button_title);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent follow = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://www.instagram.com/example_account/", follow.getDataString());
        shadowOf(activity).receiveResult(follow, Activity.RESULT_OK, null);
        waitFor("pack installed", () -> service.getInstalledPacks().contains("Friends"));
    }

    /**
     * A title with .. would put the pack's folder outside the packs folder and must fail at once,
     * checked without waiting; a file the server answers with 404 must report an error naming 404
     * and leave the pack uninstalled.
     */
    @Test
    public void downloadRejectsFoldersOutsideThePacksAndReportsServerErrors() {
        startApp();
        String[] error = new String[1];
        DownloadListener listener = new DownloadListener() {
            public void onProgressUpdate(int progress) {
            }

            public void onDownloadError(String reason) {
                error[0] = reason;
            }

            public void success(List<File> result) {
                error[0] = "success";
            }
        };
        StoreDetailModel escaping = new StoreDetailModel();
        escaping.setPackTitle("../escape");
        service.downloadPack(List.of(escaping), listener);
        assertEquals("Error when downloading", error[0]);

        StoreDetailModel missing = new StoreDetailModel();
        missing.setPackTitle("Missing");
        missing.setTitle("Lost");
        missing.setFile(server.getUrl() + "/files/lost.JPEG");
        missing.setPackIcon(server.getUrl() + "/files/sunny_preview.png");
        // Cleared so the wait below sees only the second download's outcome.
        error[0] = null;
        service.downloadPack(List.of(missing), listener);
        waitFor("error", () -> error[0] != null);
        assertTrue(error[0], error[0].contains("404"));
        assertFalse(service.getInstalledPacks().contains("Missing"));
    }

    /**
     * The file URL ends in .png but its name parameter says x.jpeg, and the file must still be
     * saved as Sun.jpg, after the item's title, with the pack's filter pointing at that path.
     */
    @Test
    public void jpegFilesAreSavedAsJpg() {
        startApp();
        StoreDetailModel item = new StoreDetailModel();
        item.setPackTitle("Photos");
        item.setTitle("Sun");
        item.setFile(server.getUrl() + "/files/sunny_preview.png?name=x.jpeg");
        item.setPackIcon(server.getUrl() + "/files/sunny_preview.png");
        boolean[] done = new boolean[1];
        service.downloadPack(List.of(item), new DownloadListener() {
            public void onProgressUpdate(int progress) {
            }

            public void onDownloadError(String reason) {
            }

            public void success(List<File> result) {
                done[0] = true;
            }
        });
        waitFor("download", () -> done[0]);
        File folder = new File(UltralabApp.getCacheDirectory(), "filtersPacks/Photos");
        assertTrue(new File(folder, "Sun.jpg").isFile());
        service.getAll(packs -> packs.stream().filter(p -> p.getPackName().equals("Photos"))
                .forEach(p -> assertEquals(new File(folder, "Sun.jpg").getPath(), p.getFilters().get(0).getPath())));
    }

    /**
     * A queue whose first model carries only the product id gone must not stop the Sunny pack
     * behind it from installing, and the dialog must close afterwards.
     */
    @Test
    public void aPackThatFailsInAQueueLetsTheNextOneDownload() {
        List<StoreModel> packs = openStore();
        openPack(0);
        StoreModel gone = new StoreModel();
        gone.setProductId("gone");
        ((StoreInFragment) shown()).download(new ArrayDeque<>(List.of(gone, packs.get(0))));
        waitFor("next pack installed", () -> service.getInstalledPacks().contains("Sunny"));
        waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A StoreInFragment opened with an empty bundle must take exactly one entry off the back stack
     * when back is pressed. Pointing the server URL property at a path under /gone then makes the
     * store and pack fetches fail, and both screens must still hide their spinners, the list left
     * empty.
     */
    @Test
    public void aBarePackScreenGoesBackAndFailedFetchesHideTheSpinner() {
        startApp();
        waitFor("service", () -> activity.isServiceConnected());
        activity.changeFragment(new Bundle(), new StoreInFragment());
        idle();
        int entries = activity.getFragmentManager().getBackStackEntryCount();
        activity.onBackPressed();
        idle();
        assertEquals(entries - 1, activity.getFragmentManager().getBackStackEntryCount());

        // The property is changed after startApp and still takes effect, so it is read when each
        // request is made; finally restores it for the tests that follow.
        String url = System.getProperty(BaseBackgroundTask.SERVER_URL_SETTING);
        System.setProperty(BaseBackgroundTask.SERVER_URL_SETTING, url + "/gone");
        try {
            click(R.id.threedot);
            click(R.id.store);
            waitFor("store spinner hidden", () -> spinner().getVisibility() == View.GONE);
            assertEquals(0, list().getAdapter().getItemCount());

            StoreModel pack = new StoreModel();
            pack.setProductId("sunny");
            pack.setPackTitle("Sunny");
            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle.filter", pack);
            bundle.putParcelableArrayList("bundle.pack.list", new ArrayList<>(List.of(pack)));
            activity.changeFragment(bundle, new StoreInFragment());
            idle();
            assertTrue(shown() instanceof StoreInFragment);
            waitFor("pack spinner hidden", () -> spinner().getVisibility() == View.GONE);
        } finally {
            System.setProperty(BaseBackgroundTask.SERVER_URL_SETTING, url);
        }
    }

    /**
     * A listener that calls getStoreData again from inside its own answer must get a second answer
     * too.
     */
    @Test
    public void aStoreListenerThatAsksAgainIsAnsweredAgain() {
        startApp();
        List<List<StoreModel>> answers = new ArrayList<>();
        service.getStoreData(first -> {
            answers.add(first);
            service.getStoreData(answers::add);
        });
        waitFor("second answer", () -> answers.size() == 2);
    }

    /**
     * With a header at adapter position 0 each item sits one position later. add(a) notifies +1x1;
     * addAll(b, c) appends at 2, +2x2; add(d, 0) puts d first, notified at 1, giving d, a, b, c,
     * so getItem takes item indexes, not positions. Removing a, item 1, notifies -2x1, an absent
     * item notifies nothing, and clear removes three from 1. setHeader adds no entry.
     */
    @Test
    public void adapterRowsShiftPastTheHeader() {
        startApp();
        StoreInAdapter adapter = new StoreInAdapter(R.layout.item_store_in, activity, activity);
        List<String> notified = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                notified.add("+" + start + "x" + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notified.add("-" + start + "x" + count);
            }
        });
        adapter.setHeader(new View(activity));
        StoreDetailModel a = item("a"), b = item("b"), c = item("c"), d = item("d");
        adapter.add(a);
        adapter.addAll(List.of(b, c));
        adapter.add(d, 0);
        assertSame(d, adapter.getItem(0));
        assertSame(c, adapter.getItem(3));
        adapter.remove(a);
        adapter.remove(item("absent"));
        adapter.clear();
        assertEquals(List.of("+1x1", "+2x2", "+1x1", "-2x1", "-1x3"), notified);
    }

    private static StoreDetailModel item(String title) {
        StoreDetailModel item = new StoreDetailModel();
        item.setTitle(title);
        return item;
    }
}
