/*
 * Glide bitmap transformation that runs a list of filter models over an image on the GPU. Each
 * call to transform loads every model's filter synchronously through FilterModel.getFilter. It
 * gathers the usable filters into one group and renders the bitmap through GPUImage. If no filter
 * is usable or rendering throws, the input resource comes back untouched. getId joins the models'
 * toString values, so the cache key follows every field those strings include.
 */
package com.welrovik.ultralabtools.gpu.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.ultralabtools.gpu.AbstractIntensityGpuImageFilter;
import com.welrovik.ultralabtools.gpu.GPUImageEmptyFilter;
import com.welrovik.ultralabtools.gpu.GPUImageFilterGroupWrapper;
import com.welrovik.ultralabtools.gpu.GPUImageLookupFilterIntense;
import com.welrovik.ultralabtools.models.FilterModel;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class GPUFilterTransformation implements Transformation<Bitmap> {

    private BitmapPool mBitmapPool;
    private List<FilterModel> items;
    private Context mContext;

    /**
     * Uses the bitmap pool of the Glide instance for this context.
     */
    public GPUFilterTransformation(Context context, FilterModel item) {
        this(context, Glide.get(context).getBitmapPool(), item);
    }

    public GPUFilterTransformation(Context context, BitmapPool pool, FilterModel item) {
        // Keeps the application context rather than the one passed in, so the transformation holds
        // no reference to the caller's context.
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        // A single model is wrapped in a fresh list. The list constructors below keep the caller's
        // list itself, so later changes to that list show up in transform and getId.
        this.items = new ArrayList<>();
        items.add(item);

    }

    public GPUFilterTransformation(Context context, List<FilterModel> items) {
        this(context, Glide.get(context).getBitmapPool(), items);
    }

    public GPUFilterTransformation(Context context, BitmapPool pool, List<FilterModel> items) {
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        this.items = items;
    }


    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        GPUImageFilterGroupWrapper gpuImageFilterGroup = new GPUImageFilterGroupWrapper();
        for (FilterModel item : items) {
            // Models with no path are skipped here, even though FilterModel.getFilter would give
            // an empty filter for them.
            if (item.getPath() == null) continue;
            AbstractIntensityGpuImageFilter<? extends GPUImageEmptyFilter> gpuImageFilter = item.getFilter(mContext);
            // A lookup filter whose image failed to load has a null bitmap and is left out rather
            // than rendered without it.
            if (gpuImageFilter != null && gpuImageFilter.getFilter().getClass() == GPUImageLookupFilterIntense.class) {
                GPUImageLookupFilterIntense f = (GPUImageLookupFilterIntense) gpuImageFilter;
                if (f.getBitmap() != null)
                    gpuImageFilterGroup.addFilter(f);
                continue;
            }
            if (gpuImageFilter != null)
                gpuImageFilterGroup.addFilter(gpuImageFilter.getFilter());
        }

        // With no usable filters the original resource is passed through as it is; a new wrapper
        // of the same bitmap would let Glide recycle the bitmap it goes on showing.
        if (gpuImageFilterGroup.getFilters().isEmpty()) return resource;
        else {
            Bitmap b = null;
            try {
                b = resource.get();
                GPUImage gpuImage = new GPUImage(mContext);
                gpuImage.setImage(b);
                gpuImage.setFilter(gpuImageFilterGroup);
                gpuImageFilterGroup.updateMergedFilters();

                // b now holds the new filtered bitmap; the source bitmap stays with the incoming
                // resource.
                b = gpuImage.getBitmapWithFilterApplied();
            } catch (Throwable e) {
                // Any failure, including errors such as running out of memory, falls back to the
                // unfiltered image.
                return resource;
            }

            // The filtered bitmap gets its own resource tied to the pool, and that resource is
            // what gets returned.
            resource = BitmapResource.obtain(b, mBitmapPool);
        }
        return resource;
    }

    @Override
    public String getId() {
        // Two models give "{FilterModel{...},FilterModel{...},}", trailing comma included. The
        // same filters in another order make a different key.
        StringBuilder builder = new StringBuilder("{");
        for (FilterModel i : items) {
            builder.append(i.toString());
            builder.append(",");
        }

        builder.append("}");
        return builder.toString();
    }
}
