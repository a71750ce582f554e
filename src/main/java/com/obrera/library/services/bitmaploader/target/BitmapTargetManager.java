/*
 * Tracks the targets a caller owns so they can be disposed together. unregister disposes each
 * given target and then drops it; destroy disposes and removes all that remain, after which
 * register throws.
 */
package com.obrera.library.services.bitmaploader.target;

import java.util.ArrayList;
import java.util.List;

public class BitmapTargetManager {
	private final List<BitmapTarget> list = new ArrayList<>();
	private boolean destroyed = false;

	public BitmapTarget register(BitmapTarget target) {
		if (target != null) {
			synchronized (list) {
				if (destroyed) throw new RuntimeException("Manager destroyed");
				// Registering the same target twice keeps one entry; a null target is returned
				// without being stored.
				if (list.contains(target) == false) {
					list.add(target);
				}
			}
		}
		return target;
	}

	public void destroy() {
		synchronized (list) {
			if (destroyed == false) {
				destroyed = true;
				unregisterAll();
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public void unregister(BitmapTarget... target) {
		if (target != null && target.length > 0) {
			for (BitmapTarget t : target) {
				if (t != null) {
					// Disposed before it is removed, and outside the list lock, so the dispose
					// work does not hold the list.
					t.dispose();
					synchronized (list) {
						list.remove(t);
					}
				}
			}
		}
	}

	private void unregisterAll() {
		synchronized (list) {
			while (list.isEmpty() == false) {
				BitmapTarget t = list.remove(0);
				t.dispose();
			}
		}
	}
}
