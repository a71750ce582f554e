package com.obrera.library.widget.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Helpers for icons: loading vector (or bitmap) resources with a tint, tinting in place and adding
 * a soft shadow.
 */
public final class Drawable {

	private Drawable() {
	}

	/**
	 * Each call gives its own mutated drawable, so tinting it never changes other icons of the same
	 * resource. A null color leaves the icon as drawn.
	 */
	public static android.graphics.drawable.Drawable vector(Context context, int id, Integer color) {
		final android.graphics.drawable.Drawable drawable = AppCompatResources.getDrawable(context, id);
		if (drawable == null) {
			return null;
		}
		// Mutating first gives this drawable its own state, so tinting does not change the
		// resource's shared copy.
		drawable.mutate();
		return color == null ? drawable : tint(drawable, color);
	}

	/**
	 * Picks the icon for the layout direction: ltr for left-to-right, rtl for right-to-left.
	 */
	public static android.graphics.drawable.Drawable vector(Context context, int ltr, int rtl, Integer color) {
		// System here is the project's utility class, not java.lang.System.
		return vector(context, com.obrera.library.services.utility.System.isRTL(context) ? rtl : ltr, color);
	}

	/**
	 * Tints the drawable in place (its own state is mutated first) and returns it; null stays null.
	 */
	public static android.graphics.drawable.Drawable tint(android.graphics.drawable.Drawable drawable, int color) {
		if (drawable == null) {
			return null;
		}
		// SRC_IN keeps the icon's alpha, which is its shape, and replaces every colour with the
		// given one.
		drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		drawable.invalidateSelf();
		return drawable;
	}

	public static android.graphics.drawable.Drawable[] tint(android.graphics.drawable.Drawable[] drawables, int color) {
		for (android.graphics.drawable.Drawable drawable : drawables) {
			tint(drawable, color);
		}
		return drawables;
	}

	/**
	 * Wraps the icon with a blurred copy of its shape in the given color behind it.
	 */
	public static android.graphics.drawable.Drawable shadow(android.graphics.drawable.Drawable drawable, int color) {
		return drawable == null ? null : new ShadowDrawable(drawable, color);
	}

	/**
	 * The shadow bitmap is cached and built again only after the bounds change.
	 */
	private static class ShadowDrawable extends android.graphics.drawable.Drawable {
		private static final int RADIUS = 4;

		private final android.graphics.drawable.Drawable drawable;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Bitmap shadow = null;

		private ShadowDrawable(android.graphics.drawable.Drawable drawable, int color) {
			this.drawable = drawable;
			paint.setColor(color);
			paint.setMaskFilter(new BlurMaskFilter(RADIUS, BlurMaskFilter.Blur.NORMAL));
		}

		@Override
		public int getIntrinsicWidth() {
			// -1 means no intrinsic size and is passed on. Otherwise the blur margin is added on
			// both sides, e.g. a 24 px icon gives 32.
			return drawable.getIntrinsicWidth() < 0 ? -1 : drawable.getIntrinsicWidth() + RADIUS * 2;
		}

		@Override
		public int getIntrinsicHeight() {
			return drawable.getIntrinsicHeight() < 0 ? -1 : drawable.getIntrinsicHeight() + RADIUS * 2;
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			// The icon keeps a margin of the blur radius on every side for its shadow.
			drawable.setBounds(bounds.left + RADIUS, bounds.top + RADIUS, bounds.right - RADIUS, bounds.bottom - RADIUS);
			// The cached shadow matches the old size, so it is dropped and the next draw rebuilds
			// it.
			shadow = null;
		}

		@Override
		public void draw(Canvas canvas) {
			final Rect bounds = drawable.getBounds();
			if (bounds.width() <= 0 || bounds.height() <= 0) {
				return;
			}
			if (shadow == null) {
				final Bitmap icon = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
				final Canvas canvasIcon = new Canvas(icon);
				// The icon's bounds start RADIUS in from the edge. Shifting back places it at the
				// bitmap's origin.
				canvasIcon.translate(-bounds.left, -bounds.top);
				drawable.draw(canvasIcon);
				// Only the alpha is kept as the shadow mask; the full colour bitmap is freed right
				// after.
				shadow = icon.extractAlpha();
				icon.recycle();
			}
			// The shadow is drawn first so the icon covers it. The blur mask spreads it into the
			// margin.
			canvas.drawBitmap(shadow, bounds.left, bounds.top, paint);
			drawable.draw(canvas);
		}

		@Override
		public void setAlpha(int alpha) {
			drawable.setAlpha(alpha);
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			// Only the icon is filtered; the shadow keeps its own colour.
			drawable.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
