// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls; the app
// reads and writes the field cardboardView by name.
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity {
	private GvrView cardboardView;

	public void setGvrView (GvrView gvrView) {
		this.cardboardView = gvrView;
		if (gvrView != null) gvrView.setOnCardboardTriggerListener(this::onCardboardTrigger);
	}

	public GvrView getGvrView () {
		return cardboardView;
	}

	public void onCardboardTrigger () {
	}

	@Override
	protected void onResume () {
		super.onResume();
		if (cardboardView != null) cardboardView.onResume();
	}

	@Override
	protected void onPause () {
		if (cardboardView != null) cardboardView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy () {
		if (cardboardView != null) cardboardView.shutdown();
		super.onDestroy();
	}

	@Override
	public void onBackPressed () {
		if (cardboardView != null) cardboardView.onBackPressed();
		super.onBackPressed();
	}
}
