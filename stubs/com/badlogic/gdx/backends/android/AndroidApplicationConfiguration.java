// Stand-in for libGDX's Android backend (the patched engine's form is not served): only the
// members this app uses.
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;

public class AndroidApplicationConfiguration {
	/**
	 * libGDX defaults to r, g, b of 5, 6, 5.
	 */
	public int r = 8, g = 8, b = 8, a = 0;
	public int depth = 16, stencil = 0;
	public int numSamples = 0;
	public ResolutionStrategy resolutionStrategy = null;
}
