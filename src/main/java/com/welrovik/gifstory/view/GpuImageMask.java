package com.welrovik.gifstory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welrovik.gifstory.R;

/**
 * Paints the bars left beside or above and below an image that is fitted inside this view, using
 * colorPrimaryDark.
 */
public class GpuImageMask extends View {

    /**
     * Both start at 1 so the scale divisions in onDraw have a nonzero divisor before
     * setImageBounds() is called.
     */
    private float imageWidth = 1, imageHeight = 1;
    private float width, height;

    private Paint paint;

    public GpuImageMask(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        paint.setStyle(Paint.Style.FILL);
    }

    public GpuImageMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        paint.setStyle(Paint.Style.FILL);
    }

    public GpuImageMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the spec sizes, not the measured dimensions, for use in onDraw.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setImageBounds(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Images whose shape is taller than the view's are fitted to the view height and masked at
        // the left and right. All others are fitted to the width and masked at the top and bottom.
        // For example, a 1080x1920 view with a 480x1280 image gives scale 1.5 and a fitted width
        // of 720, so each side bar is 180; a 500x510 image fills the width instead.
        if (imageHeight * width > imageWidth * height) {
            RectF rf = new RectF();
            float scale = height / imageHeight;
            rf.left = 0;
            rf.top = 0;
            rf.right = (width - imageWidth * scale) * 0.5f;
            rf.bottom = height;
            canvas.drawRect(rf, paint);

            rf.left = width - (width - imageWidth * scale) * 0.5f;
            rf.top = 0;
            rf.right = width;
            rf.bottom = height;
            canvas.drawRect(rf, paint);
        } else {
            RectF rf = new RectF();
            float scale = width / imageWidth;
            rf.left = 0;
            rf.top = 0;
            rf.right = width;
            rf.bottom = (height - imageHeight * scale) * 0.5f;
            canvas.drawRect(rf, paint);

            rf.left = 0;
            rf.top = height - (height - imageHeight * scale) * 0.5f;
            rf.right = width;
            rf.bottom = height;
            canvas.drawRect(rf, paint);
        }
    }
}
