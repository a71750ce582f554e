/*
 * Shows a popup list where the user picks one of several editor items; tapping a row selects that
 * row's item through the helper and closes the popup. prepareList turns the input array into rows
 * and merges points that share a parent ground into one row. The inner Adapter and ViewHolder draw
 * each row with a title and an icon. Rows tied to a catalog model load their icon asynchronously
 * through the injected ItemManager, other rows use a fixed icon, and dispose tears down the
 * pending bitmap loads.
 */
package com.obrera.library.widget.editor.popup.itemselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemUtilities;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.popup.EditorPopupBuilder;
import com.obrera.library.widget.popupview.PopupView;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

public class ItemSelectChooserPopupView extends PopupView {

    @Inject
    protected ItemManager manager;

    private final Adapter adapter;

    public ItemSelectChooserPopupView(FragmentActivity context, Item[] items, HelperEditor helper, EditorPopupBuilder builder) {

        super(context);

        // Injection has to happen before the adapter is built below, because the injected manager
        // is handed to it.
        Application.inject(this);

        setTitle(getResources().getString(R.string.select_one_item), null);

        final ListView listView = new ListView(context);

        setContentView(listView, false);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A merged row selects only its first item, the one stored in AdapterItem.item.
            AdapterItem item = ((Adapter) parent.getAdapter()).getItem(position);
            helper.selectItem(item == null ? null : item.item, false);
            builder.close();
        });

        // Icon order matters: ViewHolder.bind uses index 0 for points, 1 for walls and 2, an empty
        // ColorDrawable, for every other item.
        adapter = new Adapter(manager, prepareList(context, items), new Drawable[] {
                com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_point, null),
                com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_wall, null),
                new ColorDrawable()
        });

        listView.setAdapter(adapter);
    }

    /**
     * Keeps rows in order of first appearance. Example: [P1 on ground g, wall W, P2 on g, P3 with
     * no ground] gives three rows: P1+P2, W and P3. Grounds are compared by identity, and a point
     * without a ground never takes in other points.
     */
    private AdapterItem[] prepareList(Context context, Item[] items) {

        final List<Item> list = new LinkedList<>();
        final List<AdapterItem> adapterItemList = new LinkedList<>();

        Collections.addAll(list, items);

        while (!list.isEmpty()) {

            final Item item = list.remove(0);
            final AdapterItem adapterItem;

            if (item instanceof ItemPoint) {

                final List<Item> itemsSameGround = new LinkedList<>();
                final ItemGround ground = ((ItemPoint) item).getParentGround();

                itemsSameGround.add(item);

                if (ground != null) {
                    Iterator<Item> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Item itemInList = iterator.next();
                        if (itemInList instanceof ItemPoint && ground == (((ItemPoint) itemInList).getParentGround())) {
                            itemsSameGround.add(itemInList);
                            // Removing through the iterator stops the outer loop from visiting
                            // points that are already merged.
                            iterator.remove();
                        }
                    }
                }

                adapterItem = new AdapterItem(context, itemsSameGround.toArray(new Item[0]));
            } else {
                adapterItem = new AdapterItem(context, item);
            }

            adapterItemList.add(adapterItem);
        }

        return adapterItemList.toArray(new AdapterItem[0]);
    }

    @Override
    public void dispose() {
        // Stops the icon loads still registered by the rows before the popup itself is torn down.
        adapter.bitmapTargetManager.destroy();
        super.dispose();
    }

    private static class Adapter extends BaseAdapter {

        private final ItemManager manager;
        private final BitmapTargetManager bitmapTargetManager;
        private final AdapterItem[] list;
        private final Drawable[] icons;

        private Adapter(ItemManager manager, AdapterItem[] list, Drawable[] icons) {
            this.manager = manager;
            this.bitmapTargetManager = new BitmapTargetManager();
            this.list = list;
            this.icons = icons;
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public AdapterItem getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A new row creates its holder, which stores itself as the view's tag, and recycled
            // rows reuse that tag.
            if (view == null) {
                view = new ViewHolder(parent, bitmapTargetManager, manager, icons).itemView;
            }

            ((ViewHolder) view.getTag()).bind(getItem(position));

            return view;
        }
    }

    /**
     * Only the itemView and tag handling of RecyclerView.ViewHolder is used here; ListView
     * recycling goes through Adapter.getView.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView viewText;
        private final ItemManager manager;
        private final BitmapTargetManager bitmapTargetManager;
        private final Context context;
        private final Rect iconSize;
        private final Drawable[] icons;
        private AdapterItem item;
        private BitmapTarget target;

        private ViewHolder(ViewGroup parent, BitmapTargetManager bitmapTargetManager, ItemManager manager, Drawable[] icons) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_item_catalog, parent, false));

            this.icons = icons;
            this.context = itemView.getContext();
            this.manager = manager;
            this.bitmapTargetManager = bitmapTargetManager;
            this.viewText = (TextView) itemView;

            itemView.setTag(this);

            final int size = context.getResources().getDimensionPixelSize(R.dimen.small_catalog_item_icon);

            // Icons are drawn as a square whose side is the small catalog icon dimension in
            // pixels.
            iconSize = new Rect(0, 0, size, size);
        }

        private void bind(final AdapterItem item) {
            this.item = item;

            viewText.setText(item.title);

            // Unregisters the target left from the previous bind before a new one is started.
            bitmapTargetManager.unregister(target);

            target = null;

            if (item.catalogItem != null) {
                manager.getIcon(item.catalogItem, target = bitmapTargetManager.register(new BitmapTarget() {
                    @Override
                    public void onLoadSuccess(Bitmap output) {
                        // The view may have been rebound to another row during the load, and a
                        // late bitmap for the old item is then ignored.
                        if (item == ViewHolder.this.item) {
                            Drawable icon = new BitmapDrawable(context.getResources(), output);
                            icon.setBounds(iconSize);
                            com.obrera.library.widget.TextView.setCompoundDrawablesRelative(viewText, icon, null, null, null);
                        }
                    }
                }));
            } else {
                // Items without a catalog model fall back to the shared icons array.
                int index;
                if (item.item instanceof ItemPoint) {
                    index = 0;
                } else if (item.item instanceof ItemWall) {
                    index = 1;
                } else {
                    index = 2;
                }
                final Drawable icon = icons[index];
                icon.setBounds(iconSize);
                com.obrera.library.widget.TextView.setCompoundDrawablesRelative(viewText, icon, null, null, null);
            }
        }
    }

    /**
     * One list row, holding the first item of its group, a title that covers all the items in the
     * group, and a catalog entry that is used only for the row's icon.
     */
    private static class AdapterItem {

        private final Item item;
        private final CharSequence title;
        private final CatalogItem catalogItem;

        private AdapterItem(Context context, Item... items) {
            item = items[0];
            title = ItemUtilities.INSTANCE.getTitleWithIds(context, items);

            // Non-null only for ItemNs (its own model id), ItemPr ("pr/0") and ItemGround, where
            // an ItemRoom gets "room/0" and any other ground gets "ground/0"; every other item
            // gets null and uses the fixed icons.
            String modelId = item instanceof ItemNs ? ((ItemNs) item).getModelId() : item instanceof ItemPr ? "pr/0" : item instanceof ItemGround ? ((item instanceof ItemRoom ? "room" : "ground") + "/0") : null;

            catalogItem = modelId == null ? null : new CatalogItem(modelId, true, 0L, null, null);
        }
    }
}
