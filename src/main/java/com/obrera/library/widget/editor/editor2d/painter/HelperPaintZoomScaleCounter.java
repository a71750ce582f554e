/*
 * Turns a gesture's raw zoom value into a relative scale for the matrix captured at gesture start,
 * clamped so that the absolute scale stays between a computed minimum and data.zoomLimits.y.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Matrix;
import android.graphics.PointF;

class HelperPaintZoomScaleCounter {

	final float scaleMatrix;
	private final float scaleMatrixWithDensity;
	private final float scaleZoomInitial;
	private final PointF limits;

	HelperPaintZoomScaleCounter(
			final Data data,
			final Matrix matrix,
			final PointF zoomCenter,
			final float canvasWidth, final float canvasHeight) {
		float v[] = new float[9];
		matrix.getValues(v);

		scaleMatrix = v[Matrix.MSCALE_X];
		scaleMatrixWithDensity = scaleMatrix * data.density;
		scaleZoomInitial = data.zoomingStart;
		limits = new PointF(
				getScaleMin(v, zoomCenter, data.zoomLimits.x, data.sceneBounds.width(), data.sceneBounds.height(), canvasWidth, canvasHeight),
				data.zoomLimits.y
		);
	}

	float getScale(float zoom) {
		// The absolute scale is the base scale times the zoom ratio: with a base of 2, a limit of
		// 4 and a ratio of 3, the absolute 6 is capped and 2 is returned.
		float scale = (zoom / scaleZoomInitial) * scaleMatrix;
		if (scale > limits.y) {
			return limits.y / scaleMatrix;
		}
		if (scale < limits.x) {
			return limits.x / scaleMatrix;
		}
		return zoom / scaleZoomInitial;
	}

	private float getScaleMin(
			final float[] matrixValues,
			final PointF zoomCenter,
			final float zoomLimitMin,
			final float sceneWidth, final float sceneHeight,
			final float canvasWidth, final float canvasHeight) {
		// Negated translation: how far the scene's left and top edges lie beyond the screen's, in
		// pixels.
		PointF p = new PointF(-matrixValues[2], -matrixValues[5]);
		float min = zoomLimitMin;
		min = Math.max(min, getScaleMinCoordinateLeft(scaleMatrix, zoomCenter.x, p.x));
		min = Math.max(min, getScaleMinCoordinateLeft(scaleMatrix, zoomCenter.y, p.y));
		min = Math.max(min, getScaleMinCoordinateRight(scaleMatrix, zoomCenter.x, p.x, canvasWidth, sceneWidth * scaleMatrixWithDensity));
		min = Math.max(min, getScaleMinCoordinateRight(scaleMatrix, zoomCenter.y, p.y, canvasHeight, sceneHeight * scaleMatrixWithDensity));
		return min;
	}

	private float getScaleMinCoordinateLeft(final float scale, final float zoomCenter, final float p) {
		// Equals scale × center / (center + p), the absolute scale at which shrinking about the
		// center brings the scene edge to the screen edge. With scale 2, center 100 and p 300 that
		// is 0.5; a scene edge already inside the screen counts as p 0 and blocks any zoom-out.
		return zoomCenter / ((zoomCenter + Math.max(0, p)) / scale);
	}

	private float getScaleMinCoordinateRight(final float scale, final float zoomCenter, final float p, final float canvasSize, final float sceneSize) {
		// Mirrors the left case, using the distance from the center to the far screen edge and the
		// scene's overhang past it.
		return getScaleMinCoordinateLeft(scale, canvasSize - zoomCenter, sceneSize - p - canvasSize);
	}

}
