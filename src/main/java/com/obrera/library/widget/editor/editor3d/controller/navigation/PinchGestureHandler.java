/*
 * Classifies a two-finger gesture once, as either a zoom or a pan, and forwards the changes to a
 * PinchListener. The first movement past a minimum distance fixes the mode, which holds until
 * cancel().
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.R;

class PinchGestureHandler {

	private final PinchListener listener;
	private final float minPinchDistance;

	/**
	 * null means the mode has not been decided yet.
	 */
	private Boolean pinchModeZoom = null;
	private Vector2[] pinchModeOld = new Vector2[] { new Vector2(), new Vector2() };
	private Vector2 pinchModeTemp = new Vector2();
	private Vector2 pinchModeTemp2 = new Vector2();

	PinchGestureHandler(Context context, PinchListener listener) {
		this.listener = listener;
		this.minPinchDistance = context.getResources().getDimensionPixelSize(R.dimen.minimum_pinch_distance);
	}

	void cancel() {
		pinchModeZoom = null;
	}

	void pinch(Vector2 oldFirst, Vector2 oldSecond, Vector2 firstPoint, Vector2 secondPoint) {

		Boolean pinchModeZoom = this.pinchModeZoom;

		if (pinchModeZoom == null) {
			// No mode is chosen, and nothing is reported, until one finger passes the threshold.
			if (pinchModeTemp.set(oldFirst).sub(firstPoint).len() < minPinchDistance &&
				pinchModeTemp.set(oldSecond).sub(secondPoint).len() < minPinchDistance) {
				return;
			}
			pinchModeTemp.set(oldFirst).sub(firstPoint);
			pinchModeTemp2.set(oldSecond).sub(secondPoint);
			// A dot product below 40 means zoom: opposite moves (-10,0) and (10,0) give -100,
			// while both fingers moving right by 10 give 100, a pan.
			this.pinchModeZoom = pinchModeZoom = pinchModeTemp.dot(pinchModeTemp2) < 40;
			pinchModeOld[0].set(firstPoint);
			pinchModeOld[1].set(secondPoint);
		}

		if (pinchModeZoom) {
			// pinchModeOld is not updated in zoom mode, so the delta is cumulative since the mode
			// was chosen.
			listener.onPinchZoom(+firstPoint.dst(secondPoint) - pinchModeOld[0].dst(pinchModeOld[1]));
		} else {
			getPinchMoveDelta(pinchModeOld[0], pinchModeOld[1], firstPoint, secondPoint, pinchModeTemp);
			listener.onPinchMove(+pinchModeTemp.x, -pinchModeTemp.y);
			pinchModeOld[0].set(firstPoint);
			pinchModeOld[1].set(secondPoint);
		}
	}

	private Vector2 getPinchMoveDelta(Vector2 v0, Vector2 v1, Vector2 u0, Vector2 u1, Vector2 output) {

		// Computes the new midpoint minus the old one: old points (0,0),(10,0) and new points
		// (2,4),(12,4) give (2,4), which is reported as (2,-4).
		final Vector2 t0 = new Vector2(u0.x + u1.x, v0.x + v1.x).scl(0.5f);
		final Vector2 t1 = new Vector2(u0.y + u1.y, v0.y + v1.y).scl(0.5f);

		output.x = t0.x - t0.y;
		output.y = t1.x - t1.y;

		return output;
	}

	interface PinchListener {
		void onPinchZoom(float delta);
		void onPinchMove(float x, float y);
	}
}
