/*
 * Draws an optional rule-of-thirds grid and optional bars that mask a portrait view down to a
 * centred square. onMeasure stores the view size and its shorter side, and onDraw lays everything
 * out from those values. The setters only flip a flag and request a redraw. When crop is on, the
 * grid is moved into the square area so its lines divide the visible region rather than the whole
 * view.
 */
package com.welrovik.gifstory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welrovik.gifstory.R;
import com.welrovik.ultralabtools.utils.Utils;

public class GridView extends View {

    private Paint gridPaint;
    private Paint cropPaint;

    private boolean showGrid = false;
    private boolean showCrop = false;

    private int width, height;
    /**
     * Side of the square crop area, the shorter view dimension.
     */
    private int min;
    /**
     * Stroke width in pixels; the lower crop bar is also extended past the bottom edge by this
     * amount.
     */
    private int gridWidth;

    public GridView(Context context) {
        super(context);
        initialize();
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.WHITE);
        gridPaint.setAlpha(200);
        gridPaint.setStyle(Paint.Style.FILL);

        cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cropPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        cropPaint.setStyle(Paint.Style.FILL);

        // Line thickness is 1dp.
        gridWidth = (int) Utils.dpToPx(1, getContext());
        gridPaint.setStrokeWidth(gridWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        min = Math.min(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showGrid) {
            if (!showCrop) {
                // Thirds of each side; a 1080x1920 view gets horizontal lines at y 640 and 1280
                // and vertical ones at x 360 and 720.
                float step = height / 3f;
                float columnStep = width / 3f;
                canvas.drawLine(0, step, width, step, gridPaint);
                canvas.drawLine(0, 2 * step, width, 2 * step, gridPaint);
                canvas.drawLine(columnStep, 0, columnStep, height, gridPaint);
                canvas.drawLine(2 * columnStep, 0, 2 * columnStep, height, gridPaint);
            } else {
                // save and restore keep the translation from shifting the crop bars drawn
                // afterwards.
                canvas.save();
                // Moves the origin to the top of the square; for 1080x1920 the shift is 420, so
                // the horizontal lines land at y 780 and 1140.
                canvas.translate(0, (height - width) * 0.5f);
                float step = min / 3f;
                float columnStep = min / 3f;
                canvas.drawLine(0, step, width, step, gridPaint);
                canvas.drawLine(0, 2 * step, width, 2 * step, gridPaint);
                canvas.drawLine(columnStep, 0, columnStep, height, gridPaint);
                canvas.drawLine(2 * columnStep, 0, 2 * columnStep, height, gridPaint);
                canvas.restore();
            }
        }

        if (showCrop) {
            // Only views taller than wide get bars; square and landscape views show no mask.
            if (width != height) {
                if (height > width) {
                    // For a 1080x1920 view, delta is 420, giving bars at 0–420 and 1500–1920.
                    float delta = (height - width) * 0.5f;
                    canvas.drawRect(0, 0, width, delta, cropPaint);
                    canvas.drawRect(0, height - delta, width, height + gridWidth, cropPaint);
                }
            }
        }
    }

    public boolean isShowCrop() {
        return showCrop;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setShowCrop(boolean showCrop) {
        this.showCrop = showCrop;
        invalidate();
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        invalidate();
    }

}
