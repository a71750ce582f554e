/*
 * Describes one wish-list entry: a catalog item, an optional material set and a count, with text
 * for display. The SKU and URL come from the chosen set, falling back to the item's default set
 * when the set or that field is null.
 */
package com.obrera.library.model.manager.builtin;

import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.catalog.CatalogItem;

public class ItemWishList {

    final CatalogItem item;
    private final ItemMaterialSet set;
    private final int count;

    /**
     * Copies the item and set from an existing entry with a new count; the other constructor
     * starts the count at 0.
     */
    ItemWishList(ItemWishList item, int count) {
        this.item = item.item;
        this.set = item.set;
        this.count = count;
    }

    ItemWishList(CatalogItem item, ItemMaterialSet set) {
        this.item = item;
        this.set = set;
        this.count = 0;
    }

    public String getItemId() {
        return item.id;
    }

    public String getSku() {
        return (set == null || set.sku == null ? item.metadata.materialSets.getDefault() : set).sku;
    }

    public String getTitle() {
        StringBuilder title = new StringBuilder();

        if (item.metadata.title != null && !item.metadata.title.isEmpty()) {
            title.append(item.metadata.title);
        }

        String materialTitle;

        if (set != null) {
            materialTitle = set.getTitle(item.metadata.materialSets.getDefault());
        } else {
            materialTitle = item.metadata.materialSets.getDefault().getTitle(null);
        }

        if (title.length() > 0) {
            title.append(", ");
        }

        // An empty material title falls back to the SKU, so an item titled Chair reads Chair, a
        // comma, then its SKU.
        title.append(materialTitle == null || materialTitle.isEmpty() ? getSku() : materialTitle);

        return title.toString();
    }

    public String getTitleForList() {
        // For example, count 2, title Chair, Oak and category Seating give "2 x Chair, Oak
        // (Seating)"; with no category the brackets are dropped.
        return this.count + " x " + this.getTitle() + (item.metadata.category == null ? "" : " (" + item.metadata.category + ")");
    }

    public String getUrl() {
        return (set == null || set.url == null ? item.metadata.materialSets.getDefault() : set).url;
    }

    public int getCount() {
        return count;
    }
}
