package com.obrera.library.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An on-screen joystick: a ring with a knob that follows the finger inside it. The knob position
 * is reported from -MAX to MAX on each axis (y grows downward) and goes back to 0, 0 on release.
 */
public class VirtualJoystickView extends View {

	public static final int MAX = 100;

	private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintKnob = new Paint(Paint.ANTI_ALIAS_FLAG);

	private OnMoveListener listener = null;
	private int x = 0;
	private int y = 0;

	public VirtualJoystickView(Context context) {
		super(context);
		initialize();
	}

	public VirtualJoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VirtualJoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	/**
	 * The base ring is a dark translucent fill and the knob a light translucent fill.
	 */
	private void initialize() {
		paintBase.setColor(0x40000000);
		paintKnob.setColor(0x80FFFFFF);
	}

	public void setOnMoveListener(OnMoveListener listener) {
		this.listener = listener;
	}

	private float getRadius() {
		// This is the largest circle centred in the view. It is 0 before layout.
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final float radius = getRadius();
		// Example: a ring radius of 90 px gives a 30 px knob, whose centre moves at most 60 px
		// from the middle.
		final float knob = radius / 3;
		final float cx = getWidth() / 2f;
		final float cy = getHeight() / 2f;
		canvas.drawCircle(cx, cy, radius, paintBase);
		// The knob center stays inside the ring less the knob radius.
		canvas.drawCircle(cx + x * (radius - knob) / MAX, cy + y * (radius - knob) / MAX, knob, paintKnob);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				final float radius = getRadius();
				// Before layout the divisions below would give infinity or NaN. The touch is still
				// consumed, but nothing moves.
				if (radius <= 0) {
					return true;
				}
				// dx and dy are in ring radii, so 1 is the ring's edge.
				float dx = (event.getX() - getWidth() / 2f) / radius;
				float dy = (event.getY() - getHeight() / 2f) / radius;
				// A finger outside the ring pushes the knob to the ring's edge in its direction.
				final float length = (float) Math.hypot(dx, dy);
				if (length > 1) {
					dx /= length;
					dy /= length;
				}
				// Rounding keeps each axis within -MAX to MAX. Example: a finger at twice the
				// radius to the right becomes 1, 0, which reports 100, 0.
				move(Math.round(dx * MAX), Math.round(dy * MAX));
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				move(0, 0);
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void move(int x, int y) {
		// The listener hears only changes of the rounded position. A release while the knob is
		// already at 0, 0 reports nothing.
		if (this.x == x && this.y == y) {
			return;
		}
		this.x = x;
		this.y = y;
		invalidate();
		if (listener != null) {
			listener.onMove(x, y);
		}
	}

	public interface OnMoveListener {
		void onMove(int x, int y);
	}
}
