package com.obrera.library.widget.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

/**
 * A filled circle with a ring around it. A color filter (tint) changes only the fill, so the ring
 * keeps its color.
 */
public class CircleWithBorderDrawable extends android.graphics.drawable.Drawable {

	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The ring's stroke width in pixels.
	 */
	private final int border;

	public CircleWithBorderDrawable(int color, int border) {
		this.border = border;
		// White fill, so a colour filter alone decides the fill's colour.
		paintFill.setColor(Color.WHITE);
		paintFill.setStyle(Paint.Style.FILL);
		paintBorder.setColor(color);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(border);
	}

	@Override
	public void draw(Canvas canvas) {
		final Rect bounds = getBounds();
		// The ring is drawn inside the bounds: its center line sits half a border from the edge.
		final float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		// Example: 48 px bounds with a 4 px border give radius 24. The fill reaches 20 and the
		// ring covers 20 to 24, so the two never overlap.
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - border, paintFill);
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - border / 2f, paintBorder);
	}

	@Override
	public void setAlpha(int alpha) {
		paintFill.setAlpha(alpha);
		paintBorder.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// The ring's paint is left alone, so tinting never recolours the border.
		paintFill.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
