package com.welrovik.ultralabtools.gpu;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * A GPUImage filter whose effect is mixed with the original image by an intensity from 0 to 1.
 * getFilter() gives the filter to put into a group.
 */
public abstract class AbstractIntensityGpuImageFilter<T extends GPUImageEmptyFilter> extends GPUImageFilter {
    protected float intensity = 1f;

    public abstract T getFilter();

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
