// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls; no
// controller is ever connected.
package com.google.vr.sdk.controller;

public class Controller {
	public boolean clickButtonState = false;
	private EventListener listener = null;

	public void setEventListener (EventListener listener) {
		this.listener = listener;
	}

	public abstract static class EventListener {
		public void onConnectionStateChanged (int state) {
		}

		public void onUpdate () {
		}
	}
}
