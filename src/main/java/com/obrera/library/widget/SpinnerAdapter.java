package com.obrera.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

/**
 * A spinner adapter over an array whose rows can each get their own text color.
 */
public class SpinnerAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Keyed by row position, not by item, so a color stays with its position when the items
	 * change.
	 */
	private final SparseArray<Integer> textColors = new SparseArray<>();
	private final boolean light;

	/**
	 * light gives white text for a dark background; otherwise the theme's text color is used.
	 */
	public SpinnerAdapter(Context context, T[] items, boolean light) {
		// The root of simple_spinner_item is a TextView, which setColor needs in order to color
		// the row.
		super(context, android.R.layout.simple_spinner_item, items);
		this.light = light;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * A null color gives the row its default color back. Call notifyDataSetChanged to show it.
	 */
	public void setTextColor(int position, Integer color) {
		if (color == null) {
			textColors.remove(position);
		} else {
			textColors.put(position, color);
		}
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		return setColor(super.getView(position, convertView, parent), position, light);
	}

	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		// Drop-down rows never get the white text; they use the set color or the theme color.
		return setColor(super.getDropDownView(position, convertView, parent), position, false);
	}

	private View setColor(View view, int position, boolean light) {
		if (view instanceof android.widget.TextView) {
			final android.widget.TextView textView = (android.widget.TextView) view;
			// The default color is kept in the tag, so a recycled row can get it back.
			if (textView.getTag() == null) {
				// Only the first color seen is stored, before any override, so the tag always
				// holds the theme color.
				textView.setTag(textView.getTextColors());
			}
			final Integer color = textColors.get(position);
			if (color != null) {
				textView.setTextColor(color);
			} else if (light) {
				// White is set on every bind, because a reused row may still carry another row's
				// color.
				textView.setTextColor(Color.WHITE);
			} else {
				textView.setTextColor((android.content.res.ColorStateList) textView.getTag());
			}
		}
		return view;
	}
}
