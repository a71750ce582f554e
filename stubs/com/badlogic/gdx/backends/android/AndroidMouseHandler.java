// Stand-in for libGDX's Android backend (the patched engine's form is not served): mouse hover
// and wheel events go to the input processor.
package com.badlogic.gdx.backends.android;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.badlogic.gdx.InputProcessor;

public class AndroidMouseHandler {

	public boolean onGenericMotion (MotionEvent event, AndroidInput input) {
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0) return false;
		InputProcessor processor = input.getInputProcessor();
		if (processor == null) return false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_HOVER_MOVE:
			return processor.mouseMoved((int)event.getX(), (int)event.getY());
		case MotionEvent.ACTION_SCROLL:
			return processor.scrolled(-Math.signum(event.getAxisValue(MotionEvent.AXIS_HSCROLL)),
				-Math.signum(event.getAxisValue(MotionEvent.AXIS_VSCROLL)));
		}
		return false;
	}
}
