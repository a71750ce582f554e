package com.obrera.library.widget.preloader;

import android.view.View;

/**
 * Keeps the preloader adapter of one screen part. get(view) makes a new adapter only when the view
 * changes; get() gives the last one, or one that does nothing while none was made.
 */
public class PreloaderContainer {

	private PreloaderViewAdapter adapter = null;

	public PreloaderContainer() {
	}

	public PreloaderContainer(View view) {
		get(view);
	}

	public PreloaderViewAdapter get(View view) {
		// Views are compared by identity. The same view keeps its adapter; any other view, null
		// included, gets a new one.
		if (adapter == null || adapter.view != view) {
			adapter = new PreloaderViewAdapter(view);
		}
		return adapter;
	}

	public PreloaderViewAdapter get() {
		// The adapter made here is not kept, so each call gives a new one until get(view) makes
		// one.
		return adapter != null ? adapter : new PreloaderViewAdapter(null);
	}
}
