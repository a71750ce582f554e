/*
 * Wish-list line that pairs a catalog item with an optional material set and a quantity. When no
 * set is given, or the set lacks a SKU or URL, those values come from the item's default material
 * set.
 */
package com.obrera.library.model;

import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.catalog.CatalogItem;

public class ItemWishList{
    public final CatalogItem item;
    private final ItemMaterialSet set;
    private final int count;

    /**
     * Copies the item and set from an existing entry but takes a new count; the other constructor
     * starts at 0.
     */
    public ItemWishList(ItemWishList item, int itemCount){
        this.item = item.item;
        this.set = item.set;
        this.count = itemCount;
    }

    public ItemWishList(CatalogItem item, ItemMaterialSet set){
        this.item = item;
        this.set = set;
        this.count = 0;
    }

    public String getItemId(){
        return item.id;
    }

    public String getSku(){
        ItemMaterialSet getSet = set != null && set.sku != null ? set : item.metadata.materialSets.getDefault();
        return getSet.sku;
    }

    /**
     * Joins the item title and the set title with ", ", skipping the item title when it is empty
     * and using the SKU when the set title is null or empty, e.g. "Sofa, Grey".
     */
    public String getTitle(){
        StringBuilder builder = new StringBuilder();

        if(item.metadata.title != null && !item.metadata.title.isEmpty()){
            builder.append(item.metadata.title);
        }

        String setTitle;

        if(set != null) {
            setTitle = set.getTitle(item.metadata.materialSets.getDefault());
        }else{
            setTitle = item.metadata.materialSets.getDefault().getTitle(null);
        }

        if(builder.length() > 0){
            builder.append(", ");
        }

        builder.append(setTitle == null || setTitle.isEmpty() ? getSku() : setTitle);

        return builder.toString();
    }

    /**
     * For count 2 and category Seating this gives "2 x Sofa, Grey (Seating)"; the parentheses are
     * left out when the category is null.
     */
    public String getTitleForList(){
        return count + " x " + getTitle() + (item.metadata.category == null ? "" : " (" + item.metadata.category + ")");
    }

    public String getUrl(){
        ItemMaterialSet getSet = set != null && set.url != null ? set : item.metadata.materialSets.getDefault();
        return getSet.url;
    }

    public int getCount() {
        return count;
    }
}
