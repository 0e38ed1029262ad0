/*
 * Keeps the filter packs stored through ActiveAndroid and hands them, with the list of files in
 * the photo cache, to callers through OnCompleteListener. On the first start the packs bundled in
 * the assets "filters" folder are imported into the database and the first-start flag is cleared;
 * later starts only load them. Downloaded packs come in through saveDownloadedFilters and are
 * stored the same way. getAll and getGalleryItems share one pattern: the first caller starts the
 * work, callers arriving meanwhile are queued, and when the result is ready every queued listener
 * gets it and the queue is emptied. The field all caches the loaded packs and installedPacks holds
 * their names.
 */
package com.welrovik.gifstory.service;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.welrovik.gifstory.Constants;
import com.welrovik.gifstory.app.GifstoryApp;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ServiceHelper extends BaseAbstractService implements Constants{
    /**
     * Null means the packs are not loaded or the cache was dropped; getAll then reloads them.
     */
    private List<FiltersPackModel> all = null;
    private List<String> installedPacks = new ArrayList<>();
    private List<OnCompleteListener<List<FiltersPackModel>>> dataListeners = new ArrayList<>();
    private List<OnCompleteListener<List<GalleryItem>>> galleryListeners = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(BaseConstants.PREF_FIRST_START, true)) {
            saveInstalledFilters();
        } else {
            retrieveAllPacks();
        }
    }

    public void retrieveAllPacks(){
        // The query runs on the calling thread, so this blocks until every pack row is read.
        all = new Select().from(FiltersPackModel.class).execute();
        // Rebuilt from the new query, so names of packs loaded before are not listed twice.
        installedPacks.clear();
        for (FiltersPackModel p: all)
            installedPacks.add(p.getPackName());

        // Emptying the queue lets later getAll calls answer from the cache.
        synchronized (dataListeners) {
            for (OnCompleteListener<List<FiltersPackModel>> l: dataListeners) {
                l.success(all);
            }
            dataListeners.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each subfolder of assets/filters is one pack and each file in it one filter, apart from a
     * file whose name has "preview_image" in lower or upper case, which becomes the pack's
     * preview. Everything runs in one transaction; if listing the assets throws IOException the
     * transaction is never marked successful, so endTransaction does not commit it.
     */
    private void saveInstalledFilters(){
        try
        {
            ActiveAndroid.beginTransaction();
            String filtersFolder = "filters";
            AssetManager manager = getAssets();
            String[] list = manager.list(filtersFolder);
            for (String packName: list) {
                String[] filters = manager.list(filtersFolder + File.separator + packName);
                FiltersPackModel packModel = new FiltersPackModel();
                // For example a folder "retro_filters" gives the pack name "retro " with a space
                // where the suffix was; the filters below keep the raw folder name.
                packModel.setPackName(packName.replaceAll("_" + filtersFolder, " "));
                packModel.setFromAssets(true);
                // The pack is saved first so the filter rows can refer to it, then saved again
                // once its filter list is set.
                packModel.save();

                List<FilterModel> filterModels = new ArrayList<>();
                // The preview is found in a first pass so every filter below can copy its path,
                // whatever the order of the listed files.
                for (String filter : filters) {
                    if(filter.contains("preview_image") || filter.contains("PREVIEW_IMAGE"))
                        packModel.setPreviewPhoto("file:///android_asset/filters/" +packName + "/" + filter);
                }
                for (String filter : filters) {
                    if(filter.contains("preview_image") || filter.contains("PREVIEW_IMAGE"))
                        continue;
                    FilterModel filterModel = new FilterModel();
                    filterModel.setFromAssets(true);
                    filterModel.setPackName(packName);
                    // The name is the file name up to its first dot, e.g. "sepia.png" gives
                    // "sepia".
                    filterModel.setName(filter.split("\\.")[0]);
                    filterModel.setPath("filters/" + packName + "/" + filter);
                    filterModel.setPackModel(packModel);
                    filterModel.setPreviewPhotoPath(packModel.getPreviewPhoto());
                    filterModels.add(filterModel);
                    filterModel.save();
                }

                packModel.setFilters(filterModels);
                packModel.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }

        // With the flag false, later starts skip this import and only load the stored packs.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(BaseConstants.PREF_FIRST_START, false).apply();

        retrieveAllPacks();
        }

    /**
     * Pack title and icon come from the first entry, so an empty list throws at get(0); the catch
     * below then prints it, nothing is committed, and the packs are still reloaded. The preview is
     * expected as preview_image.png in the given folder.
     */
    @Override
    public void saveDownloadedFilters(List<StoreDetailModel> storeDetailList, File folder){
        try
        {
            ActiveAndroid.beginTransaction();
            List<FilterModel> filterModels = new ArrayList<>();
            FiltersPackModel packModel = new FiltersPackModel();
            packModel.setPackName(storeDetailList.get(0).getPackTitle());
            packModel.setFromAssets(false);
            String s = storeDetailList.get(0).getPackIcon().split("\\.")[storeDetailList.get(0).getPackIcon().split("\\.").length - 1];

            packModel.setPreviewPhoto(folder.getAbsolutePath() + "/preview_image.png");
            packModel.save();


            for (StoreDetailModel detail : storeDetailList) {
                FilterModel filterModel = new FilterModel();
                filterModel.setFromAssets(false);
                filterModel.setPackName(detail.getPackTitle());
                filterModel.setName(detail.getTitle());
                // The extension is the text after the last dot, e.g. "warm.JPEG" gives "JPEG",
                // which becomes "jpg"; the path then joins the filter's title with it, so a title
                // "Warm" gives "<folder>/Warm.jpg".
                String extension = detail.getFile().split("\\.")[detail.getFile().split("\\.").length - 1];
                if (extension.equalsIgnoreCase("jpeg")) {
                    extension = "jpg";
                }
                filterModel.setPath(folder.getAbsolutePath() + "/" + detail.getTitle() +"." + extension);
                filterModel.setPreviewPhotoPath(packModel.getPreviewPhoto());
                filterModel.setPackModel(packModel);
                filterModels.add(filterModel);
                filterModel.save();
            }

            packModel.setFilters(filterModels);
            packModel.save();
            // Drops the cached list; retrieveAllPacks below loads it again with the new pack.
            all = null;

            ActiveAndroid.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();

        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
        retrieveAllPacks();
    }

    /**
     * With an empty queue the cached list is returned at once; without a cache the listener is
     * queued and retrieveAllPacks, which runs on this thread, notifies it before this call
     * returns. The listener is only left waiting when a load is already under way.
     */
    public void getAll(OnCompleteListener<List<FiltersPackModel>> listener) {
        if( dataListeners.size() == 0){
            if(all != null) {
                listener.success(all);
            } else {
                synchronized (dataListeners){
                    dataListeners.add(listener);
                }
                retrieveAllPacks();
            }
        } else {
            synchronized (dataListeners){
                dataListeners.add(listener);
            }
        }
    }

    public void copy(File src, File dst) throws IOException {
        // Both streams close on every path, a failed read or write included.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // FileInputStream.read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }


    /**
     * The first caller starts a background scan of the photo cache directory, the same one
     * GifModel.save writes to; callers arriving during the scan are queued and get the same list.
     */
    public void getGalleryItems(OnCompleteListener<List<GalleryItem>> completeListener) {
        if (galleryListeners.size() == 0){
            synchronized (dataListeners){
                galleryListeners.add(completeListener);
            }

            new AsyncTask<Void, List<GalleryItem>, List<GalleryItem>>(){
                @Override
                protected List<GalleryItem> doInBackground(Void... params) {
                    List<GalleryItem> galleryItems = new ArrayList<>();
                    File[] files = GifstoryApp.getPhotoCacheDirectory().listFiles();
                    // listFiles() has no set order, so the files go oldest first before reversing.
                    Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                    for (File f: files) {
                        // Every entry in the directory becomes an item, with no filter on name or
                        // type.
                        GalleryItem item = new GalleryItem(f.getAbsolutePath());
                        galleryItems.add(item);
                    }
                    // Newest first: the reverse of the oldest-first order above.
                    Collections.reverse(galleryItems);
                    return galleryItems;
                }

                @Override
                protected void onPostExecute(List<GalleryItem> galleryItems) {
                    super.onPostExecute(galleryItems);
                    synchronized (galleryListeners) {
                        for (OnCompleteListener<List<GalleryItem>> l: galleryListeners) {
                            l.success(galleryItems);
                        }
                        // An empty queue tells the next call that no scan is running, so it starts
                        // a new one.
                        galleryListeners.clear();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            synchronized (dataListeners){
                galleryListeners.add(completeListener);
            }
        }
    }

    @Override
    public List<String> getInstalledPacks() {
        return installedPacks;
    }
}
