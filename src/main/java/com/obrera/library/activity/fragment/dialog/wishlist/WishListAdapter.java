/*
 * Shows a fixed array of wish-list items in an AdapterView, one row per item with a title, an
 * optional link icon and an image. getView inflates a row only when no recycled view is supplied.
 * The ViewHolder attaches itself as the row's tag, and each later call rebinds that holder to the
 * item at the given position. Images are loaded by ItemManager.getIcon into a target registered
 * with the shared BitmapTargetManager, and the holder remembers that target so it can be dropped
 * on the next bind.
 */
package com.obrera.library.activity.fragment.dialog.wishlist;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.ItemWishList;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;

public class WishListAdapter extends BaseAdapter {

    private final Drawable iconLink;
    private final BitmapTargetManager bitmapTargetManager;
    private final ItemManager itemManager;
    private final ItemWishList[] list;

    public WishListAdapter(Drawable iconLink, BitmapTargetManager bitmapTargetManager, ItemManager itemManager, ItemWishList[] list) {
        this.bitmapTargetManager = bitmapTargetManager;
        this.itemManager = itemManager;
        this.list = list;
        this.iconLink = iconLink;
    }

    @Override
    public int getCount() {
        return list.length;
    }

    @Override
    public ItemWishList getItem(int pos) {
        return list[pos];
    }

    public ItemWishList[] getItems() {
        return list;
    }

    @Override
    public long getItemId(int pos) {
        // Ids are simply the array positions.
        return pos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.view_list_item_wishlist, parent, false);

            // The holder is not stored in a variable here because its constructor sets itself as
            // the view's tag, which the next line reads back.
            new ViewHolder((ViewGroup) view, iconLink);
        }
        ((ViewHolder) view.getTag()).bind(bitmapTargetManager, itemManager, getItem(position));

        return view;
    }

    private static class ViewHolder {
        private final ImageView viewImage;
        private final TextView viewText;
        private final Drawable iconLink;
        private BitmapTarget target = null;

        private ViewHolder(ViewGroup view, Drawable iconLink) {
            this.viewImage = view.findViewById(R.id.image);
            this.viewText = view.findViewById(R.id.title);
            this.iconLink = iconLink;

            view.setTag(this);
        }

        private void bind(BitmapTargetManager targetManager, ItemManager itemManager, ItemWishList item) {
            viewText.setText(item.getTitleForList());

            // A recycled row may still have a pending load from its previous item. Unregistering
            // that target first keeps the older image from landing on the row after it shows a new
            // item.
            if (target != null) targetManager.unregister(target);
            // The link icon goes in the right-hand compound slot only when the item has a URL.
            // Passing null clears the icon on rows reused from an item that had a link.
            viewText.setCompoundDrawablesWithIntrinsicBounds(null, null, item.getUrl() == null ? null : iconLink, null);

            // The newly registered target is kept in the holder so the next bind can unregister it
            // before starting another load.
            itemManager.getIcon(item.getItemId(), target = targetManager.register(
                    new BitmapTargetImageView(viewImage)
            ));
        }
    }
}
