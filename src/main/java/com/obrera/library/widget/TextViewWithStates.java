/*
 * Extends this package's TextView, so it also has the single-line ellipsis helper. It declares the
 * listener interface that ImageButtonWithStates reuses.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view that reports every change of its drawable state (pressed, focused, ...).
 */
public class TextViewWithStates extends TextView {

	private OnDrawableStateChangedListener listener = null;

	public TextViewWithStates(Context context) {
		super(context);
	}

	public TextViewWithStates(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewWithStates(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnDrawableStateChangedListener(OnDrawableStateChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Runs after super, so getDrawableState already returns the new state. The callback
		// carries no arguments, so the listener reads the state from the view itself.
		if (listener != null) {
			listener.onDrawableStateChanged();
		}
	}

	public interface OnDrawableStateChangedListener {
		void onDrawableStateChanged();
	}
}
