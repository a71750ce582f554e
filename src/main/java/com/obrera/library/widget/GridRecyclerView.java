package com.obrera.library.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The grid of a list screen. It knows the arguments the screen was opened with, so an item that
 * opens another screen can hand back those arguments plus the scroll position, and going back
 * shows the grid where it was.
 */
public class GridRecyclerView extends RecyclerView {

	private static final String KEY_SCROLL_POSITION = "scrollPosition";

	private Bundle contentBundle = null;

	public GridRecyclerView(Context context) {
		super(context);
	}

	public GridRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GridRecyclerView setContentBundle(Bundle contentBundle) {
		this.contentBundle = contentBundle;
		return this;
	}

	/**
	 * A copy of the screen arguments with the first visible position added.
	 */
	public Bundle getContentBundleWithScrollPosition() {
		// A copy, so putInt never changes the stored screen arguments.
		final Bundle bundle = contentBundle == null ? new Bundle() : new Bundle(contentBundle);
		if (getLayoutManager() instanceof LinearLayoutManager) {
			// A GridLayoutManager is also a LinearLayoutManager. With any other layout manager no
			// position is stored. With no visible item the stored value is NO_POSITION.
			bundle.putInt(KEY_SCROLL_POSITION, ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
		}
		return bundle;
	}

	/**
	 * Scrolls to the position stored by getContentBundleWithScrollPosition; without one it does
	 * nothing.
	 */
	public void restoreScrollPosition(Bundle bundle) {
		// A missing key reads as NO_POSITION (-1). Position 0 is skipped too, because the grid
		// already starts at the top.
		if (bundle != null && bundle.getInt(KEY_SCROLL_POSITION, NO_POSITION) > 0) {
			scrollToPosition(bundle.getInt(KEY_SCROLL_POSITION));
		}
	}
}
