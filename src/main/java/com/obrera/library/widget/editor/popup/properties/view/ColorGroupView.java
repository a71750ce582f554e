/*
 * Shows a title with a row of up to five color swatches under it, drawn as a bottom compound
 * drawable, and publishes the color of a swatch the user presses. onLayout sizes the inner
 * drawable to the content width, and that rebuilds one hit rectangle per swatch. onTouchEvent
 * turns a press into drawable coordinates and looks it up among those rectangles. setColors
 * replaces the swatches and redraws, and with no colors a placeholder string is drawn instead.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.model.Color;
import com.obrera.library.services.Fonts;
import com.obrera.library.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ColorGroupView extends TextView {

	private final ColorsDrawable drawableColors;
	/**
	 * Gets one item per pressed swatch and is handed out only as a plain Observable through
	 * colorClicked.
	 */
	private final PublishSubject<Color> colorClicked = PublishSubject.create();

	public ColorGroupView(Context context) {
		this(context, null);
	}

	public ColorGroupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		drawableColors = new ColorsDrawable(context, context.getString(R.string.empty_color_group_used_last));

		setTextColor(ContextCompat.getColor(context, R.color.item_properties_label));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_small));
		setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.color_group_view_title_padding));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The drawable is as wide as the content area between the horizontal paddings, and as tall
		// as one swatch plus one border width.
		final int width = right - left - getPaddingLeft() - getPaddingRight();

		// Only a width change resets the bounds, and through ColorsDrawable.setBounds that also
		// rebuilds every swatch rectangle.
		if (drawableColors.getBounds().width() != width) {
			drawableColors.setBounds(
					0, 0, width,
					getResources().getDimensionPixelSize(R.dimen.color_group_view_color_height) +
							getResources().getDimensionPixelSize(R.dimen.color_group_view_color_border)
			);

			// Setting compound drawables asks for another layout, so it is posted to run after
			// this layout pass has finished.
			post(() -> setCompoundDrawables(null, null, null, drawableColors));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The x offset removes the left compound padding, and the y offset treats the drawable
			// as the last bounds-height pixels of the view; e.g. view height 120, drawable height
			// 40, press at y 100 gives y 20 inside the swatch row.
			final Color color = drawableColors.getColorAtPosition(
					(int) event.getX() - getCompoundPaddingLeft(),
					(int) event.getY() - (getHeight() - drawableColors.getBounds().height())
			);

			if (color != null) {
				colorClicked.onNext(color);
				// A press on a swatch is consumed here, while a press elsewhere and every other
				// action go to the normal text view handling.
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	public Observable<Color> colorClicked() {
		return colorClicked;
	}

	public void setTitle(final String title) {
		setText(title);
	}

	public void setColors(final List<Color> colors) {
		drawableColors.setColors(colors);
	}

	/**
	 * Keeps the swatch colors and their rectangles as two lists of the same length and order,
	 * which reset rebuilds together.
	 */
	private static class ColorsDrawable extends Drawable {
		private final List<Color> colors = new LinkedList<>();
		private final List<Rect> bounds = new LinkedList<>();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int textSize;
		private final int spacing;
		private final int rounding;
		private final int border;
		private final int colorText;
		private final String textEmpty;
		/**
		 * Reused in every draw call to hold the current swatch as a float rectangle without
		 * allocating.
		 */
		private final RectF temp = new RectF();
		/**
		 * x is the swatch width and y its height, both in pixels.
		 */
		private final Point size = new Point();

		private ColorsDrawable(final Context context, final String textEmpty) {

			final Resources resources = context.getResources();

			textSize = resources.getDimensionPixelSize(R.dimen.font_size_very_small);
			spacing = resources.getDimensionPixelSize(R.dimen.color_group_view_color_spacing);
			rounding = resources.getDimensionPixelSize(R.dimen.color_group_view_color_rounding);
			border = resources.getDimensionPixelSize(R.dimen.color_group_view_color_border);
			colorText = ContextCompat.getColor(context, R.color.item_properties_label);

			size.set(
					resources.getDimensionPixelSize(R.dimen.color_group_view_color_width),
					resources.getDimensionPixelSize(R.dimen.color_group_view_color_height)
			);

			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(Fonts.INSTANCE.getDefault());
			paint.setTextSize(textSize);

			this.textEmpty = textEmpty;
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);

			// New bounds move every swatch, so the rectangles are rebuilt at once.
			reset();
		}

		public void setColors(final List<Color> colors) {

			// colors must be non-null, and only the first five are kept; seven colors give the
			// first five and the rest are ignored.
			this.colors.clear();

			for (Color color : colors) {
				if (this.colors.size() < 5) {
					this.colors.add(color);
				}
			}

			reset();

			invalidateSelf();
		}

		private Color getColorAtPosition(final int x, final int y) {
			for (int i = 0; i < bounds.size(); i++) {
				if (bounds.get(i).contains(x, y)) {
					// The same index works in colors because reset adds exactly one rectangle per
					// color, in order. The first rectangle that contains the point wins, and gaps
					// or an empty list give null.
					return colors.get(i);
				}
			}

			return null;
		}

		private void reset() {
			bounds.clear();

			final Rect bounds = getBounds();

			// Swatches run left to right from bounds.left with no wrapping or clipping; with width
			// 40 and spacing 8, three colors start at 0, 48 and 96 when bounds.left is 0.
			int left = bounds.left;

			for (Color color : colors) {
				this.bounds.add(new Rect(left, bounds.top, left + size.x, bounds.top + size.y));
				left += size.x + spacing;
			}
		}

		@Override
		public void draw(final Canvas canvas) {

			final Rect bounds = getBounds();

			if (colors.isEmpty()) {
				paint.setTextSize(textSize);
				paint.setColor(colorText);
				// The baseline sits half a text size below the vertical center, which roughly
				// centers the placeholder text in the row.
				canvas.drawText(textEmpty, bounds.left, bounds.centerY() + textSize / 2, paint);
			} else {

				// Each swatch is filled and stroked in its own color at the border width, then
				// outlined again on the same rectangle in black at alpha 0x22 for a faint edge.
				paint.setStrokeWidth(border);

				for (int i = 0; i < colors.size(); i++) {

					temp.set(this.bounds.get(i));

					paint.setColor(colors.get(i).color);
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					canvas.drawRoundRect(temp, rounding, rounding, paint);

					paint.setColor(0x22000000);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRoundRect(temp, rounding, rounding, paint);
				}
			}
		}

		/**
		 * Alpha and color filter requests are ignored, and getOpacity always reports translucent.
		 */
		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {

		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
