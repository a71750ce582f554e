package com.obrera.library.services.menu;

import android.util.SparseArray;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

/**
 * The click handlers of a menu's items, by item id.
 */
public class MenuItemListeners {

    private final SparseArray<MenuItemListener> handlers = new SparseArray<>();

    /**
     * Package-private so only this package's builder creates the collection.
     */
    MenuItemListeners() {
    }

    /**
     * A later handler for the same id replaces the earlier one.
     */
    public void set(int itemId, MenuItemListener handler) {
        handlers.put(itemId, handler);
    }

    /**
     * Returns false when no handler is registered for the item.
     */
    public boolean onOptionsItemSelected(FragmentActivity activity, MenuItem item) {
        // A null item counts as unhandled instead of throwing.
        final MenuItemListener handler = item == null ? null : handlers.get(item.getItemId());
        if (handler == null) {
            return false;
        }
        handler.onMenuItemSelected(activity, item);
        // true tells the menu that the click was consumed.
        return true;
    }
}
