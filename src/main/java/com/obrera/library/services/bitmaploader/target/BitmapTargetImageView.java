package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Shows the loaded bitmap in an image view; disposing the target clears the view.
 */
public class BitmapTargetImageView extends BitmapTarget {

	/**
	 * Weak, so a pending load does not keep a discarded view alive; a view already collected gets
	 * nothing.
	 */
	private final WeakReference<ImageView> imageView;

	public BitmapTargetImageView(ImageView imageView) {
		this.imageView = new WeakReference<>(imageView);
	}

	@Override
	protected void onLoadSuccess(Bitmap bitmap) {
		final ImageView view = imageView.get();
		if (view != null) view.setImageBitmap(bitmap);
	}

	@Override
	protected void disposeInternal() {
		final ImageView view = imageView.get();
		// Clears the view so it no longer draws the bitmap.
		if (view != null) view.setImageDrawable(null);
	}
}
