// Stand-in for libGDX's Android backend as this app uses it (no served version has the patched
// engine's form): only the members the app calls; the other Application members answer plainly.
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Clipboard;

/**
 * Unlike libGDX's Android application, this ignores the log level, so every log, error and debug
 * line goes to Android's log. Audio, net, preferences and clipboard come back null, and exit does
 * nothing.
 */
public interface AndroidApplicationBase extends Application {

	Context getContext ();

	WindowManager getWindowManager ();

	Handler getHandler ();

	AndroidInput getInput ();

	void executeRunnables ();

	void lifecycleResume ();

	void lifecyclePause ();

	void lifecycleDispose ();

	@Override
	default Audio getAudio () {
		return null;
	}

	@Override
	default Net getNet () {
		return null;
	}

	@Override
	default void log (String tag, String message) {
		Log.i(tag, message);
	}

	@Override
	default void log (String tag, String message, Throwable exception) {
		Log.i(tag, message, exception);
	}

	@Override
	default void error (String tag, String message) {
		Log.e(tag, message);
	}

	@Override
	default void error (String tag, String message, Throwable exception) {
		Log.e(tag, message, exception);
	}

	@Override
	default void debug (String tag, String message) {
		Log.d(tag, message);
	}

	@Override
	default void debug (String tag, String message, Throwable exception) {
		Log.d(tag, message, exception);
	}

	@Override
	default void setLogLevel (int logLevel) {
	}

	@Override
	default int getLogLevel () {
		return LOG_INFO;
	}

	@Override
	default void setApplicationLogger (ApplicationLogger applicationLogger) {
	}

	@Override
	default ApplicationLogger getApplicationLogger () {
		return null;
	}

	@Override
	default ApplicationType getType () {
		return ApplicationType.Android;
	}

	@Override
	default long getJavaHeap () {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	@Override
	default long getNativeHeap () {
		return android.os.Debug.getNativeHeapAllocatedSize();
	}

	@Override
	default Preferences getPreferences (String name) {
		return null;
	}

	@Override
	default Clipboard getClipboard () {
		return null;
	}

	@Override
	default void exit () {
	}
}
