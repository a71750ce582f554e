package com.obrera.library.model.manager;

import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CatalogCategoryManager {

    private final BuiltInDataManager builtInDataManager;

    @Inject
    public CatalogCategoryManager(BuiltInDataManager builtInDataManager) {
        this.builtInDataManager = builtInDataManager;
    }

    /**
     * Whether the category shows its subcategories together with their items; the layout is read
     * from the built-in catalog.
     */
    public boolean isLayoutOfCategoriesSubItems(CatalogCategory category) {
        // The category must not be null. Only its id is passed to the built-in catalog.
        return builtInDataManager.isLayoutOfCategoriesSubItems(category.id);
    }
}
