package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;

/**
 * An image view fed by the bitmap loader: it makes the load target, fades the loaded image in and
 * gives the bitmap back to the loader when recycled.
 */
public class BackgroundImageView extends AppCompatImageView implements Recyclable {

	/**
	 * Fade-in length in milliseconds.
	 */
	private static final long FADE_DURATION = 200;

	private BitmapTargetManager bitmapTargetManager = null;
	private BitmapTarget target = null;
	private BitmapLoader.LoadInfo loadInfo = null;

	public BackgroundImageView(Context context) {
		super(context);
	}

	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setLoadInfo(BitmapLoader.LoadInfo loadInfo) {
		this.loadInfo = loadInfo;
	}

	/**
	 * Replaces (and releases) the previous target. The listener, if any, runs on the main thread
	 * after the bitmap is shown.
	 */
	public BitmapTarget createLoadTarget(BitmapTargetManager bitmapTargetManager, OnLoadedListener listener) {
		// Release comes before the new manager is stored, because release unregisters the old
		// target from the manager it was registered with.
		release();
		this.bitmapTargetManager = bitmapTargetManager;
		final BitmapTarget target = new BitmapTarget() {
			@Override
			protected void onLoadSuccess(Bitmap bitmap) {
				runOnMainThread(() -> {
					// A load for a target that was replaced or released can still arrive. It is
					// dropped so that an older bitmap never replaces a newer one.
					if (BackgroundImageView.this.target != this) {
						return;
					}
					setImageBitmap(bitmap);
					// Alpha is reset first, so every new image fades in from fully transparent.
					setAlpha(0f);
					animate().alpha(1f).setDuration(FADE_DURATION);
					if (listener != null) {
						// loadInfo is read when the load finishes, so it is whatever setLoadInfo
						// last stored.
						listener.onLoaded(loadInfo);
					}
				});
			}
		};
		return this.target = bitmapTargetManager.register(target);
	}

	/**
	 * The scale type was changed from outside: lays the image out again.
	 */
	public void updatedScaleType() {
		requestLayout();
		invalidate();
	}

	/**
	 * The image is cleared before its bitmap goes back to the loader, so a recycled bitmap is never
	 * drawn.
	 */
	@Override
	public void recycle() {
		release();
	}

	private void release() {
		// The field is cleared before unregistering, so a success callback that runs afterwards
		// fails the check in onLoadSuccess and shows nothing.
		final BitmapTarget target = this.target;
		this.target = null;
		loadInfo = null;
		// bitmapTargetManager is set whenever a target exists, so it is never null here.
		if (target != null) {
			setImageDrawable(null);
			bitmapTargetManager.unregister(target);
		}
	}

	private void runOnMainThread(Runnable runnable) {
		// On the main thread the work runs at once rather than one frame later through post.
		if (com.obrera.library.services.utility.System.getIsMainThread()) {
			runnable.run();
		} else {
			post(runnable);
		}
	}

	public interface OnLoadedListener {
		void onLoaded(BitmapLoader.LoadInfo loadInfo);
	}
}
