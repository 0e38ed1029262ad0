package com.welrovik.ultralabtools.gpu;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import java.util.ArrayList;

/**
 * GPUImage's filter group, started empty; filters are added one by one and then merged.
 */
public class GPUImageFilterGroupWrapper extends GPUImageFilterGroup {
    public GPUImageFilterGroupWrapper() {
        super(new ArrayList<GPUImageFilter>());
    }
}
