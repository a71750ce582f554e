/*
 * LRU bitmap store whose capacity is counted in bytes rather than entries; every call goes through
 * one lock.
 */
package com.obrera.library.services.bitmaploader.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class MemoryCache<K> {

	private final Object lock = new Object();
	private LruCacheInternal cache;

	private class LruCacheInternal extends LruCache<K, Bitmap> {
		private LruCacheInternal(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(K key, Bitmap bitmap) {
			// Example: a 100×100 ARGB_8888 bitmap counts as 40,000 bytes against maxSize.
			return bitmap.getByteCount();
		}
	}

	public MemoryCache(long maxSize) {
		this.cache = new LruCacheInternal((int)maxSize);
	}

	public Bitmap get(K key) {
		synchronized (lock) {
			return cache.get(key);
		}
	}

	public void set(K key, Bitmap bitmap) {
		synchronized (lock) {
			cache.put(key, bitmap);
		}
	}

	public void clear() {
		synchronized (lock) {
			cache.evictAll();
		}
	}

	public Bitmap remove(K key) {
		synchronized (lock) {
			return cache.remove(key);
		}
	}
}
