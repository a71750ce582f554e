// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls.
package com.google.vr.sdk.base;

import android.opengl.GLES20;

public class Viewport {
	public int x, y, width, height;

	public void setViewport (int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setGLViewport () {
		GLES20.glViewport(x, y, width, height);
	}
}
