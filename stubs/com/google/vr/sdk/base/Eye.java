// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls; an eye
// without offset from the head, with a 90 degree field of view.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {
	public static class Type {
		public static final int MONOCULAR = 0;
		public static final int LEFT = 1;
		public static final int RIGHT = 2;
	}

	private final int type;
	private final float[] eyeView = new float[16];
	private final Viewport viewport = new Viewport();

	public Eye (int type) {
		this.type = type;
		Matrix.setIdentityM(eyeView, 0);
	}

	public int getType () {
		return type;
	}

	/** The eye's view for this frame: the head's rotation with the eye's offset. */
	public float[] getEyeView () {
		// Stays the identity here, whereas the SDK sets it anew each frame.
		return eyeView;
	}

	public float[] getPerspective (float zNear, float zFar) {
		final float[] perspective = new float[16];
		final float aspect = viewport.height <= 0 ? 1 : viewport.width / (float)viewport.height;
		Matrix.perspectiveM(perspective, 0, 90, aspect, zNear, zFar);
		return perspective;
	}

	public Viewport getViewport () {
		return viewport;
	}
}
