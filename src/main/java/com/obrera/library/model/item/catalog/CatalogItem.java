/*
 * Holds a catalog entry's identity and classification in final fields that only the constructor
 * sets. The nested Metadata groups the display title, the category name and the material sets, and
 * it may be absent.
 */
package com.obrera.library.model.item.catalog;

import com.obrera.library.model.item.ItemMaterialSets;

/**
 * Catalog entry of a model; metadata may be null when only the id is known.
 */
public class CatalogItem {
    public final String id;
    public final boolean free;
    public final long categoryId;
    public final String className;
    /**
     * This can be null, so check it before reading the title or the material sets.
     */
    public final Metadata metadata;

    public CatalogItem(String id, boolean free, long categoryId, String className, Metadata metadata) {
        this.id = id;
        this.free = free;
        this.categoryId = categoryId;
        this.className = className;
        this.metadata = metadata;
    }

    public static class Metadata {
        public final String title;
        public final String category;
        /**
         * This can be null as well; a lookup by sku on it returns null for an unknown sku.
         */
        public final ItemMaterialSets materialSets;

        public Metadata(String title, String category, ItemMaterialSets materialSets) {
            this.title = title;
            this.category = category;
            this.materialSets = materialSets;
        }
    }
}
