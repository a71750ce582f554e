// Stand-in for Google's VR SDK (a device, not rebuilt): only the members this app calls; the app
// reads the field cardboardViewApi by name.
package com.google.vr.sdk.base;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout {
	private final CardboardViewNativeImpl cardboardViewApi = new CardboardViewNativeImpl();
	private Runnable triggerListener = null;
	private int multisampling = 0;
	private GLSurfaceView.EGLConfigChooser configChooser = null;
	private StereoRenderer renderer = null;

	public GvrView (Context context) {
		super(context);
	}

	public void setOnCardboardTriggerListener (Runnable listener) {
		this.triggerListener = listener;
	}

	public void setMultisampling (int numSamples) {
		this.multisampling = numSamples;
	}

	public void setEGLConfigChooser (GLSurfaceView.EGLConfigChooser configChooser) {
		this.configChooser = configChooser;
	}

	/** The device draws through the renderer: once per frame onNewFrame, then onDrawEye for each eye. */
	public void setRenderer (StereoRenderer renderer) {
		// Only kept here: nothing ever calls it, whereas the SDK draws each frame through it.
		this.renderer = renderer;
	}

	public void onResume () {
	}

	public void onPause () {
	}

	public void onBackPressed () {
	}

	public void shutdown () {
	}

	public interface StereoRenderer {
		void onNewFrame (HeadTransform headTransform);

		void onDrawEye (Eye eye);

		void onFinishFrame (Viewport viewport);

		void onSurfaceChanged (int width, int height);

		void onSurfaceCreated (EGLConfig config);

		void onRendererShutdown ();
	}
}
