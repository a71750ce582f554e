package com.obrera.library.model.manager;

import com.obrera.library.model.ManagedFile;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Icons of catalog items; the icon files belong to the built-in catalog data.
 */
@Singleton
public class ItemManager {

    private final DataManager dataManager;

    @Inject
    public ItemManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * The icon at its own size.
     */
    public void getIcon(String id, BitmapTarget target) {
        getIcon(id, target, 0);
    }

    public void getIcon(String id, BitmapTarget target, int size) {
        // A size of 0 keeps the icon's own size. For example, id "a1" loads PREFIX_ICONS_ITEMS +
        // "a1.webp".
        dataManager.loadImage(ManagedFile.PREFIX_ICONS_ITEMS + id + ".webp", size, size, target);
    }

    public void getIcon(CatalogItem item, BitmapTarget target) {
        getIcon(item.id, target);
    }
}
