package com.obrera.library.widget.editor.catalog;

import com.obrera.library.model.CatalogCategory;
import com.obrera.library.services.search.SearchResults;

import java.util.List;

/**
 * Reads the catalog tree from the built-in data: lists hold CatalogCategory and CatalogItem
 * entries in display order.
 */
public class CatalogLoader {

    public List<CatalogCategory> loadRootCategories() {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<CatalogCategory> loadSubcategoriesForCatalogTree(CatalogCategory category) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Object> loadCategoryItems(CatalogCategory category) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Object> loadCategoriesWithItems(CatalogCategory category) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Object> loadSearchResults(SearchResults results) {
        throw new UnsupportedOperationException("not written yet");
    }
}
