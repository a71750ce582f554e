/*
 * Bitmap cache that counts the users of each key, so a cached bitmap is reused for a new load only
 * when its count is below one. get and set add one to the count, and dispose subtracts one,
 * finding the key from the bitmap's hashCode. createForLoading first takes an idle cached bitmap
 * of the exact size, otherwise allocates one, and on OutOfMemoryError evicts every idle entry and
 * tries once more. All maps are guarded by one lock object.
 */
package com.obrera.library.services.bitmaploader.cache;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.obrera.library.services.image.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BitmapCache {

	/**
	 * Use count per stored key; a key missing here starts at 0 when first changed.
	 */
	private final HashMap<Object, Integer> usage = new HashMap<>();
	/**
	 * Maps a bitmap's hashCode to its key, so dispose needs only the bitmap.
	 */
	private final SparseArray<Object> keyMap = new SparseArray<>();
	private final List<Object> listTemp = new ArrayList<>();
	private final Object lock = new Object();
	private MemoryCache<Object> cache;

	public BitmapCache(long maxSize) {
		this.cache = new MemoryCache<>(maxSize);
	}

	/**
	 * Creates a bitmap for loading, reusing an unused cached bitmap of the same size when possible.
	 * Retries a few times and returns null if no bitmap could be created.
	 */
	public Bitmap createForLoading(int width, int height) {
		// Up to 10 attempts with a 75 ms sleep after each failure, so about 750 ms pass before
		// null is returned.
		for (int i=0; i<10; i++) {
			Bitmap bitmap = createForLoadingInternal(width, height);
			if (bitmap != null) return bitmap;
			try {
				Thread.sleep(75);
			} catch (InterruptedException e) {}
		}
		return null;
	}

	private Bitmap createForLoadingInternal(int width, int height) {
		Set<Object> keys;
		synchronized (lock) {
			keys = usage.keySet();
			for (Object key : keys) {
				Bitmap bitmap = cache.get(key);
				// The match is removed from all three maps, so the caller owns it outright and no
				// other key still points to it.
				if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height && usage.get(key) < 1) {
					keyMap.remove(bitmap.hashCode());
					usage.remove(key);
					cache.remove(key);
					return bitmap;
				}
			}
		}
		try {
			return Image.INSTANCE.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			boolean removedSome;
			synchronized (lock) {
				listTemp.clear();
				for (Object key : keys) {
					if (usage.get(key) < 1) {
						listTemp.add(key);
					}
				}
				removedSome = listTemp.isEmpty() == false;
				if (removedSome) {
					for (Object key : listTemp) {
						usage.remove(key);
						cache.remove(key);
					}
				}
			}
			if (removedSome) {
				try {
					return Image.INSTANCE.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e2) {}
			}
			return null;
		}
	}

	public void dispose(Bitmap bitmap) {
		// A bitmap that was never stored has no key, and usageDelta then does nothing.
		if (bitmap != null) usageDelta(keyMap.get(bitmap.hashCode()),-1);
	}

	private void usageDelta(Object key, int add) {
		if (key == null) return;
		synchronized (lock) {
			if (usage.containsKey(key) == false) usage.put(key, 0);
			usage.put(key, usage.get(key) + add);
		}
	}

	public Bitmap get(Object key) {
		synchronized (lock) {
			// Swaps in the equal key already stored, so equal keys share one count entry.
			key = getKey(key);
			Bitmap bitmap = cache.get(key);
			// Only a hit counts as a use; a miss leaves the counts unchanged.
			if (bitmap != null) usageDelta(key, 1);
			return bitmap;
		}
	}

	public void set(Object key, Bitmap bitmap) {
		synchronized (lock) {
			key = getKey(key);
			cache.set(key, bitmap);
			keyMap.put(bitmap.hashCode(), key);
			usageDelta(key, 1);
		}
	}

	public void clear() {
		synchronized (lock) {
			cache.clear();
			usage.clear();
			keyMap.clear();
		}
	}

	private Object getKey(Object key) {
		synchronized (lock) {
			// Linear scan over all keys, because the stored instance is needed and not just a
			// membership test.
			for (Object keyCurrent : usage.keySet()) {
				if (keyCurrent != null && keyCurrent.equals(key)) return keyCurrent;
			}
			return key;
		}
	}
}
