/*
 * Runs one background accept loop on a local server socket and hands each accepted connection to a
 * BitmapLoaderServiceSender on a small shared pool. start() checks the static socket under the
 * static lock and launches a task only if none exists. doInBackground gets the socket name from
 * the application context, creates the socket under that same lock, then accepts connections
 * without end. The lock object and the loading and loadedBitmaps maps are passed unchanged to
 * every sender, together with one buffer manager that all senders share.
 */
package com.obrera.library.services.bitmaploader.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.LongSparseArray;

import com.obrera.library.services.LocalServerSocketCompat;
import com.obrera.library.services.backgroundexecutor.BackgroundExecutorService;
import com.obrera.library.services.bitmaploader.buffers.ByteBufferManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class BitmapLoaderServiceSenderTask extends AsyncTask<Object, Void, Void> {

	private static final Object lock = new Object();
	/**
	 * Because the deque is unbounded, it never fills, so queued senders wait for the two core
	 * threads rather than starting a third; threads above the core count end after 15 idle
	 * seconds.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
		2,
		3,
		15,
		TimeUnit.SECONDS,
		new LinkedBlockingDeque<Runnable>()
	);
	/**
	 * Three buffers are shared by every sender created here, so once all three are lent out,
	 * BufferManager.lock blocks further callers.
	 */
	private static final ByteBufferManager bufferManager  = new ByteBufferManager(3);

	/**
	 * Static, so a single listening socket is held across all instances; null means no loop has
	 * bound one yet.
	 */
	private static LocalServerSocket socket;
	/**
	 * Held weakly so the task does not keep the context alive; the loop ends once it has been
	 * collected.
	 */
	private final WeakReference<Context> context;
	private final LongSparseArray<Integer> loading;
	private final LongSparseArray<Bitmap> loadedBitmaps;
	private final Object lockLoading;

	private BitmapLoaderServiceSenderTask(Context context, Object lockLoading, LongSparseArray<Integer> loading, LongSparseArray<Bitmap> loadedBitmaps) {
		this.context = new WeakReference<>(context);
		this.lockLoading = lockLoading;
		this.loading = loading;
		this.loadedBitmaps = loadedBitmaps;
	}

	public static void start(Context context, Object lockLoading, LongSparseArray<Integer> loading, LongSparseArray<Bitmap> loadedBitmaps) {
		synchronized (lock) {
			if (socket != null) return;
		}
		// Replaces the calling thread's policy with one that permits network access.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		new BitmapLoaderServiceSenderTask(context, lockLoading, loading, loadedBitmaps).execute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		while (true) { //Loop acquiring socket and waiting for connections
			String name;
			Context ctx = context.get();
			if (ctx == null) return null;
			try {
				name = BackgroundExecutorService.getSocketName(ctx.getApplicationContext());
			} catch (Throwable t) {
				// A failed name lookup goes back to the top, where the context is checked again
				// before retrying.
				continue;
			}
			synchronized (lock) {
				// Checked again under the lock, since another task may have bound the socket after
				// start() made its check.
				if (socket != null) return null;
				try {
					socket = new LocalServerSocketCompat(name);
				} catch (IOException e) {
					// If binding fails, the task ends with socket still null, so a later start()
					// can try again.
					return null;
				}
			}
			while (true) {
				try {
					// Each accepted connection gets its own sender, run on the shared pool rather
					// than on this thread.
					new BitmapLoaderServiceSender(socket.accept(), lockLoading, bufferManager, loading, loadedBitmaps).executeOnExecutor(executor);
				} catch (IOException e) {
					// keep accepting connections
				}
			}
		}
	}
}
