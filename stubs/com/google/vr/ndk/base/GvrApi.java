// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls; the
// viewer is a Cardboard.
package com.google.vr.ndk.base;

public class GvrApi {

	public int getViewerType () {
		return ViewerType.CARDBOARD;
	}

	public static final class ViewerType {
		public static final int CARDBOARD = 0;
		public static final int DAYDREAM = 1;
	}
}
