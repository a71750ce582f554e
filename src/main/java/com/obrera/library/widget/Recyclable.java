package com.obrera.library.widget;

/**
 * A view that holds resources (bitmaps, loads) it can release when a list stops showing it.
 */
public interface Recyclable {
	/**
	 * Releases what the view holds, such as bitmaps and pending loads.
	 */
	void recycle();
}
