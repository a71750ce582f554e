package com.obrera.library.model.manager;

import com.obrera.library.model.CatalogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CatalogCategoryManager {

    @Inject
    public CatalogCategoryManager() {
    }

    /**
     * Whether the category shows its subcategories together with their items; the layout is read
     * from the built-in catalog.
     */
    public boolean isLayoutOfCategoriesSubItems(CatalogCategory category) {
        throw new UnsupportedOperationException("not written yet");
    }
}
