package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Matrix;
import android.graphics.Point;

/**
 * Keeps the view matrix inside its limits and publishes it to Data. The scene spans from 0 to its
 * size in scene units, shown at density times the matrix scale; pan is clamped so the scene keeps
 * covering the canvas, and scale to data.zoomLimits.
 */
class HelperMatrix {

	/**
	 * Scratch copy of the matrix, shared by all calls; the lock on it keeps one call from
	 * overwriting another's values.
	 */
	private final float[] values = new float[9];

	/**
	 * Publishes the matrix after clamping its scale only; used when no canvas size is known.
	 */
	void setMatrix(Matrix matrix, Data data) {
		synchronized (values) {
			matrix.getValues(values);
			clampScale(data);
			matrix.setValues(values);
		}
		// Data gets the matrix after the lock is released, so it never waits on the scratch array.
		data.setMatrix(matrix);
	}

	/**
	 * Applies a pan of delta pixels; delta is changed to the pan actually applied after clamping.
	 */
	void setMatrix(Point delta, Matrix matrix, int width, int height, int sceneWidth, int sceneHeight, Data data) {
		synchronized (values) {
			matrix.getValues(values);
			// The translation before the pan is kept so the pan actually applied can be measured
			// after clamping.
			final float x = values[Matrix.MTRANS_X];
			final float y = values[Matrix.MTRANS_Y];
			values[Matrix.MTRANS_X] += delta.x;
			values[Matrix.MTRANS_Y] += delta.y;
			clamp(width, height, sceneWidth, sceneHeight, data);
			// Example: a pan of -50 that clamping stops at -30 makes delta -30, so the caller
			// shifts only what the matrix moved.
			delta.set(Math.round(values[Matrix.MTRANS_X] - x), Math.round(values[Matrix.MTRANS_Y] - y));
			// The applied pan is whole pixels, so the shifted bitmap and the matrix stay aligned.
			values[Matrix.MTRANS_X] = x + delta.x;
			values[Matrix.MTRANS_Y] = y + delta.y;
			matrix.setValues(values);
		}
		data.setMatrix(matrix);
	}

	void setMatrix(Matrix matrix, int width, int height, int sceneWidth, int sceneHeight, Data data) {
		synchronized (values) {
			matrix.getValues(values);
			clamp(width, height, sceneWidth, sceneHeight, data);
			matrix.setValues(values);
		}
		data.setMatrix(matrix);
	}

	private void clamp(int width, int height, int sceneWidth, int sceneHeight, Data data) {
		clampScale(data);
		// Only MSCALE_X is read; clampScale keeps MSCALE_Y equal to it.
		final float scale = values[Matrix.MSCALE_X];
		values[Matrix.MTRANS_X] = clampTranslation(values[Matrix.MTRANS_X], width, sceneWidth * data.density * scale);
		values[Matrix.MTRANS_Y] = clampTranslation(values[Matrix.MTRANS_Y], height, sceneHeight * data.density * scale);
	}

	private void clampScale(Data data) {
		final float scale = values[Matrix.MSCALE_X];
		final float scaleClamped = Math.max(data.zoomLimits.x, Math.min(data.zoomLimits.y, scale));
		// A zero scale is left as it is rather than raised to the lower limit.
		if (scale != scaleClamped && scale != 0) {
			values[Matrix.MSCALE_X] = scaleClamped;
			values[Matrix.MSCALE_Y] = scaleClamped;
		}
	}

	/**
	 * A scene larger than the canvas may pan until its far edge meets the canvas edge; a smaller
	 * scene stays at the origin.
	 */
	private float clampTranslation(float translation, int canvasSize, float sceneSize) {
		// Example: canvas 1000, scene 400 units at density 2 and scale 1.5 is 1200 px, so
		// translation stays in [-200, 0]. When the scene is smaller, canvasSize - sceneSize is
		// positive and the result is always 0.
		return Math.min(0, Math.max(translation, canvasSize - sceneSize));
	}
}
