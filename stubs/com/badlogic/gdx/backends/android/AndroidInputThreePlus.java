// Stand-in for libGDX's Android backend (the patched engine's form is not served): generic motion
// events go to the registered listeners.
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Application;

import java.util.ArrayList;

public class AndroidInputThreePlus extends AndroidInput implements View.OnGenericMotionListener {
	final ArrayList<View.OnGenericMotionListener> genericMotionListeners = new ArrayList<>();

	public AndroidInputThreePlus (Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
		super(activity, context, view, config);
	}

	@Override
	public boolean onGenericMotion (View view, MotionEvent event) {
		for (int i = 0, n = genericMotionListeners.size(); i < n; i++) {
			if (genericMotionListeners.get(i).onGenericMotion(view, event)) return true;
		}
		return false;
	}

	@Override
	public void addGenericMotionListener (View.OnGenericMotionListener listener) {
		genericMotionListeners.add(listener);
	}
}
