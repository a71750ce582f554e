/*
 * Connects HelperFab to the activity's action button container, button and preloader, looked up by
 * id, and to a PopupViewMenu built from a menu resource. A click on a menu item is reported at
 * once. The popup then closes, and the same item id is reported again once the close has finished.
 */
package com.obrera.library.widget.fab.helper;

import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.R;
import com.obrera.library.widget.popupview.PopupViewMenu;

import rx.Observable;

public class HelperFabPopupViewMenu {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int item);
        void onMenuItemClickAfterClosed(int item);
    }

    private final HelperFab helper;

    /**
     * The three views must exist in the activity's layout with these ids, because HelperFab uses
     * them straight away.
     */
    public HelperFabPopupViewMenu(final FragmentActivity activity, int menuResourceId, final HelperFabPopupViewMenu.OnMenuItemClickListener listener) {
        helper = new HelperFab(
                (ViewGroup) activity.findViewById(R.id.action_button_container),
                (FloatingActionButton) activity.findViewById(R.id.action_button),
                (FloatingActionButton) activity.findViewById(R.id.action_button_preloader),
                false, new PopupViewMenu(activity, menuResourceId, new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                listener.onMenuItemClick(item.getItemId());
                // The after-close report depends on HelperFab running the callback. If the helper
                // is not ready or is disposed, close returns without it, and
                // onMenuItemClickAfterClosed is never called.
                helper.close(() -> listener.onMenuItemClickAfterClosed(item.getItemId()));
                return false;
            }
        }));
    }

    public void open() {
        helper.open(false);
    }

    public Observable<Void> dispose() {
        return helper.dispose(false);
    }
}
