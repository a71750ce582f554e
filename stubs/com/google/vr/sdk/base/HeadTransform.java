// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls. The head
// looks along -z with y up until a test or the device turns it.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class HeadTransform {
	private final float[] headView = new float[16];

	public HeadTransform () {
		Matrix.setIdentityM(headView, 0);
	}

	/** The head's rotation as a view matrix (world to head). */
	public void getHeadView (float[] headView, int offset) {
		System.arraycopy(this.headView, 0, headView, offset, 16);
	}

	/** Where the head looks, in world coordinates. */
	public void getForwardVector (float[] forward, int offset) {
		forward[offset] = -headView[2];
		forward[offset + 1] = -headView[6];
		forward[offset + 2] = -headView[10];
	}

	public void getUpVector (float[] up, int offset) {
		up[offset] = headView[1];
		up[offset + 1] = headView[5];
		up[offset + 2] = headView[9];
	}
}
