// Stand-in for libGDX's Android backend (the patched engine's form is not served): touch and key
// events from the view go to the input processor; sensors read as zero.
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.AbstractInput;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.InputProcessor;

public class AndroidInput extends AbstractInput implements View.OnTouchListener, View.OnKeyListener {
	public static final int NUM_TOUCHES = 20;

	protected final Application app;
	protected final Context context;
	protected final AndroidApplicationConfiguration config;
	public boolean keyboardAvailable;
	protected InputProcessor processor;
	protected final int[] touchX = new int[NUM_TOUCHES];
	protected final int[] touchY = new int[NUM_TOUCHES];
	protected final int[] deltaX = new int[NUM_TOUCHES];
	protected final int[] deltaY = new int[NUM_TOUCHES];
	protected final boolean[] touched = new boolean[NUM_TOUCHES];
	protected final float[] pressure = new float[NUM_TOUCHES];
	protected boolean justTouched = false;
	protected long currentEventTimeStamp = 0;

	public AndroidInput (Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
		this.app = activity;
		this.context = context;
		this.config = config;
	}

	public void onPause () {
	}

	public void onResume () {
	}

	@Override
	public boolean onTouch (View view, MotionEvent event) {
		int index = event.getActionIndex();
		int pointer = event.getPointerId(index);
		if (pointer >= NUM_TOUCHES) return false;
		int x = (int)event.getX(index), y = (int)event.getY(index);
		currentEventTimeStamp = event.getEventTime() * 1000000L;
		InputProcessor processor = this.processor;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			touched[pointer] = true;
			// justTouched is never cleared in this stub, where libGDX resets it each frame.
			justTouched = true;
			setTouch(pointer, x, y, event.getPressure(index));
			// Events reach the processor at once on the view's thread, unlike libGDX, which queues
			// them for the render thread.
			if (processor != null) processor.touchDown(x, y, pointer, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			touched[pointer] = false;
			setTouch(pointer, x, y, 0);
			if (processor != null) processor.touchUp(x, y, pointer, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				int p = event.getPointerId(i);
				if (p >= NUM_TOUCHES) continue;
				int px = (int)event.getX(i), py = (int)event.getY(i);
				setTouch(p, px, py, event.getPressure(i));
				if (processor != null) processor.touchDragged(px, py, p);
			}
			break;
		}
		return true;
	}

	private void setTouch (int pointer, int x, int y, float pressure) {
		deltaX[pointer] = x - touchX[pointer];
		deltaY[pointer] = y - touchY[pointer];
		touchX[pointer] = x;
		touchY[pointer] = y;
		this.pressure[pointer] = pressure;
	}

	@Override
	public boolean onKey (View view, int keyCode, KeyEvent event) {
		InputProcessor processor = this.processor;
		if (processor == null) return false;
		// Only down and up are passed on, and no keyTyped is sent, unlike libGDX.
		if (event.getAction() == KeyEvent.ACTION_DOWN) return processor.keyDown(keyCode);
		if (event.getAction() == KeyEvent.ACTION_UP) return processor.keyUp(keyCode);
		return false;
	}

	public boolean onGenericMotion (View view, MotionEvent event) {
		return false;
	}

	public void addGenericMotionListener (View.OnGenericMotionListener listener) {
	}

	@Override
	public float getAccelerometerX () {
		// All sensor readings are 0 here, whatever the device reports.
		return 0;
	}

	@Override
	public float getAccelerometerY () {
		return 0;
	}

	@Override
	public float getAccelerometerZ () {
		return 0;
	}

	@Override
	public float getGyroscopeX () {
		return 0;
	}

	@Override
	public float getGyroscopeY () {
		return 0;
	}

	@Override
	public float getGyroscopeZ () {
		return 0;
	}

	@Override
	public int getMaxPointers () {
		return NUM_TOUCHES;
	}

	@Override
	public int getX () {
		return touchX[0];
	}

	@Override
	public int getX (int pointer) {
		return touchX[pointer];
	}

	@Override
	public int getDeltaX () {
		return deltaX[0];
	}

	@Override
	public int getDeltaX (int pointer) {
		return deltaX[pointer];
	}

	@Override
	public int getY () {
		return touchY[0];
	}

	@Override
	public int getY (int pointer) {
		return touchY[pointer];
	}

	@Override
	public int getDeltaY () {
		return deltaY[0];
	}

	@Override
	public int getDeltaY (int pointer) {
		return deltaY[pointer];
	}

	@Override
	public boolean isTouched () {
		for (boolean t : touched) {
			if (t) return true;
		}
		return false;
	}

	@Override
	public boolean justTouched () {
		return justTouched;
	}

	@Override
	public boolean isTouched (int pointer) {
		return touched[pointer];
	}

	@Override
	public float getPressure () {
		return pressure[0];
	}

	@Override
	public float getPressure (int pointer) {
		return pressure[pointer];
	}

	@Override
	public boolean isButtonPressed (int button) {
		return button == 0 && isTouched();
	}

	@Override
	public boolean isButtonJustPressed (int button) {
		return button == 0 && justTouched;
	}

	/**
	 * No dialog is shown and the listener is never called, unlike libGDX's text input dialog.
	 */
	@Override
	public void getTextInput (TextInputListener listener, String title, String text, String hint) {
	}

	@Override
	public void getTextInput (TextInputListener listener, String title, String text, String hint, OnscreenKeyboardType type) {
	}

	@Override
	public void setOnscreenKeyboardVisible (boolean visible) {
	}

	@Override
	public void setOnscreenKeyboardVisible (boolean visible, OnscreenKeyboardType type) {
	}

	/**
	 * Vibration does nothing.
	 */
	@Override
	public void vibrate (int milliseconds) {
	}

	@Override
	public void vibrate (long[] pattern, int repeat) {
	}

	@Override
	public void cancelVibrate () {
	}

	@Override
	public float getAzimuth () {
		return 0;
	}

	@Override
	public float getPitch () {
		return 0;
	}

	@Override
	public float getRoll () {
		return 0;
	}

	@Override
	public void getRotationMatrix (float[] matrix) {
	}

	@Override
	public long getCurrentEventTime () {
		return currentEventTimeStamp;
	}

	@Override
	public void setInputProcessor (InputProcessor processor) {
		this.processor = processor;
	}

	@Override
	public InputProcessor getInputProcessor () {
		return processor;
	}

	@Override
	public boolean isPeripheralAvailable (Peripheral peripheral) {
		return peripheral == Peripheral.MultitouchScreen || peripheral == Peripheral.HardwareKeyboard && keyboardAvailable;
	}

	@Override
	public int getRotation () {
		// Rotation and native orientation are fixed rather than read from the display.
		return 0;
	}

	@Override
	public Orientation getNativeOrientation () {
		return Orientation.Portrait;
	}

	@Override
	public void setCursorCatched (boolean catched) {
	}

	@Override
	public boolean isCursorCatched () {
		return false;
	}

	@Override
	public void setCursorPosition (int x, int y) {
	}
}
