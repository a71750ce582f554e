/*
 * Bundles a material set's identifiers, descriptive text and materials, with getters that fall
 * back to a second set when this one lacks a value.
 */
package com.obrera.library.model.item;

public class ItemMaterialSet {

    public final String sku;

    public final String url;
    private final String urlImage;

    public final String title;
    public final String info;

    public final ItemMaterial[] materials;

    public ItemMaterialSet(String sku, String url, String urlImage, String info, String title, ItemMaterial[] materials) {
        this.sku = sku;
        this.url = url;
        this.urlImage = urlImage;
        this.info = info;
        this.title = title;
        this.materials = materials;
    }

    /**
     * Only null counts as missing here, so an empty url is returned as is; a null fallback gives
     * null.
     */
    public String getUrl(ItemMaterialSet fallback) {
        return url != null ? url : fallback == null ? null : fallback.url;
    }

    public String getUrlImage(ItemMaterialSet fallback) {
        return urlImage != null ? urlImage : fallback == null ? null : fallback.urlImage;
    }

    /**
     * Null and empty both count as missing, and an empty fallback title also yields null, so the
     * result is either null or non-empty.
     */
    public String getTitle(ItemMaterialSet fallback) {
        return title != null && !title.isEmpty() ? title : fallback == null ? null : fallback.title != null && !fallback.title.isEmpty() ? fallback.title : null;
    }

    public String getInfo(ItemMaterialSet fallback) {
        return info != null && !info.isEmpty() ? info : fallback == null ? null : fallback.info != null && !fallback.info.isEmpty() ? fallback.info : null;
    }

    public ItemMaterialSet(ItemMaterialSet set) {
        this.sku = set.sku;
        this.url = set.url;
        this.urlImage = set.urlImage;
        this.info = set.info;
        this.title = set.title;
        // Each material is copied, so the new set shares no material instances with the source; a
        // null array stays null.
        if (set.materials != null) {
            this.materials = new ItemMaterial[set.materials.length];
            for (int i = 0; i < this.materials.length; i++) {
                this.materials[i] = new ItemMaterial(set.materials[i]);
            }
        } else {
            this.materials = null;
        }
    }
}
