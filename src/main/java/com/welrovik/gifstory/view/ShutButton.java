/*
 * Draws a round shutter button: a gradient drawable in the centre, a full ring in the primary
 * colour, and over it a gradient arc that grows clockwise from the top as progress rises.
 * onMeasure stores the size, the centre and a unit equal to 1/44 of the shorter side, and it
 * rotates the gradient about that centre. onDraw sizes the drawable, strokes and ring from those
 * values, so the button scales with its layout. setProgress clamps its input and redraws.
 */
package com.welrovik.gifstory.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.welrovik.gifstory.R;

public class ShutButton extends View {

	/**
	 * Progress steps from 0 to 60, each worth 6 degrees of arc, so 60 closes the circle.
	 */
	private int progress = 0;

	private int width, height;
	private float centerX, centerY;
	private int min;
	/**
	 * A 132 px button gives a unit of 3 px.
	 */
	private float unit;

	private Drawable drawable;

	private Paint anglePaint;
	private Paint colorAnglePaint;
	private Matrix rotationMatrix;

	public ShutButton(Context context) {
		super(context);
		initialize();
	}

	public ShutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ShutButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		min = Math.min(width, height);
		unit = (float) min / 44f;

		centerX = width * 0.5f;
		centerY = height * 0.5f;
		// The gradient turns about the centre, known only once the button is measured.
		rotationMatrix.setRotate(45, centerX, centerY);
	}

	private void initialize() {
		drawable = getResources().getDrawable(R.drawable.fab_gradient);

		anglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		anglePaint.setColor(getResources().getColor(R.color.colorPrimary));
		anglePaint.setStyle(Paint.Style.STROKE);

		colorAnglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		colorAnglePaint.setStyle(Paint.Style.STROKE);
		colorAnglePaint.setStrokeCap(Paint.Cap.ROUND);

		rotationMatrix = new Matrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The centre drawable is 12 units square; at a unit of 3 that is 36 px.
		drawable.setBounds((int) (centerX - unit * 6), (int) (centerY - unit * 6), (int) (centerX + unit * 6), (int) (centerY + unit * 6));
		drawable.draw(canvas);

		anglePaint.setStrokeWidth(unit * 2f);
		colorAnglePaint.setStrokeWidth(unit * 2f);

		int[] shaderColors = new int[]{getResources().getColor(R.color.fab_start_color), getResources().getColor(R.color.fab_end_color)};
		float[] positions = new float[]{0, 1};
		// Rebuilt on every draw from the current size; MIRROR tiling reflects the colours beyond
		// the diagonal of the min square.
		LinearGradient shader = new LinearGradient(0, 0, min, min, shaderColors, positions, Shader.TileMode.MIRROR);
		shader.setLocalMatrix(rotationMatrix);
		colorAnglePaint.setShader(shader);

		canvas.drawArc(getOval(), 0, 360, false, anglePaint);
		// A start angle of -90 is twelve o'clock; progress 15 sweeps 90 degrees to three o'clock.
		canvas.drawArc(getOval(), -90, progress * 6, false, colorAnglePaint);
	}

	@NonNull
	private RectF getOval() {
		// The diameter is reduced by one stroke width, so the stroke, which is centred on the
		// path, reaches exactly the shorter side and is not clipped.
		float size = min - unit * 2f;
		return new RectF(centerX - size * 0.5f, centerY - size * 0.5f, centerX + size * 0.5f, centerY + size * 0.5f);
	}

	/**
	 * @param progress from 0 to 60
	 */
	public void setProgress(int progress) {
		// Negative input becomes 0, and the next line caps values above 60.
		if (progress < 0) {
			progress = 0;
		}
		this.progress = progress > 60 ? 60 : progress;
		invalidate();
	}

}
