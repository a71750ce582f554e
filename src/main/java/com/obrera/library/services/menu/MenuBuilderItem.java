/*
 * Configures one item of a MenuBuilder's menu through chained calls. The constructor finds the
 * item by id, and each setter changes it and returns this wrapper. build registers the handler
 * under the item id and returns the builder. If the menu is no longer available or has no item
 * with that id, item is null and every call leaves things untouched.
 */
package com.obrera.library.services.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.widget.MenuItemView;
import com.obrera.library.widget.drawable.Drawable;

public class MenuBuilderItem {

    private final MenuBuilder menuBuilder;
    private final MenuItem item;
    private       MenuItemView menuItemView = null;

    MenuBuilderItem(MenuBuilder menuBuilder, int itemId) {

        final Menu menu = menuBuilder.menu.get();

        this.menuBuilder = menuBuilder;
        // A missing menu or id is tolerated rather than failing, which leaves the wrapper inert.
        this.item = menu != null ? menu.findItem(itemId) : null;
    }

    public MenuBuilderItem setIcon(Context context, int vectorId, int color) {

        if (item != null && context != null)
            item.setIcon(Drawable.vector(context, vectorId, color));

        return this;
    }

    public MenuBuilderItem setVisible(boolean visible) {

        if (item != null)
            item.setVisible(visible);

        return this;
    }

    public MenuBuilderItem setEnabled(boolean enabled) {

        if (item != null)
            item.setEnabled(enabled);

        return this;
    }

    public MenuBuilderItem setTitle(Context context, int id, Object... args) {

        if (item != null)
            item.setTitle(context.getString(id, args));

        return this;
    }

    /**
     * Replaces the item's action view with an icon-and-text view whose clicks go to the fragment's
     * onOptionsItemSelected for this item. Its text is filled in only in build, so a title set
     * after this call still shows.
     */
    public MenuBuilderItem setMenuItemView(FragmentController fragmentController, int vectorId, int color) {

        if (item != null) {

            final MenuItemView menuItemView = new MenuItemView(fragmentController.getActivity());
            menuItemView.setCompoundDrawablesWithIntrinsicBounds(Drawable.vector(fragmentController.getActivity(), vectorId, color), null, null, null);
            menuItemView.setTextColor(color);
            menuItemView.setOnClickListener(view -> fragmentController.onOptionsItemSelected(item));

            item.setActionView(this.menuItemView = menuItemView);
        }

        return this;
    }

    public MenuBuilder build(MenuItemListener handler) {

        if (item != null) {

            if (menuItemView != null)
                menuItemView.setText(item.getTitle());

            menuBuilder.handlers.set(item.getItemId(), handler);
        }

        return menuBuilder;
    }
}
