// Stand-in for libGDX's Android backend as this app uses it (AndroidGraphics(app, config),
// createGl, an assignable view, callable pause/resume: the patched engine's form, not served).
// It is the GL host: a plain renderer loop over the application listener.
package com.badlogic.gdx.backends.android;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.GLVersion;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class AndroidGraphics implements Graphics, GLSurfaceView.Renderer {
	protected final AndroidApplicationBase app;
	protected final AndroidApplicationConfiguration config;
	protected View view;
	protected GL20 gl20;
	protected volatile boolean created = false;
	protected volatile boolean running = false;
	protected volatile boolean pause = false;
	protected volatile boolean resume = false;
	protected int width = 0, height = 0;
	protected long lastFrameTime = System.nanoTime();
	protected float deltaTime = 0;
	protected long frameId = -1;
	private boolean isContinuous = true;
	private BufferFormat bufferFormat = new BufferFormat(8, 8, 8, 0, 16, 0, 0, false);

	/**
	 * Unlike libGDX, the constructor builds no GLSurfaceView, so view stays null until it is
	 * assigned and the view methods below do nothing.
	 */
	public AndroidGraphics (AndroidApplicationBase application, AndroidApplicationConfiguration config) {
		this.app = application;
		this.config = config;
	}

	protected GLSurfaceView.EGLConfigChooser getEglConfigChooser () {
		return new GLSurfaceView.EGLConfigChooser() {
			@Override
			public EGLConfig chooseConfig (EGL10 egl, EGLDisplay display) {
				// config.numSamples is not passed to EGL, so no multisampled config is sought,
				// unlike libGDX's chooser.
				int[] attributes = {EGL10.EGL_RED_SIZE, config.r, EGL10.EGL_GREEN_SIZE, config.g, EGL10.EGL_BLUE_SIZE, config.b,
					EGL10.EGL_ALPHA_SIZE, config.a, EGL10.EGL_DEPTH_SIZE, config.depth, EGL10.EGL_STENCIL_SIZE, config.stencil,
					EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE};
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] <= 0) return null;
				return configs[0];
			}
		};
	}

	protected GL20 createGl () {
		return new AndroidGL20();
	}

	/**
	 * Empty here, while libGDX asks the view to keep its EGL context across a pause.
	 */
	protected void preserveEGLContextOnPause () {
	}

	public View getView () {
		return view;
	}

	@Override
	public void onSurfaceCreated (GL10 gl, EGLConfig config) {
		gl20 = createGl();
		Gdx.gl = Gdx.gl20 = gl20;
		lastFrameTime = System.nanoTime();
	}

	@Override
	public void onSurfaceChanged (GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		if (!created) {
			app.getApplicationListener().create();
			created = true;
		}
		running = true;
		app.getApplicationListener().resize(width, height);
	}

	@Override
	public void onDrawFrame (GL10 gl) {
		long time = System.nanoTime();
		deltaTime = resume ? 0 : (time - lastFrameTime) / 1000000000.0f;
		lastFrameTime = time;

		if (resume) {
			resume = false;
			running = true;
			app.lifecycleResume();
		}
		if (pause) {
			pause = false;
			running = false;
			app.lifecyclePause();
			return;
		}
		if (running) {
			app.executeRunnables();
			frameId++;
			app.getApplicationListener().render();
		}
	}

	public void pause () {
		pause = true;
	}

	public void resume () {
		resume = true;
	}

	public void onPauseGLSurfaceView () {
		if (view instanceof GLSurfaceView) ((GLSurfaceView)view).onPause();
	}

	public void onResumeGLSurfaceView () {
		if (view instanceof GLSurfaceView) ((GLSurfaceView)view).onResume();
	}

	public void dispose () {
		running = false;
	}

	@Override
	public boolean isGL30Available () {
		// No GL ES 3.0 here: GL30 and the GL version are null whatever the device supports.
		return false;
	}

	@Override
	public GL20 getGL20 () {
		return gl20;
	}

	@Override
	public GL30 getGL30 () {
		return null;
	}

	@Override
	public void setGL20 (GL20 gl20) {
		this.gl20 = gl20;
	}

	@Override
	public void setGL30 (GL30 gl30) {
	}

	@Override
	public int getWidth () {
		return width;
	}

	@Override
	public int getHeight () {
		return height;
	}

	@Override
	public int getBackBufferWidth () {
		return width;
	}

	@Override
	public int getBackBufferHeight () {
		return height;
	}

	@Override
	public float getBackBufferScale () {
		return 1;
	}

	@Override
	public int getSafeInsetLeft () {
		// Insets are fixed at 0, ignoring any display cutout.
		return 0;
	}

	@Override
	public int getSafeInsetTop () {
		return 0;
	}

	@Override
	public int getSafeInsetBottom () {
		return 0;
	}

	@Override
	public int getSafeInsetRight () {
		return 0;
	}

	@Override
	public long getFrameId () {
		return frameId;
	}

	@Override
	public float getDeltaTime () {
		return deltaTime;
	}

	@Override
	public float getRawDeltaTime () {
		return deltaTime;
	}

	@Override
	public int getFramesPerSecond () {
		// Reciprocal of the last frame's time, not a count over the past second as in libGDX: a
		// 0.016 s frame gives round(62.5) = 63.
		return deltaTime <= 0 ? 0 : Math.round(1 / deltaTime);
	}

	@Override
	public GraphicsType getType () {
		return GraphicsType.AndroidGL;
	}

	@Override
	public GLVersion getGLVersion () {
		return null;
	}

	private DisplayMetrics getMetrics () {
		return app.getContext().getResources().getDisplayMetrics();
	}

	@Override
	public float getPpiX () {
		return getMetrics().xdpi;
	}

	@Override
	public float getPpiY () {
		return getMetrics().ydpi;
	}

	@Override
	public float getPpcX () {
		return getMetrics().xdpi / 2.54f;
	}

	@Override
	public float getPpcY () {
		return getMetrics().ydpi / 2.54f;
	}

	@Override
	public float getDensity () {
		return getMetrics().density;
	}

	@Override
	public boolean supportsDisplayModeChange () {
		return false;
	}

	@Override
	public Monitor getPrimaryMonitor () {
		return null;
	}

	@Override
	public Monitor getMonitor () {
		return null;
	}

	@Override
	public Monitor[] getMonitors () {
		return new Monitor[0];
	}

	@Override
	public DisplayMode[] getDisplayModes () {
		return new DisplayMode[0];
	}

	@Override
	public DisplayMode[] getDisplayModes (Monitor monitor) {
		return new DisplayMode[0];
	}

	@Override
	public DisplayMode getDisplayMode () {
		return null;
	}

	@Override
	public DisplayMode getDisplayMode (Monitor monitor) {
		return null;
	}

	@Override
	public boolean setFullscreenMode (DisplayMode displayMode) {
		return false;
	}

	@Override
	public boolean setWindowedMode (int width, int height) {
		return false;
	}

	@Override
	public void setTitle (String title) {
	}

	@Override
	public void setUndecorated (boolean undecorated) {
	}

	@Override
	public void setResizable (boolean resizable) {
	}

	@Override
	public void setVSync (boolean vsync) {
	}

	@Override
	public void setForegroundFPS (int fps) {
	}

	@Override
	public BufferFormat getBufferFormat () {
		// Fixed at 8/8/8/0 colour, 16 depth, and no stencil or samples, not read from the chosen
		// EGL config.
		return bufferFormat;
	}

	@Override
	public boolean supportsExtension (String extension) {
		return false;
	}

	@Override
	public void setContinuousRendering (boolean isContinuous) {
		this.isContinuous = isContinuous;
		if (view instanceof GLSurfaceView) {
			((GLSurfaceView)view).setRenderMode(isContinuous ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		}
	}

	@Override
	public boolean isContinuousRendering () {
		return isContinuous;
	}

	@Override
	public void requestRendering () {
		if (view instanceof GLSurfaceView) ((GLSurfaceView)view).requestRender();
	}

	@Override
	public boolean isFullscreen () {
		return false;
	}

	@Override
	public Cursor newCursor (Pixmap pixmap, int xHotspot, int yHotspot) {
		return null;
	}

	@Override
	public void setCursor (Cursor cursor) {
	}

	@Override
	public void setSystemCursor (Cursor.SystemCursor systemCursor) {
	}
}
