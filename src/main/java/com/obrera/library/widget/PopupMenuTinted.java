/*
 * Popup menu that inflates an optional menu resource, attaches a click listener and can force item
 * icons to show. setIcon tints vector icons with one colour resolved at construction.
 */
package com.obrera.library.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import com.obrera.library.widget.drawable.Drawable;

import java.lang.reflect.Field;

public class PopupMenuTinted extends PopupMenu {

	private final Integer color;

	@SuppressLint("PrivateApi")
	public PopupMenuTinted(Context context, final View anchor, int menuId, int colorId, OnMenuItemClickListener listener) {
		this(context, anchor, menuId, colorId, listener, true);
	}

	@SuppressLint("PrivateApi")
	public PopupMenuTinted(Context context, final View anchor, int menuId, int colorId, OnMenuItemClickListener listener, boolean isIconVisible) {
		super(context, anchor);
		color = ContextCompat.getColor(context, colorId);
		// Icons are forced visible by reflectively calling setForceShowIcon on the private mPopup
		// field. Any exception is swallowed, leaving the menu working but without forced icons.
		if (isIconVisible) try {
			Field mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
			mFieldPopup.setAccessible(true);
			Object mPopup = mFieldPopup.get(this);
			mPopup.getClass().getDeclaredMethod("setForceShowIcon", new Class[]{boolean.class}).invoke(mPopup, new Object[]{true});
		} catch (Exception ex) {}
		// A zero or negative id skips inflation.
		if (menuId > 0) getMenuInflater().inflate(menuId, getMenu());
		setOnMenuItemClickListener(listener);
	}

	public MenuItem setIcon(Context context, int itemId, int iconId) {
		MenuItem item = getMenu().findItem(itemId);
		// An id that is not in the menu returns null and changes nothing.
		if (item != null) item.setIcon(Drawable.vector(context, iconId, color));
		return item;
	}
}
