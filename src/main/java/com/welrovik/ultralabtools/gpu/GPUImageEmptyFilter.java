/*
 * A pass-through GPU filter that can also wrap another GPUImageFilter: with a target,
 * initialisation, drawing and destruction are handed to it, so a subclass draws as that filter
 * while keeping this intensity type.
 */
package com.welrovik.ultralabtools.gpu;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Draws the image unchanged. Subclasses hand the drawing to one of GPUImage's own filters.
 */
public class GPUImageEmptyFilter extends AbstractIntensityGpuImageFilter<GPUImageEmptyFilter> {
    private final GPUImageFilter target;

    public GPUImageEmptyFilter() {
        this(null);
    }

    protected GPUImageEmptyFilter(GPUImageFilter target) {
        this.target = target;
    }

    @Override
    public GPUImageEmptyFilter getFilter() {
        return this;
    }

    @Override
    public void onInit() {
        // With a target, only the target is initialised; ifNeedInit does that once.
        if (target == null) {
            super.onInit();
        } else {
            target.ifNeedInit();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Kept on this filter as well as the target so both hold the output size.
        super.onOutputSizeChanged(width, height);
        if (target != null) {
            target.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (target == null) {
            super.onDraw(textureId, cubeBuffer, textureBuffer);
        } else {
            target.onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The target is destroyed along with this filter, since this filter owns it.
        if (target != null) {
            target.destroy();
        }
    }
}
