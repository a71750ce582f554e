/*
 * Abstract base for list rows that show a title, a formatted date, an optional tinted status icon
 * and a popup menu button. A subclass turns its item type T into a call to the protected setItem
 * and supplies the menu, the menu actions and the whole-row click. Each tap on the menu button
 * builds a new menu from createMenu, passing isInFolder captured at construction and hasFolders
 * from the latest setItem.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.obrera.library.R;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.drawable.Drawable;

import java.util.Date;

@SuppressWarnings("unused")
public abstract class ListItemMainView<T> extends ListItemView {

	/**
	 * The && short-circuits, so onMenuItemClicked is never reached while isMenuUsable is false,
	 * and the click is then reported as unhandled.
	 */
	private final PopupMenu.OnMenuItemClickListener menuListener = menuItem -> isMenuUsable() && onMenuItemClicked(menuItem.getItemId());

	private final TextView viewTitle, viewDate;
	private final ImageView viewIcon;
	private final Formatter formatter;

	/**
	 * Defaults to true until the first setItem; read only when the menu button is tapped.
	 */
	private boolean hasFolders = true;

	public ListItemMainView(Context context, BitmapTargetManager bitmapTargetManager, Formatter formatter, boolean isInFolder) {
		super(context, R.layout.view_list_item, bitmapTargetManager);

		this.formatter = formatter;

		viewTitle = findViewById(R.id.title);
		viewDate = findViewById(R.id.date);
		viewIcon = findViewById(R.id.icon_cloud);

		((ImageView) findViewById(R.id.icon_menu)).setImageDrawable(Drawable.vector(context, R.drawable.icon_menu, 0xFF767676));
		// Rebuilding the menu on each tap lets it reflect the current hasFolders and the
		// subclass's current item.
		findViewById(R.id.button_menu).setOnClickListener(view -> createMenu(isInFolder, menuListener, hasFolders).show());
		setOnClickListener(view -> onClickWhole());
	}

	protected void setItem(final String title, final Date date, boolean update, final boolean hasFolders, final Integer iconId) {
		this.hasFolders = hasFolders;

		viewTitle.setText(title);
		// With a null or empty title the date is centred vertically; otherwise it sits at the
		// bottom under the title.
		viewDate.setGravity(title == null || title.isEmpty() ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.BOTTOM | Gravity.LEFT);
		viewDate.setText(formatter.dateForCurrentLanguage(getContext(), date));

		// When update is false only the text is refreshed; the image and status icon keep what the
		// previous call set.
		if (!update) {
			return;
		}

		loadImage((int) getResources().getDimension(R.dimen.project_view_width));

		VectorDrawableCompat icon = null;
		// icon stays null when no id is given or the vector cannot be created, and a null icon
		// hides the view.
		if (iconId != null) {
			icon = VectorDrawableCompat.create(getResources(), iconId, null);
		}
		if (icon != null) {
			icon.setTint(0xFFFFFFFF);
		}
		viewIcon.setImageDrawable(icon);
		viewIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
	}

	protected abstract PopupMenuTinted createMenu(boolean isInFolder, PopupMenu.OnMenuItemClickListener menuListener, boolean hasFolders);

	protected abstract boolean isMenuUsable();

	protected abstract void onClickWhole();

	protected abstract boolean onMenuItemClicked(int itemId);

	public abstract void setItem(T item, boolean hasFolders);
}
