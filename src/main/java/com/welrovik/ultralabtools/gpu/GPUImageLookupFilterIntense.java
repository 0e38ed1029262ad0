/*
 * Wraps GPUImage's lookup filter, keeping the bitmap and intensity in step on this object and on
 * the wrapped filter.
 */
package com.welrovik.ultralabtools.gpu;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

/**
 * GPUImage's lookup-table filter, mixed with the original by the intensity.
 */
public class GPUImageLookupFilterIntense extends GPUImageEmptyFilter {
    private final GPUImageLookupFilter lookup;
    private Bitmap bitmap;

    public GPUImageLookupFilterIntense() {
        this(new GPUImageLookupFilter());
    }

    /**
     * One instance is both the drawing target in the parent and this field, so the setters reach
     * the filter that draws.
     */
    private GPUImageLookupFilterIntense(GPUImageLookupFilter lookup) {
        super(lookup);
        this.lookup = lookup;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The bitmap is also kept here for getBitmap.
        lookup.setBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void setIntensity(float intensity) {
        super.setIntensity(intensity);
        lookup.setIntensity(intensity);
    }
}
