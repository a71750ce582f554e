package com.obrera.library.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

/**
 * A toolbar action shown as icon and text side by side, used as a menu item's action view.
 */
public class MenuItemView extends TextView {

	public MenuItemView(Context context) {
		super(context);

		// 12dp in pixels for the current screen density: at density 2.0 this is 24px of side
		// padding and 12px between icon and text.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		final TypedValue background = new TypedValue();
		// The ripple background is set only if the theme defines the attribute. The true argument
		// resolves references, so resourceId is set.
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
			setBackgroundResource(background.resourceId);
		}
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(padding, 0, padding, 0);
		setCompoundDrawablePadding(padding / 2);
		setAllCaps(true);
		setSingleLine(true);
	}
}
