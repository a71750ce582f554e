// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls.
package com.google.vr.cardboard;

import android.app.Activity;

public class AndroidNCompat {

	public static boolean setVrModeEnabled (Activity activity, boolean enabled, int mode) {
		return false;
	}

	public static void setSustainedPerformanceMode (Activity activity, boolean enabled) {
	}
}
