package com.obrera.library.model.item;

/**
 * The material sets a model can be ordered in; the default set also holds the fallback texts of
 * the other sets.
 */
public class ItemMaterialSets {

    /**
     * May be null; lookups then check only the default set.
     */
    private final ItemMaterialSet[] list;
    private final ItemMaterialSet defaultSet;

    public ItemMaterialSets(ItemMaterialSet[] list, ItemMaterialSet defaultSet) {
        this.list = list;
        this.defaultSet = defaultSet;
    }

    /**
     * Returns the held array itself, possibly null.
     */
    public ItemMaterialSet[] get() {
        return list;
    }

    /**
     * Looks the sku up in the list, then in the default set; null when neither has it.
     */
    public ItemMaterialSet get(String sku) {
        if (sku == null) return null;
        if (list != null) {
            for (ItemMaterialSet set : list) {
                if (set != null && sku.equals(set.sku)) return set;
            }
        }
        // The default set is checked last, so a list entry with the same sku wins.
        return defaultSet != null && sku.equals(defaultSet.sku) ? defaultSet : null;
    }

    public ItemMaterialSet getDefault() {
        return defaultSet;
    }
}
