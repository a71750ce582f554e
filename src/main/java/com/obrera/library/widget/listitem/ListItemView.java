package com.obrera.library.widget.listitem;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrera.library.R;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.Recyclable;

/**
 * Base of the grid tiles: inflates the tile layout into itself and loads the tile image into the
 * view with id image. When the main load fails and the tile has a fallback, the fallback load runs
 * next.
 */
public abstract class ListItemView extends FrameLayout implements Recyclable {

	private final BitmapTargetManager bitmapTargetManager;
	private final ImageView viewImage;

	private BitmapTarget target = null;

	public ListItemView(Context context, int layout, BitmapTargetManager bitmapTargetManager) {
		super(context);
		this.bitmapTargetManager = bitmapTargetManager;
		inflate(context, layout, this);
		// Null when the layout has no view with id image; every use checks for that.
		viewImage = findViewById(R.id.image);
	}

	/**
	 * Drops any earlier load and starts a new one for the given width.
	 */
	protected void loadImage(int width) {
		// Unregistering the old target first means its late result can no longer reach this tile.
		releaseImage();
		start(width, false);
	}

	private void start(int width, boolean fallback) {
		final BitmapTarget target = new Target(width, fallback);
		// The field is set before the load starts, so callbacks from this load already match it.
		this.target = bitmapTargetManager.register(target);
		if (fallback) {
			loadImageFallbackStart(target, width);
		} else {
			loadImageStart(target, width);
		}
	}

	protected abstract BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int width);

	protected BitmapLoader.LoadInfo loadImageFallbackStart(BitmapTarget target, int width) {
		return null;
	}

	protected boolean hasImageFallback() {
		return false;
	}

	/**
	 * The image is cleared before its bitmap goes back to the loader, so a recycled bitmap is never
	 * drawn.
	 */
	@Override
	public void recycle() {
		releaseImage();
	}

	private void releaseImage() {
		final BitmapTarget target = this.target;
		// Cleared first, so callbacks of the old target no longer match and are dropped.
		this.target = null;
		if (viewImage != null && target != null) {
			viewImage.setImageDrawable(null);
		}
		if (target != null) {
			bitmapTargetManager.unregister(target);
		}
	}

	private void runOnMainThread(Runnable runnable) {
		// Load callbacks may come from other threads, and views may only be changed on the main
		// thread.
		if (com.obrera.library.services.utility.System.getIsMainThread()) {
			runnable.run();
		} else {
			post(runnable);
		}
	}

	private class Target extends BitmapTarget {
		private final int width;
		private final boolean fallback;

		private Target(int width, boolean fallback) {
			this.width = width;
			this.fallback = fallback;
		}

		@Override
		protected void onLoadSuccess(Bitmap bitmap) {
			runOnMainThread(() -> {
				// Only the current target may set the image, so a late result from a replaced load
				// is dropped.
				if (target == this && viewImage != null) {
					viewImage.setImageBitmap(bitmap);
				}
			});
		}

		@Override
		protected void onLoadFailed(Throwable error) {
			// Posted, so a failure reported while the main load is still starting does not start
			// the fallback inside it.
			if (!fallback && hasImageFallback()) {
				post(() -> {
					// Checked again after the post, since the tile may have been recycled or
					// reloaded in the meantime.
					if (target == this) {
						start(width, true);
					}
				});
			}
		}
	}
}
