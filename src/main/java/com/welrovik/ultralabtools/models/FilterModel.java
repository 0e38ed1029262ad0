/*
 * Persists one image filter, either an .acv tone-curve file or a lookup image, read from the app's
 * assets or from a file path. It turns that data into a GPU filter on demand. The synchronous
 * getFilter builds a fresh filter from the path on every call. The callback version runs that
 * build in the background for one batch of queued listeners at a time. Fields without a column,
 * such as the preview photo path, the last built filter and the selection flag, live only in
 * memory, and GPUFilterTransformation builds its cache key from toString.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.welrovik.ultralabtools.gpu.AbstractIntensityGpuImageFilter;
import com.welrovik.ultralabtools.gpu.GPUImageEmptyFilter;
import com.welrovik.ultralabtools.gpu.GPUImageLookupFilterIntense;
import com.welrovik.ultralabtools.gpu.GPUImageToneCurveFilterIntensity;
import com.welrovik.ultralabtools.tasks.Executor;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@Table(name = "Filters")
public class FilterModel extends Model {
    @Column(name = "name")
    private String name;
    @Column(name = "path")
    private String path;
    @Column(name = "packName")
    private String packName;
    @Column(name = "fromAssets")
    private boolean fromAssets = false;
    /**
     * Holds the owning pack; FiltersPackModel.getFilters looks filters up by this column name.
     */
    @Column(name = "FiltersPackModel")
    private FiltersPackModel packModel;

    /**
     * Not a column; FiltersPackModel.getFilters sets it from the pack's preview photo each time it
     * is called.
     */
    private String previewPhotoPath;

    /**
     * Callers waiting for the background load in progress; empty when none is running.
     */
    private List<OnCompleteListener<AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter>>> filterListeners = new ArrayList<>();

    /**
     * Last filter built by the synchronous getFilter; each call replaces it.
     */
    private AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> filter;

    private boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        isSelected = selected;
    }

    public void getFilter(final Context context, OnCompleteListener<AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter>> listener)
    {
        // Only the first caller starts a load, and callers arriving before it finishes join the
        // queue and get the same filter. Nothing is kept after delivery, so a later call loads the
        // file again.
        if (filterListeners.size() == 0) {
            synchronized (filterListeners) {
                filterListeners.add(listener);
            }
            Executor.execute(new AsyncTask<Void, AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter>, AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter>>()
            {
                @Override
                protected AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> doInBackground(Void... params)
                {
                    // Runs the synchronous getFilter below off the calling thread.
                    return getFilter(context);
                }

                @Override
                protected void onPostExecute(AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> loadedFilter)
                {
                    super.onPostExecute(loadedFilter);
                    synchronized (filterListeners)
                    {
                        for (OnCompleteListener<AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter>> l : filterListeners) {
                            l.success(loadedFilter);
                        }
                        // Clearing the queue lets the next call start a new load.
                        filterListeners.clear();

                    }
                }
            }, new Void[]{});
        } else {
            synchronized (filterListeners) {
                filterListeners.add(listener);
            }
        }
    }

    public AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> getFilter(Context context) {
        // Locking on the model keeps two loads from writing the filter field at the same time.
        synchronized (this) {

            // A null path gives an empty filter without touching the filter field.
            if (path == null) return new GPUImageEmptyFilter();
            // The extension is the text after the last dot, compared case-insensitively.
            // "curves/Warm.ACV" gives "ACV" and a tone-curve filter, and "lut.png" gives "png" and
            // a lookup filter. A path with no dot is compared whole, so it also becomes a lookup
            // filter.
            boolean acv = path.split("\\.")[path.split("\\.").length - 1].equalsIgnoreCase("acv");
            filter = acv ? new GPUImageToneCurveFilterIntensity() : new GPUImageLookupFilterIntense();

            // Asset paths are relative to the app's assets folder; other paths are opened as
            // files.
            if (fromAssets) {
                // The stream closes whether or not the file parses.
                try (InputStream is = context.getAssets().open(path)) {
                    if (acv) {
                        ((GPUImageToneCurveFilterIntensity) filter).setFromCurveFileInputStream(is);
                    } else {
                        ((GPUImageLookupFilterIntense) filter).setBitmap(BitmapFactory.decodeStream(is));
                    }
                } catch (Throwable e) {
                    // Load failures are only printed or ignored, and the filter is returned
                    // anyway. A lookup filter can therefore come back without a bitmap, which
                    // GPUFilterTransformation checks before using it.
                    e.printStackTrace();
                }
            } else {
                if (acv) {
                    try (InputStream is = new FileInputStream(new File(path))) {
                        ((GPUImageToneCurveFilterIntensity) filter).setFromCurveFileInputStream(is);
                    } catch (Throwable ignored) {
                    }
                } else {

                    // BitmapFactory.decodeFile returns null when the file is missing or can't be
                    // decoded, leaving the lookup filter without an image rather than throwing.
                    try {
                        ((GPUImageLookupFilterIntense) filter).setBitmap(BitmapFactory.decodeFile(path));
                    } catch (Throwable ignored) {
                    }

                }
            }
            return filter;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public void setPackModel(FiltersPackModel packModel) {
        this.packModel = packModel;
    }


    @Override
    public String toString() {
        // Every field printed here goes into GPUFilterTransformation cache keys, so changing this
        // output or any of these values changes which cached images match. isSelected is left out,
        // so selecting a filter keeps its key.
        final StringBuffer sb = new StringBuffer("FilterModel{");
        sb.append("fromAssets=").append(fromAssets);
        sb.append(", name='").append(name).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", packName='").append(packName).append('\'');
        sb.append(", previewPhotoPath='").append(previewPhotoPath).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void setPreviewPhotoPath(String previewPhotoPath) {
        this.previewPhotoPath = previewPhotoPath;
    }

    public String getPreviewPhotoPath() {
        return previewPhotoPath;
    }

}
