// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls.
package com.google.vr.sdk.controller;

import android.content.Context;

public class ControllerManager {
	private final Controller controller = new Controller();
	private final EventListener listener;

	public ControllerManager (Context context, EventListener listener) {
		this.listener = listener;
	}

	public Controller getController () {
		return controller;
	}

	public void start () {
	}

	public void stop () {
	}

	public interface EventListener {
		void onApiStatusChanged (int state);

		void onRecentered ();
	}
}
