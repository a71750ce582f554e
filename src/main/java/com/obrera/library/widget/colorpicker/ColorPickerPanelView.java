/*
 * Edits a color held as one HSV array, which is the only color state. onSizeChanged splits the
 * view into a saturation/value square and a hue bar. onDraw rebuilds the square's shader only when
 * the hue has moved. Touches write into the array and report the new color and the start and end
 * of each drag.
 */
package com.obrera.library.widget.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A saturation/value square with a hue bar at its end. The hue is kept apart from the color, so
 * greys (which have no hue) do not lose the hue the user chose.
 */
class ColorPickerPanelView extends View {

	/**
	 * Stops are spread evenly from top to bottom, with red at both ends; since the top stands for
	 * 360, each stop is 60 degrees of hue below the one above.
	 */
	private static final int[] HUES = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

	private final float density = getResources().getDisplayMetrics().density;
	private final float hueWidth = 24 * density;
	private final float spacing = 8 * density;

	private final Paint paintSaturationValue = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintHue = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rectSaturationValue = new RectF();
	private final RectF rectHue = new RectF();

	/**
	 * Hue 0, saturation 0, value 1: the panel starts on white.
	 */
	private final float[] hsv = {0, 0, 1};
	/**
	 * Hue the square's shader was built for; -1 matches no hue, so the next draw rebuilds it.
	 */
	private float shaderHue = -1;
	private boolean draggingHue = false;

	private OnChangeListener listener = null;

	ColorPickerPanelView(Context context) {
		super(context);
		paintMarker.setStyle(Paint.Style.STROKE);
		paintMarker.setStrokeWidth(2 * density);
		paintMarker.setColor(Color.WHITE);
		paintMarker.setShadowLayer(density, 0, 0, Color.BLACK);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Unless keepHue is false, a color without saturation keeps the hue shown now.
	 */
	void setColor(int color, boolean keepHue) {
		// The hue is saved first because colorToHSV overwrites the whole array, and a color with
		// no saturation comes back with hue 0.
		final float hue = hsv[0];
		Color.colorToHSV(color, hsv);
		if (keepHue && hsv[1] == 0) {
			hsv[0] = hue;
		}
		invalidate();
	}

	int getColor() {
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example: w=300, density 2, no padding: the square runs from 0 to 236 and the bar from
		// 252 to 300.
		rectSaturationValue.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight() - hueWidth - spacing, h - getPaddingBottom());
		rectHue.set(rectSaturationValue.right + spacing, rectSaturationValue.top, w - getPaddingRight(), rectSaturationValue.bottom);
		paintHue.setShader(new LinearGradient(0, rectHue.top, 0, rectHue.bottom, HUES, null, Shader.TileMode.CLAMP));
		// The square's size changed, so its shader must be rebuilt on the next draw.
		shaderHue = -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws nothing until the view is wider than the bar plus the gap.
		if (rectSaturationValue.width() <= 0 || rectSaturationValue.height() <= 0) {
			return;
		}
		if (shaderHue != hsv[0]) {
			// White to the pure hue across, multiplied by white to black downward.
			shaderHue = hsv[0];
			final Shader saturation = new LinearGradient(rectSaturationValue.left, 0, rectSaturationValue.right, 0, Color.WHITE, Color.HSVToColor(new float[]{hsv[0], 1, 1}), Shader.TileMode.CLAMP);
			final Shader value = new LinearGradient(0, rectSaturationValue.top, 0, rectSaturationValue.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			paintSaturationValue.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		}
		canvas.drawRect(rectSaturationValue, paintSaturationValue);
		canvas.drawRect(rectHue, paintHue);

		// Example: s=0.5 and v=0.25 on a 200-pixel square put the marker 100 in from the left and
		// 150 down from the top.
		final float x = rectSaturationValue.left + hsv[1] * rectSaturationValue.width();
		final float y = rectSaturationValue.top + (1 - hsv[2]) * rectSaturationValue.height();
		canvas.drawCircle(x, y, 6 * density, paintMarker);

		// The hue bar runs from 360 at the top to 0 at the bottom, the order of HUES.
		final float hueY = rectHue.top + (1 - hsv[0] / 360f) * rectHue.height();
		canvas.drawRect(rectHue.left, hueY - 2 * density, rectHue.right, hueY + 2 * density, paintMarker);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Whether the drag edits the hue is fixed on down, counting from half the gap
				// before the bar, and holds for the whole gesture.
				draggingHue = event.getX() >= rectHue.left - spacing / 2;
				getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null) listener.onDragging(true);
				// fall through
			case MotionEvent.ACTION_MOVE:
				if (draggingHue) {
					// Example: a finger a quarter of the way down the bar gives hue 270. Clamping
					// keeps a finger outside the area at its edge.
					hsv[0] = 360f * (1 - clamp((event.getY() - rectHue.top) / rectHue.height()));
				} else {
					hsv[1] = clamp((event.getX() - rectSaturationValue.left) / rectSaturationValue.width());
					hsv[2] = 1 - clamp((event.getY() - rectSaturationValue.top) / rectSaturationValue.height());
				}
				invalidate();
				if (listener != null) listener.onColorChanged(getColor());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Gives touch interception back to the parent.
				getParent().requestDisallowInterceptTouchEvent(false);
				if (listener != null) listener.onDragging(false);
				return true;
		}
		return super.onTouchEvent(event);
	}

	private static float clamp(float value) {
		return Math.max(0, Math.min(1, value));
	}

	interface OnChangeListener {
		void onColorChanged(int color);

		void onDragging(boolean dragging);
	}
}
