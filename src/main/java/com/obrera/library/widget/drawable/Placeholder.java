package com.obrera.library.widget.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import com.obrera.library.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for an image that is not loaded yet: a plain background with a small grey icon in the
 * middle, the icon telling what kind of image will come.
 */
public class Placeholder extends android.graphics.drawable.Drawable {

	private static final int COLOR_BACKGROUND = 0xFFEFF1F1;
	private static final int COLOR_ICON = 0xFFBDBDBD;

	/**
	 * Shared across the process and guarded by locking on this map. Entries are never removed.
	 */
	private static final Map<String, Cache> caches = new HashMap<>();

	public enum Type {
		Average(R.drawable.icon_photo, 40),
		Small(R.drawable.icon_photo, 16),
		Small24(R.drawable.icon_photo, 24),
		LastUsed(R.drawable.icon_history, 24),
		Favorite(R.drawable.icon_favorite, 24),
		User(R.drawable.icon_photo, 24),
		UsedInProject(R.drawable.icon_new_project, 24);

		private final int icon;
		private final int sizeDp;

		Type(int icon, int sizeDp) {
			this.icon = icon;
			this.sizeDp = sizeDp;
		}
	}

	private final android.graphics.drawable.Drawable icon;
	private final int iconSize;
	private final Paint paint = new Paint();

	private Placeholder(Context context, Type type, Integer color) {
		// The icon can be null if the resource does not load; every use below checks for that.
		icon = Drawable.vector(context, type.icon, COLOR_ICON);
		// Example: 24 dp at density 3 is 72 px.
		iconSize = (int) (type.sizeDp * context.getResources().getDisplayMetrics().density);
		paint.setColor(color == null ? COLOR_BACKGROUND : color);
	}

	public static android.graphics.drawable.Drawable create(Context context, Type type) {
		return new Placeholder(context, type, null);
	}

	/**
	 * One cache per key, type and color; its placeholder is created on first use and then shared.
	 */
	public static Cache getCache(String key, Type type, Integer color) {
		// Example: key "grid", type Small and no colour give "grid/Small/null".
		final String name = key + "/" + type.name() + "/" + color;
		synchronized (caches) {
			Cache cache = caches.get(name);
			if (cache == null) {
				caches.put(name, cache = new Cache(type, color));
			}
			return cache;
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// The icon never grows beyond the bounds, e.g. a 40 dp icon in a 30 dp cell is 30 dp.
		final int size = Math.min(iconSize, Math.min(bounds.width(), bounds.height()));
		if (icon != null) {
			// An odd size loses a pixel, e.g. 25 gives a half of 12 and so a 24 px icon.
			icon.setBounds(bounds.centerX() - size / 2, bounds.centerY() - size / 2, bounds.centerX() + size / 2, bounds.centerY() + size / 2);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), paint);
		if (icon != null) {
			icon.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		if (icon != null) {
			icon.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// The filter reaches only the background; the icon keeps its grey.
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public static class Cache {
		private final Type type;
		private final Integer color;
		private android.graphics.drawable.Drawable placeholder = null;

		private Cache(Type type, Integer color) {
			this.type = type;
			this.color = color;
		}

		/**
		 * An array of the given length, every element the same shared placeholder.
		 */
		public android.graphics.drawable.Drawable[] getRepeated(Context context, int count) {
			// Built once under the lock from the application context. Every later call shares it,
			// whatever context it passes.
			synchronized (this) {
				if (placeholder == null) {
					placeholder = new Placeholder(context.getApplicationContext(), type, color);
				}
			}
			final android.graphics.drawable.Drawable[] result = new android.graphics.drawable.Drawable[count];
			// All elements are one instance, so bounds or alpha set through one of them apply to
			// all.
			Arrays.fill(result, placeholder);
			return result;
		}
	}
}
