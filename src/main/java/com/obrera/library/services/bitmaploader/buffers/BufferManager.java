/*
 * Pools reusable buffers, with a semaphore allowing at most totalBuffers out at once. lock() takes
 * a permit, reuses the oldest free buffer or lets the subclass replace it, and records it as used;
 * unlock() moves it back to the free list and releases the permit. Each unlock also schedules a
 * cleanup six seconds later, which destroys all free buffers only if no later unlock happened and
 * every permit is back.
 */
package com.obrera.library.services.bitmaploader.buffers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.subjects.PublishSubject;

public abstract class BufferManager<T, D> {

	private final List<T> list = new ArrayList<>();
	private final List<T> listUsed = new ArrayList<>();
	private final Object lockList = new Object();
	private final Object lockCleanup = new Object();
	private final Semaphore lock;
	private final PublishSubject<Integer> cleanup = PublishSubject.create();
	private final int totalBuffers;
	/**
	 * Number of the latest cleanup request; a delayed event runs only if it still matches.
	 * Example: unlocks at 0 s and 2 s emit 1 and 2, so at 6 s event 1 is skipped and at 8 s event
	 * 2 runs.
	 */
	private int nextCleanup = 0;

	public BufferManager(int totalBuffers) {
		this.lock = new Semaphore(totalBuffers);
		this.totalBuffers = totalBuffers;
		cleanup.delay(6, TimeUnit.SECONDS).subscribe(new Subscriber<Integer>() {
			@Override
			public void onCompleted() {}
			@Override
			public void onError(Throwable e) {}
			@Override
			public void onNext(Integer increment) {
				if (increment == nextCleanup) cleanup();
			}
		});
	}

	protected abstract T create(T buffer, D extra);

	protected abstract void destroy(T buffer);

	public T lock(D extra) {
		// Waits for a permit before taking lockCleanup, which unlock() needs to give one back.
		lock.acquireUninterruptibly();
		synchronized (lockCleanup) {
			T buffer = null;
			synchronized (lockList) {
				if (list.isEmpty() == false) {
					buffer = list.remove(0);
				}
			}
			// The subclass decides whether to keep the free buffer or make a new one; it gets null
			// when the list is empty.
			T newBuffer = create(buffer, extra);
			synchronized (lockList) {
				listUsed.add(newBuffer);
				// A replaced buffer is destroyed rather than returned to the free list.
				if (buffer != null && buffer != newBuffer) {
					destroy(buffer);
				}
			}
			return newBuffer;
		}
	}

	public void unlock(T buffer) {
		synchronized (lockCleanup) {
			// A null buffer releases no permit, but a cleanup is still scheduled.
			if (buffer != null) {
				synchronized (lockList) {
					// Rejects buffers that lock() did not hand out, and buffers unlocked twice.
					if (listUsed.contains(buffer) == false) throw new RuntimeException("Unmanaged buffer");
					list.add(buffer);
					listUsed.remove(buffer);
				}
				lock.release();
			}
		}
		cleanupDelayed();
	}

	private void cleanup() {
		synchronized (lockCleanup) {
			// Runs only when no buffer is lent out, so it never destroys one that is in use.
			if (lock.availablePermits() == totalBuffers) {
				for (T buffer : list) {
					destroy(buffer);
				}
				list.clear();
			}
		}
	}

	private void cleanupDelayed() {
		cleanup.onNext(++nextCleanup);
	}
}
