package com.obrera.library.widget.drawable;

import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;

/**
 * Draws the drawable inset on every side but reports no padding, so a view that uses it as
 * background keeps its own padding.
 */
public class InsetWithoutPaddingDrawable extends InsetDrawable {

	public InsetWithoutPaddingDrawable(android.graphics.drawable.Drawable drawable, int inset) {
		super(drawable, inset);
	}

	@Override
	public boolean getPadding(Rect padding) {
		// Zero padding and false make the view keep its own padding instead of taking the inset as
		// padding.
		padding.set(0, 0, 0, 0);
		return false;
	}
}
