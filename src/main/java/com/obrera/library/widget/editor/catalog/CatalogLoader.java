/*
 * Turns built-in data queries into lists for the catalog screens. Root categories come from
 * getSubcategories with id 0, and a category's items are looked up one by one by id. Search
 * results become found categories first, then found items, with ids that resolve to nothing
 * dropped. Every call queries the manager again; nothing is cached here.
 */
package com.obrera.library.widget.editor.catalog;

import com.obrera.library.application.Application;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.search.SearchResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the catalog tree from the built-in data: lists hold CatalogCategory and CatalogItem
 * entries in display order.
 */
public class CatalogLoader {

    /**
     * Fetched from the application once, when the loader is created.
     */
    private final BuiltInDataManager builtInDataManager = Application.get(BuiltInDataManager.class);

    public List<CatalogCategory> loadRootCategories() {
        return builtInDataManager.getSubcategories(0);
    }

    public List<CatalogCategory> loadSubcategoriesForCatalogTree(CatalogCategory category) {
        return builtInDataManager.getSubcategories(category.id);
    }

    public List<Object> loadCategoryItems(CatalogCategory category) {
        final List<Object> result = new ArrayList<>();
        // The false flag is passed to getItemIds as is, and items keep the manager's order. Unlike
        // in search results, a null catalog item is added without a check.
        for (String id : builtInDataManager.getItemIds(false, category.id)) {
            result.add(builtInDataManager.getCatalogItem(id));
        }
        return result;
    }

    /**
     * Each subcategory followed by its items.
     */
    public List<Object> loadCategoriesWithItems(CatalogCategory category) {
        final List<Object> result = new ArrayList<>();
        for (CatalogCategory subcategory : builtInDataManager.getSubcategories(category.id)) {
            result.add(subcategory);
            // Flattens only one level; sub-subcategories are not expanded. For example, A with
            // items a1 and a2 and B with b1 give A, a1, a2, B, b1.
            result.addAll(loadCategoryItems(subcategory));
        }
        return result;
    }

    /**
     * The categories found, then the items found.
     */
    public List<Object> loadSearchResults(SearchResults results) {
        final List<Object> result = new ArrayList<>();
        for (long id : results.categories) {
            final CatalogCategory category = builtInDataManager.getCategory(id);
            // Ids with no matching category or item are skipped, so the list can be shorter than
            // the results.
            if (category != null) {
                result.add(category);
            }
        }
        for (String id : results.items) {
            final CatalogItem item = builtInDataManager.getCatalogItem(id);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
