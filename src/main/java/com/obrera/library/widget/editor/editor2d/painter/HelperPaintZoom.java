/*
 * Draws live previews of a pinch zoom and commits the zoom when the gesture ends. onZoomChanged
 * reads the shared zoom state under data.lock and gets a clamped scale from a
 * HelperPaintZoomScaleCounter, built once per gesture from the matrix at its start. It then either
 * redraws the cached scene bitmap scaled about the zoom center or, when zooming finishes, folds
 * the scale into the matrix and resets. When zooming out, a second bitmap rendered once at the
 * minimum zoom fills the screen strips that the scaled main bitmap no longer covers.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

class HelperPaintZoom {

	private final PointF zoomCenter = new PointF();
	private final Matrix matrixTemp = new Matrix();
	private final Matrix matrixTemp2 = new Matrix();
	private final Matrix matrixTemp3 = new Matrix();
	private float zoomOld = 1;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean initializedBigImage = false;
	private HelperPaintZoomScaleCounter scaleCounter = null;
	private final Rect tempRect = new Rect();
	private final Rect tempRectBounds = new Rect();
	private final RectF tempRectBoundsSmall = new RectF();
	private final HelperMatrix helperMatrix;

	HelperPaintZoom(final HelperMatrix helperMatrix) {
		this.helperMatrix = helperMatrix;
	}

	boolean onZoomChanged(
			final Painter painter,
			final Painter.CanvasAndBitmaps canvasAndBitmaps,
			final Data data,
			final Matrix matrix,
			final int canvasWidth, final int canvasHeight) {
		float scale;
		synchronized (data.lock) {
			// zooming: 0 - idle, 1 - in progress, 2 - finished
			if (data.zooming == 0 || data.zooming == 1 && zoomOld == data.zoom) {
				return false;
			}
			zoomCenter.set(data.zoomCenter);
			// Built once per gesture, so its base scale and limits come from the matrix before any
			// of this gesture's scale is applied.
			if (scaleCounter == null) {
				scaleCounter = new HelperPaintZoomScaleCounter(data, matrix, zoomCenter, canvasWidth, canvasHeight);
			}
			zoomOld = data.zoom;
			scale = scaleCounter.getScale(data.zoom);
			// On finish the scale is applied to matrix permanently, the per-gesture state is
			// cleared and a full redraw is requested; false means no preview frame was drawn.
			if (data.zooming == 2) {
				initializedBigImage = false;
				scaleCounter = null;
				matrixTemp.setScale(scale, scale, zoomCenter.x, zoomCenter.y);
				matrix.postConcat(matrixTemp);
				data.zooming = 0;
				helperMatrix.setMatrix(matrix, canvasWidth, canvasHeight, data.sceneBounds.width(), data.sceneBounds.height(), data);
				data.invalidate();
				return false;
			}
			if (data.zooming != 1) {
				return true;
			}
			matrixTemp.setScale(scale, scale, zoomCenter.x, zoomCenter.y);
		}
		painter.initializeCanvasBitmap(canvasAndBitmaps);
		Canvas canvas = data.canvasProvider.lock();
		if (canvas != null) {
			canvas.drawColor(Color.WHITE);
			// Below 1 the scaled main bitmap shrinks and leaves uncovered borders.
			if (scale < 1) {
				if (!initializedBigImage) {
					initializedBigImage = true;
					matrixTemp3.set(matrix);
					// Scaling by zoomLimits.x over the base scale renders this bitmap at the
					// absolute minimum zoom; with a base of 2 and a limit of 0.5 the post-scale is
					// 0.25.
					matrixTemp3.postScale(data.zoomLimits.x / scaleCounter.scaleMatrix, data.zoomLimits.x / scaleCounter.scaleMatrix, zoomCenter.x, zoomCenter.y);
					canvasAndBitmaps.canvasBitmap2.drawColor(Color.WHITE);
                    painter.drawOnCanvasPictureClipped(canvasAndBitmaps.canvasBitmap2, false, matrixTemp3);
				}
				// Brings the minimum-zoom bitmap up to the current absolute scale: with a base of
				// 2, a limit of 0.5 and a scale of 0.8 this factor is 3.2, and 0.5 × 3.2 gives
				// 1.6, which equals 2 × 0.8.
				matrixTemp2.setScale(scaleCounter.scaleMatrix * scale / data.zoomLimits.x, scaleCounter.scaleMatrix * scale / data.zoomLimits.x, zoomCenter.x, zoomCenter.y);
				drawBigImage(canvas, canvasAndBitmaps.bitmap2, matrixTemp2, canvasWidth, canvasHeight, getBoundsImageSmallScaled(canvasAndBitmaps.bitmap, matrixTemp));
			}
			// The main bitmap is drawn last so it covers the coarser image where the two overlap.
			canvas.drawBitmap(canvasAndBitmaps.bitmap, matrixTemp, paint);
			data.canvasProvider.unlock(canvas);
		}
		return true;
	}

	/**
	 * Returns a shared Rect that the next call overwrites.
	 */
	private Rect getBoundsImageSmallScaled(final Bitmap bitmap, Matrix matrix) {
		tempRectBoundsSmall.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(tempRectBoundsSmall);
		tempRectBoundsSmall.round(tempRectBounds);
		return tempRectBounds;
	}

	private void drawBigImage(final Canvas canvas,
							  final Bitmap bitmap,
							  final Matrix matrix,
							  final int canvasWidth, final int canvasHeight,
							  final Rect boundsSmallImage) {
		// The left and right strips span the full height, and the top and bottom strips fit
		// between them. Each strip reaches 1 pixel into the main bitmap's area to hide rounding
		// seams.
		if (boundsSmallImage.left > 0) {
			tempRect.set(0, 0, boundsSmallImage.left + 1, canvasHeight);
			drawBigImageClipped(canvas, bitmap, matrix, tempRect);
		}
		if (boundsSmallImage.right < canvasWidth) {
			tempRect.set(boundsSmallImage.right - 1, 0, canvasWidth, canvasHeight);
			drawBigImageClipped(canvas, bitmap, matrix, tempRect);
		}
		if (boundsSmallImage.top > 0) {
			tempRect.set(boundsSmallImage.left, 0, boundsSmallImage.right, boundsSmallImage.top + 1);
			drawBigImageClipped(canvas, bitmap, matrix, tempRect);
		}
		if (boundsSmallImage.bottom < canvasHeight) {
			tempRect.set(boundsSmallImage.left, boundsSmallImage.bottom - 1, boundsSmallImage.right, canvasHeight);
			drawBigImageClipped(canvas, bitmap, matrix, tempRect);
		}
	}

	private void drawBigImageClipped(final Canvas canvas, final Bitmap bitmap, final Matrix matrix, final Rect clip) {
		// save and restore keep each clip from narrowing later draws.
		canvas.save();
		canvas.clipRect(clip);
		canvas.drawBitmap(bitmap, matrix, paint);
		canvas.restore();
	}

}
