package com.obrera.library.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * Base text view of this package; MenuItemView and TextViewWithStates extend it.
 */
public class TextView extends AppCompatTextView {

	public TextView(Context context) {
		super(context);
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * One line ending in an ellipsis, done with maxLines instead of singleLine: a single-line text
	 * view with a movement method (clickable links) scrolls sideways and never ellipsizes.
	 */
	public TextView setSingleLineFixEnabled(boolean enabled) {
		// Disabling gives back unlimited lines and no ellipsis.
		setMaxLines(enabled ? 1 : Integer.MAX_VALUE);
		setEllipsize(enabled ? TextUtils.TruncateAt.END : null);
		return this;
	}

	/**
	 * Start and end follow the layout direction.
	 */
	public static void setCompoundDrawablesRelative(android.widget.TextView view, Drawable start, Drawable top, Drawable end, Drawable bottom) {
		// Works on any platform TextView, not only this class.
		TextViewCompat.setCompoundDrawablesRelative(view, start, top, end, bottom);
	}

	/**
	 * Each drawable is first sized to its intrinsic width and height.
	 */
	public static void setCompoundDrawablesRelativeWithIntrinsicBounds(android.widget.TextView view, Drawable start, Drawable top, Drawable end, Drawable bottom) {
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(view, start, top, end, bottom);
	}
}
