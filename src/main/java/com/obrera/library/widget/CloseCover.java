/*
 * Lays a blank view over a container to catch the next touch. On that touch it calls the listener,
 * if one is set, and then removes itself. Calling setEnabled(true) again swaps in a fresh cover.
 */
package com.obrera.library.widget;

import android.view.View;
import android.view.ViewGroup;

public class CloseCover {

	private final ViewGroup container;
	private final Integer positionInContainer;
	private final OnCloseCoverListener listener;
	private View cover = null;

	public CloseCover(ViewGroup container, Integer positionInContainer, OnCloseCoverListener listener){
		this.container = container;
		this.positionInContainer = positionInContainer;
		this.listener = listener;
	}

	/**
	 * Any existing cover is removed first, so repeated enabling never stacks covers.
	 */
	public CloseCover setEnabled(boolean isEnabled){
		if(cover != null){
			container.removeView(cover);
			cover = null;
		}
		if(isEnabled){
			cover = new View(container.getContext());
			cover.setOnTouchListener((v, event) -> {
				if(listener != null){
					listener.onCloseCover();
				}
				setEnabled(false);
				// Returning false leaves the touch unconsumed, so it can still reach the views
				// underneath.
				return false;
			});
			if(positionInContainer == null){
				container.addView(cover);
			}else{
				container.addView(cover, positionInContainer);
			}
		}
		return this;
	}

	public interface OnCloseCoverListener {
		void onCloseCover();
	}
}
