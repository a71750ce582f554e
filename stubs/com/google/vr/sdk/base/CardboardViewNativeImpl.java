// Stand-in for Google's VR SDK (a device, not rebuilt): the app reads the field gvrApi by name.
package com.google.vr.sdk.base;

import com.google.vr.ndk.base.GvrApi;

public class CardboardViewNativeImpl {
	private final GvrApi gvrApi = new GvrApi();
}
