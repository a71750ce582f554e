// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls; the app
// reads the field cardboardViewApi by name.
package com.google.vr.sdk.base;

import android.content.Context;
import android.widget.FrameLayout;

public class GvrView extends FrameLayout {
	private final CardboardViewNativeImpl cardboardViewApi = new CardboardViewNativeImpl();
	private Runnable triggerListener = null;
	private int multisampling = 0;

	public GvrView (Context context) {
		super(context);
	}

	public void setOnCardboardTriggerListener (Runnable listener) {
		this.triggerListener = listener;
	}

	public void setMultisampling (int numSamples) {
		this.multisampling = numSamples;
	}

	public void onResume () {
	}

	public void onPause () {
	}

	public void onBackPressed () {
	}

	public void shutdown () {
	}
}
