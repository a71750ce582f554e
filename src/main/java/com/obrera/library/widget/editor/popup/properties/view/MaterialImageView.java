/*
 * Picks one of two drawables made once per view and reused on every call, gives it square bounds
 * of the given size, fills it with the material, then shows it.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Material preview: one image or colour, or a 2×2 grid when given four images (a texture group).
 */
public class MaterialImageView extends AppCompatImageView {

	private final MaterialImageDrawableX1 drawableX1;
	private final MaterialImageDrawableX4 drawableX4;

	public MaterialImageView(Context context) {
		this(context, null);
	}

	public MaterialImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawableX1 = new MaterialImageDrawableX1(context);
		drawableX4 = new MaterialImageDrawableX4(context);
	}

	public void setMaterial(Object[] images, int color, int size) {
		// Any length other than four, including an empty array, goes to the single drawable.
		final MaterialImageDrawable drawable = images.length == 4 ? drawableX4 : drawableX1;
		drawable.setBounds(0, 0, size, size);
		drawable.setMaterial(images, color);
		// When the chosen drawable is already shown, its refill only needs a redraw.
		if (getDrawable() != drawable) {
			setImageDrawable(drawable);
		} else {
			invalidate();
		}
	}
}
