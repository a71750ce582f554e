package com.obrera.library.services.menu;

import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

/**
 * Handles a click on one menu item.
 */
public interface MenuItemListener {

    /**
     * Called only for the item id it was registered under.
     */
    void onMenuItemSelected(FragmentActivity activity, MenuItem item);
}
