package com.obrera.library.services.menu;

import android.view.Menu;
import android.view.MenuInflater;

import java.lang.ref.WeakReference;

/**
 * Sets up the items of an options menu and collects their click handlers:
 * item(id).setVisible(...).build(handler) for each item, then build().
 */
public class MenuBuilder {

    /**
     * Held weakly so a builder kept around does not keep the menu alive.
     */
    final WeakReference<Menu> menu;
    final MenuItemListeners handlers = new MenuItemListeners();

    public MenuBuilder(Menu menu) {
        this.menu = new WeakReference<>(menu);
    }

    /**
     * Inflates the menu resource into the menu first.
     */
    public MenuBuilder(Menu menu, MenuInflater inflater, int menuResource) {
        this(menu);
        // Inflated after the reference is stored, so items addressed later by id already exist.
        inflater.inflate(menuResource, menu);
    }

    public MenuBuilderItem item(int itemId) {
        return new MenuBuilderItem(this, itemId);
    }

    /**
     * Returns the same instance on every call; handlers added after build still land in it.
     */
    public MenuItemListeners build() {
        return handlers;
    }
}
