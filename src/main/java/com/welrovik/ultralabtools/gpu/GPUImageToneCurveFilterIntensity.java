package com.welrovik.ultralabtools.gpu;

import android.graphics.PointF;

import java.io.InputStream;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

/**
 * GPUImage's tone curve filter (curves read from an .acv file), mixed with the original by the
 * intensity: each control point moves from the straight line toward the curve by that share.
 */
public class GPUImageToneCurveFilterIntensity extends GPUImageEmptyFilter {
    private final Curve curve;

    public GPUImageToneCurveFilterIntensity() {
        this(new Curve());
    }

    private GPUImageToneCurveFilterIntensity(Curve curve) {
        super(curve);
        this.curve = curve;
    }

    public void setFromCurveFileInputStream(InputStream input) {
        curve.setFromCurveFileInputStream(input);
    }

    @Override
    public void setIntensity(float intensity) {
        super.setIntensity(intensity);
        curve.intensity = intensity;
        if (curve.isInitialized()) {
            curve.onInitialized();
        }
    }

    /**
     * GPUImage hands each channel's points from the file to these setters when the filter starts;
     * the file's points are kept, so a new intensity mixes them again.
     */
    private static class Curve extends GPUImageToneCurveFilter {
        private float intensity = 1f;
        private final PointF[][] filePoints = new PointF[4][];

        @Override
        public void setFromCurveFileInputStream(InputStream input) {
            Arrays.fill(filePoints, null);
            super.setFromCurveFileInputStream(input);
        }

        private PointF[] mix(int channel, PointF[] points) {
            if (filePoints[channel] == null) {
                filePoints[channel] = points;
            }
            PointF[] source = filePoints[channel];
            PointF[] mixed = new PointF[source.length];
            for (int i = 0; i < source.length; i++) {
                mixed[i] = new PointF(source[i].x, source[i].x + (source[i].y - source[i].x) * intensity);
            }
            return mixed;
        }

        @Override
        public void setRgbCompositeControlPoints(PointF[] points) {
            super.setRgbCompositeControlPoints(mix(0, points));
        }

        @Override
        public void setRedControlPoints(PointF[] points) {
            super.setRedControlPoints(mix(1, points));
        }

        @Override
        public void setGreenControlPoints(PointF[] points) {
            super.setGreenControlPoints(mix(2, points));
        }

        @Override
        public void setBlueControlPoints(PointF[] points) {
            super.setBlueControlPoints(mix(3, points));
        }
    }
}
