/*
 * Base of a bound Android service that hands store, download, gift and id tasks to
 * Executor.execute and reports back through listener callbacks. Store-list and store-detail
 * requests are coalesced: the first caller starts one task, later callers queue on a synchronized
 * list while it runs, and the single result goes to all of them as the list is emptied. Pack
 * downloads go into a per-pack folder under the cache directory that is checked to stay inside it.
 * On success the subclass persists the packs through saveDownloadedFilters before the caller hears
 * back. Clients reach the instance through the ServiceBinder returned by onBind.
 */
package com.welrovik.ultralabtools.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ultralabapp.ultralabcrashreporter.UltralabExceptionReporter;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.CheckGiftTask;
import com.welrovik.ultralabtools.tasks.DownloadBackgroundsTask;
import com.welrovik.ultralabtools.tasks.DownloadListener;
import com.welrovik.ultralabtools.tasks.DownloadPackTask;
import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.GetDetailTask;
import com.welrovik.ultralabtools.tasks.GetIdsTask;
import com.welrovik.ultralabtools.tasks.GetStoreDataTask;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseAbstractService extends Service {

    /**
     * Holds callers waiting on the in-flight store-list request; a non-empty list means a task is
     * running. It is cleared only in the task's success callback, so until success arrives every
     * later call just queues.
     */
    private List<OnCompleteListener<List<StoreModel>>> storeListeners = new ArrayList<>();
    private List<OnCompleteListener<List<StoreDetailModel>>> storeDetailsListeners = new ArrayList<>();
    protected static final String TAG = "logd";
    /**
     * One binder per service instance, handed to every client that binds.
     */
    private ServiceBinder binder = new ServiceBinder();

    public BaseAbstractService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Installs the crash reporter as the process-wide default handler for uncaught exceptions
        // on any thread.
        Thread.setDefaultUncaughtExceptionHandler(UltralabExceptionReporter.getInstance(this));
        super.onCreate();
    }

    public void getStoreData(final OnCompleteListener<List<StoreModel>> listener) {

        // The check and the add hold the same lock as the delivery below, so a listener is never
        // queued on a list that has just been answered.
        synchronized (storeListeners) {
            if (storeListeners.size() == 0) {
                storeListeners.add(listener);

                // The task gets the wrapper listener rather than the caller's, so the result fans
                // out to every caller queued by then.
                Executor.execute(new GetStoreDataTask(new OnCompleteListener<List<StoreModel>>() {
                    @Override
                    public void success(List<StoreModel> result) {
                        synchronized (storeListeners) {
                            // Iterates a copy and clears the shared list first. A callback that
                            // calls getStoreData again then starts a fresh request instead of
                            // modifying the list being iterated, and is kept for its result.
                            ArrayList<OnCompleteListener<List<StoreModel>>> local = new ArrayList<>(storeListeners);
                            storeListeners.clear();
                            for (OnCompleteListener<List<StoreModel>> l : local) {
                                l.success(result);
                            }
                        }
                    }
                }, UltralabApp.uniqueDeviceId));
            } else {
                storeListeners.add(listener);
            }
        }
    }

    public void getStoreDetailData(String filterId, final OnCompleteListener<List<StoreDetailModel>> listener) {

        // One lock for the check, the add and the delivery, as in getStoreData.
        synchronized (storeDetailsListeners) {
            // Coalescing ignores filterId: a caller that joins a pending request receives the
            // result for the filterId of the request already running, whatever filterId it passed.
            if (storeDetailsListeners.size() == 0) {
                storeDetailsListeners.add(listener);

                Executor.execute(new GetDetailTask(new OnCompleteListener<List<StoreDetailModel>>() {
                    @Override
                    public void success(List<StoreDetailModel> result) {
                        synchronized (storeDetailsListeners) {
                            List<OnCompleteListener<List<StoreDetailModel>>> local = new ArrayList<>(storeDetailsListeners);
                            storeDetailsListeners.clear();
                            for (OnCompleteListener<List<StoreDetailModel>> l : local) {
                                l.success(result);
                            }
                        }
                    }
                }, UltralabApp.uniqueDeviceId, filterId));
            } else {
                storeDetailsListeners.add(listener);
            }
        }
    }

    public void getBackgrounds(final DownloadListener listener) {
        // Creates the backgrounds cache folder if it is absent, before the task writes into it.
        File folder = new File(UltralabApp.getCacheDirectory() + "/backgrounds");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Each callback forwards straight to listener, so listener must not be null.
        Executor.execute(new DownloadBackgroundsTask(new DownloadListener() {
            @Override
            public void onProgressUpdate(int progress) {
                listener.onProgressUpdate(progress);
            }

            @Override
            public void onDownloadError(String reason) {
                listener.onDownloadError(reason);
            }

            @Override
            public void success(List<File> result) {
                listener.success(result);
            }
        }, folder));
    }

    /**
     * A null or empty list reports an error at once and starts no task. Otherwise every pack in
     * the list goes into one folder named after the first entry's pack title. The listener null
     * checks cover only these early errors; the wrapper handed to the task calls it unchecked, so
     * a non-null listener is required once a download starts.
     */
    public void downloadPack(final List<StoreDetailModel> storeDetailList, final DownloadListener listener) {
        if (storeDetailList == null || storeDetailList.isEmpty()) {
            if (listener != null) listener.onDownloadError("Error when downloading");
        } else {
            final File packsFolder = new File(UltralabApp.getCacheDirectory() + "/filtersPacks");
            final File folder = new File(UltralabApp.getCacheDirectory() + "/filtersPacks/" + storeDetailList.get(0).getPackTitle());
            // Rejects titles that resolve outside filtersPacks, such as one with ".." segments,
            // before any folder is created.
            if (!isWithinFolder(packsFolder, folder)) {
                if (listener != null) listener.onDownloadError("Error when downloading");
                return;
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }

            Executor.execute(new DownloadPackTask(new DownloadListener() {
                @Override
                public void onProgressUpdate(int progress) {
                    listener.onProgressUpdate(progress);
                }

                @Override
                public void onDownloadError(String reason) {
                    listener.onDownloadError(reason);
                }

                @Override
                public void success(List<File> result) {
                    // Persistence runs before the caller is notified, so the listener sees the
                    // packs already saved; an exception from saveDownloadedFilters would skip the
                    // listener.
                    saveDownloadedFilters(storeDetailList, folder);
                    listener.success(result);
                }
            }, storeDetailList, folder));
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and accepts the child if it
     * is the base itself or lies below it. The separator is appended so that a sibling sharing a
     * prefix fails: with base /c/filtersPacks, the path /c/filtersPacksX does not start with
     * /c/filtersPacks/. If either path cannot be resolved, the answer is false.
     */
    private static boolean isWithinFolder(File base, File child) {
        try {
            String basePath = base.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unlike the store requests, gift checks and id lookups are not coalesced; each call starts
     * its own task.
     */
    public void checkGift(String giftId, OnCompleteListener<String> listener) {
        Executor.execute(new CheckGiftTask(giftId, listener));
    }

    public void getIds(OnCompleteListener<List<String>> listener, String id) {
        Executor.execute(new GetIdsTask(listener, id));
    }

    public abstract List<String> getInstalledPacks();

    /**
     * Called from the download task's success callback with the requested packs and the folder
     * they were written to, before the caller's listener runs.
     */
    protected abstract void saveDownloadedFilters(List<StoreDetailModel> packs, File folder);

    /**
     * Lets a client in the same process cast the IBinder from onBind and call getService to use
     * this instance directly.
     */
    public class ServiceBinder extends Binder {
        public BaseAbstractService getService() {
            return BaseAbstractService.this;
        }
    }

    /**
     * The bound on T lets an implementer receive the concrete service subclass without casting.
     */
    public interface Requester<T extends BaseAbstractService> {
        void requestService(T service);
    }
}
