/*
 * Always-indeterminate progress bar whose spinner is a PreloaderDrawable, white by default, set up
 * by every constructor after the superclass has read any attributes.
 */
package com.obrera.library.widget.preloader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class PreloaderBarView extends ProgressBar {

	public PreloaderBarView(Context context) {
		super(context);
		initialize();
	}

	public PreloaderBarView(Context context, AttributeSet set) {
		super(context, set);
		initialize();
	}

	public PreloaderBarView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		initialize();
	}

	private void initialize() {
		setIndeterminate(true);
		setColor(Color.WHITE);
	}

	/**
	 * Installs a new drawable rather than recolouring the current one, so the rotation starts
	 * again from 0.
	 */
	public void setColor(int color) {
		setIndeterminateDrawable(new PreloaderDrawable(color));
	}


}
