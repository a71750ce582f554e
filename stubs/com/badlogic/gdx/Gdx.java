// Stand-in for libGDX core's Gdx as the patched engine had it (not served): the real class's
// members that the app and libGDX 1.11.0 use, plus post(Runnable).
package com.badlogic.gdx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

/** Environment class holding references to the Application, Graphics, Audio, Files and Input instances. */
public class Gdx {
	public static Application app;
	public static Graphics graphics;
	public static Audio audio;
	public static Input input;
	public static Files files;
	public static Net net;

	public static GL20 gl;
	public static GL20 gl20;
	public static GL30 gl30;

	/** Queues the runnable on the render thread of the current application; false when there is none. */
	public static boolean post (Runnable runnable) {
		Application app = Gdx.app;
		if (app == null) return false;
		app.postRunnable(runnable);
		return true;
	}
}
