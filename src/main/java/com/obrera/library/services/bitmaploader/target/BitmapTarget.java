/*
 * Receives one load result: setResult keeps the bitmap weakly along with any error, marks the
 * target loaded, then calls onLoadSuccess or onLoadFailed outside the lock. dispose acts only
 * once, and only if the bitmap is still reachable does it call disposeInternal and hand the bitmap
 * back to the loader set by setBitmapLoader.
 */
package com.obrera.library.services.bitmaploader.target;

import android.graphics.Bitmap;

import com.obrera.library.services.bitmaploader.BitmapLoader;

import java.lang.ref.WeakReference;

public abstract class BitmapTarget {
	private Throwable error;
	/**
	 * Weak, so the target does not keep the bitmap alive; getBitmap returns null once it has been
	 * collected.
	 */
	private WeakReference<Bitmap> bitmap;
	private boolean loaded = false;
	private boolean disposed = false;
	private final Object lock = new Object();
	private BitmapLoader loader;

	public BitmapTarget() {
		this.error = null;
	}

	public final void setBitmapLoader(BitmapLoader loader) {
		this.loader = loader;
	}

	@SuppressWarnings("unused")
	public void setResult(Bitmap bitmap, Throwable error) {
		synchronized (lock) {
			this.bitmap = new WeakReference<>(bitmap);
			this.error = error;
			this.loaded = true;
		}
		// A null bitmap counts as a failure even when error is null.
		if (bitmap == null) {
			onLoadFailed(error);
		} else {
			onLoadSuccess(bitmap);
		}
	}

	public final Throwable getError() {
		synchronized (lock) {
			return error;
		}
	}

	public final Bitmap getBitmap() {
		synchronized (lock) {
			return loaded && bitmap != null ? bitmap.get() : null;
		}
	}

	public boolean isLoaded() {
		synchronized (lock) {
			return loaded;
		}
	}

	public final boolean isDisposed() {
		synchronized (lock) {
			return disposed;
		}
	}

	public final void dispose() {
		synchronized (lock) {
			// Later calls return at once, so the loader's dispose runs at most once per target.
			if (disposed) return;
			disposed = true;
		}
		Bitmap bitmap = getBitmap();
		// If nothing loaded or the bitmap was collected, neither the hook nor the loader is
		// called.
		if (bitmap != null) {
			disposeInternal();
			if (loader != null) {
				loader.dispose(bitmap);
			}
		}
	}

	public void waitForLoaded() {
		// Yields in a loop until setResult runs, with no timeout.
		while (true) {
			synchronized (lock) {
				if (loaded) break;
			}
			Thread.yield();
		}
	}

	protected abstract void onLoadSuccess(Bitmap bitmap);
	protected void onLoadFailed(Throwable error) {}
	protected void disposeInternal() {}
}
