/*
 * Reports each drawable state change through the listener interface declared by
 * TextViewWithStates, so one listener type serves both widgets. The framework calls
 * drawableStateChanged after the state changes; the listener runs after super, so the new state is
 * already applied. Tinting acts on the drawable shown when it is called.
 */
package com.obrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that reports every change of its drawable state and can tint its image.
 */
public class ImageButtonWithStates extends AppCompatImageButton {

	private TextViewWithStates.OnDrawableStateChangedListener listener = null;

	public ImageButtonWithStates(Context context) {
		super(context);
	}

	public ImageButtonWithStates(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButtonWithStates(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnDrawableStateChangedListener(TextViewWithStates.OnDrawableStateChangedListener listener) {
		this.listener = listener;
	}

	public void setDrawableColor(int color) {
		// Passes the drawable shown now to the shared tint helper; an image set afterwards is not
		// passed, so call this after setting the image.
		com.obrera.library.widget.drawable.Drawable.tint(getDrawable(), color);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (listener != null) {
			listener.onDrawableStateChanged();
		}
	}
}
