/*
 * Shows the items of a menu resource as a plain list inside the popup frame, with the header
 * hidden and the list wrapping its content. A PopupMenu is created only to get a Menu to inflate
 * into; it is not shown here. The adapter reads items straight from that Menu, and item clicks
 * pass the tapped MenuItem to the caller's listener.
 */
package com.obrera.library.widget.popupview;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.widget.drawable.Drawable;

public class PopupViewMenu extends PopupView {

    private final int iconColor;

    public PopupViewMenu(FragmentActivity activity, int menuResource, final MenuItem.OnMenuItemClickListener listener) {
        super(activity);

        FrameLayout content = new FrameLayout(activity);

        ListView list = new ListView(activity);
        list.setDividerHeight(0);
        content.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Must be set before the setIcon calls below, which read it.
        iconColor = ContextCompat.getColor(activity, R.color.popupmenu_icon);

        PopupMenu popup = new PopupMenu(getContext(), content);
        Menu menu = popup.getMenu();
        MenuInflater inflater = new MenuInflater(activity);
        inflater.inflate(menuResource, menu);

        // setIcon skips any of these ids that the given menu resource lacks.
        setIcon(activity, menu, R.id.action_new_project, R.drawable.icon_new_project);
        setIcon(activity, menu, R.id.action_import_project, R.drawable.icon_import);
        setIcon(activity, menu, R.id.action_new_folder, R.drawable.icon_folder_plus);

        // Removed after the icon is set, so the menu no longer offers the import item below
        // KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            menu.removeItem(R.id.action_import_project);
        }

        list.setAdapter(new MenuAdapter(menu));
        // The listener is called without a null check, so it must be non-null; the item is looked
        // up in the adapter by index.
        list.setOnItemClickListener((adapterView, view, index, id) ->
                listener.onMenuItemClick((MenuItem) adapterView.getAdapter().getItem(index)));

        findViewById(R.id.editor_popup_header).setVisibility(GONE);

        setContentView(content, false);
    }

    private void setIcon(Context context, Menu menu, int itemId, int iconResId) {
        MenuItem item = menu.findItem(itemId);

        if (item != null) {
            item.setIcon(Drawable.vector(context, iconResId, iconColor));
        }
    }

    private class MenuAdapter extends BaseAdapter {

        private final Menu menu;

        private MenuAdapter(Menu menu) {
            this.menu = menu;
        }

        @Override
        public int getCount() {
            return menu.size();
        }

        @Override
        public MenuItem getItem(int position) {
            return menu.getItem(position);
        }

        /**
         * Positions serve as ids because the list is read straight from the menu in order.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The text color is set only on a fresh inflation, and reused views keep it. The
                // layout root must be a TextView for these casts.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_menu, parent, false);
                ((TextView) convertView).setTextColor(iconColor);
            }
            MenuItem item = getItem(position);
            TextView view = (TextView) convertView;

            // Items without a menu entry leave the reused view's old text and icon in place.
            if (item != null) {
                view.setText(item.getTitle());
                com.obrera.library.widget.TextView.setCompoundDrawablesRelativeWithIntrinsicBounds(view, item.getIcon(), null, null, null);
            }

            return convertView;
        }
    }
}
