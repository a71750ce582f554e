/*
 * Spinner drawable that fills a fixed closed outline with one color and turns it around the centre
 * of its bounds without end. createPath builds the outline once in a 50-by-50 unit space. draw
 * scales and centres a copy into the current clip bounds, less padding, then rotates the canvas by
 * the animated angle. An ObjectAnimator drives the rotation field through a custom Property whose
 * setter invalidates the drawable, which triggers each redraw, and setVisible starts or ends that
 * animator.
 */
package com.obrera.library.widget.preloader;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;

public class PreloaderDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path;
	private final Path pathTemp = new Path();
	private final Rect bounds = new Rect();
	private final Rect boundsOld = new Rect();
	private final Matrix matrix = new Matrix();
	private final ObjectAnimator animator;
	private final int padding;
	/**
	 * Degrees from 0 to 360, written by the animator through PropertyRotation.
	 */
	private int rotation = 0;

	private static class PropertyRotation extends Property<PreloaderDrawable, Integer> {
		private PropertyRotation() {
			super(Integer.class, "rotation");
		}

		@Override
		public Integer get(PreloaderDrawable view) {
			return view.rotation;
		}

		@Override
		public void set(PreloaderDrawable view, Integer value) {
			view.rotation = value;
			view.invalidateSelf();
		}
	}

	private PreloaderDrawable(@ColorInt int color, int padding) {
		this.padding = padding;

		path = createPath();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);

		// One full turn per 750 ms cycle, eased at both ends of each turn and repeating without
		// end; it starts here in the constructor.
		animator = ObjectAnimator.ofInt(this,
				new PropertyRotation(),
				0,
				360);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.setDuration(750);
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		animator.addUpdateListener(animation -> {
			animation.getAnimatedFraction();
		});

		animator.start();
	}

	public PreloaderDrawable(@ColorInt int color) {
		this(color, 0);
	}

	/**
	 * Padding comes from a dimension resource, converted to whole pixels.
	 */
	public PreloaderDrawable(Context context, @ColorInt int color, @DimenRes int paddingDimension) {
		this(color, context.getResources().getDimensionPixelSize(paddingDimension));
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		// Bounds come from the canvas clip rather than getBounds, then shrink by the padding on
		// every side.
		canvas.getClipBounds(bounds);
		bounds.inset(padding, padding);

		if (!boundsOld.equals(bounds)) {
			prepareTempPath(bounds, path, pathTemp);
		}

		canvas.save();
		// The pivot is the padded bounds' centre, which is also where prepareTempPath centres the
		// outline, so the shape spins in place.
		canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
		canvas.drawPath(pathTemp, paint);
		canvas.restore();
	}

	@Override
	public boolean getPadding(@NonNull Rect padding) {
		// Zero padding is reported as no padding by returning false.
		if (this.padding == 0) {
			return false;
		}

		padding.left += this.padding;
		padding.right -= this.padding;
		padding.top += this.padding;
		padding.bottom -= this.padding;

		return true;
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		final boolean result = super.setVisible(visible, restart);

		// The animation runs only while the drawable is visible.
		if (visible) {
			animator.start();
		} else {
			animator.end();
		}

		return result;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	/**
	 * Starts from the origin, so the offsets act as absolute coordinates and pointf ends at the
	 * given end point.
	 */
	private void cubicReset(Path path, double dx1, double dy1, double dx2, double dy2, double dx3, double dy3, PointF pointf) {
		pointf.set(0, 0);
		cubic(path, dx1, dy1, dx2, dy2, dx3, dy3, pointf);
	}

	/**
	 * Relative cubic Bezier: all three points are offsets from pointf, which then moves to the end
	 * point so the next relative segment starts there; from (44.757, 18.474) the first segment
	 * ends near (45.833, 24.999).
	 */
	private void cubic(Path path, double dx1, double dy1, double dx2, double dy2, double dx3, double dy3, PointF pointf) {
		path.cubicTo(
			(float) (pointf.x + dx1),
			(float) (pointf.y + dy1),
			(float) (pointf.x + dx2),
			(float) (pointf.y + dy2),
			(float) (pointf.x + dx3),
			(float) (pointf.y + dy3)
		);

		pointf.offset((float) dx3, (float) dy3);
	}

	private Path createPath() {
		final Path path = new Path();
		final PointF pointf = new PointF(44.75713f, 18.4738f);
		path.moveTo(pointf.x, pointf.y);

		cubic(path, 0.703583, 2.104, 1.066615, 4.3069, 1.075375, 6.5254, pointf);
		cubicReset(path, 45.833196, 36.5056, 36.506027, 45.8338, 25.0, 45.834, pointf);
		cubicReset(path, 13.493971, 45.8338, 4.1668017, 36.5056, 4.1674927, 25.0, pointf);
		cubicReset(path, 4.1677287, 13.4934, 13.494626, 4.1662, 25.0, 4.166, pointf);
		cubic(path, 3.009117, 0.01, 5.980779, 0.6678, 8.710542, 1.9341, pointf);
		// lineTo takes absolute coordinates and leaves pointf alone; the next call resets pointf
		// anyway.
		path.lineTo(35.441936f, 2.3216f);
		cubicReset(path, 32.176831, 0.8006, 28.61084, 0.0092, 25.0, 0.0, pointf);
		cubicReset(path, 11.193419, 0.0, 0.001, 11.1922, 0.0, 25.0, pointf);
		cubicReset(path, 0.0, 38.8069, 11.192754, 50.0, 25.0, 50.0, pointf);
		cubic(path, 13.807245, 0.0, 25.0, -11.1931, 25.0, -25.0, pointf);
		cubic(path, -0.01047, -2.6623, -0.446117, -5.3058, -1.301754, -7.8422, pointf);

		path.close();

		return path;
	}

	private void prepareTempPath(Rect bounds, Path path, Path pathTemp) {
		// Fits the 50-unit box to the shorter side and centres it: for 100-by-80 bounds at the
		// origin, scale is 1.6 and the offset is (10, 0), so the outline fills the central
		// 80-by-80 square.
		final float scale = Math.min(bounds.width(), bounds.height()) / 50f;

		matrix.setScale(scale, scale);
		matrix.postTranslate(bounds.centerX() - (25 * scale), bounds.centerY() - (25 * scale));
		path.transform(matrix, pathTemp);
	}

}
