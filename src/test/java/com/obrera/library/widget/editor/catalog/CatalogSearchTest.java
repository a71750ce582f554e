package com.obrera.library.widget.editor.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.services.search.SearchResults;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalog's search field: every word must find a result, a word may be part of a title's word,
 * and a query needs a word of three letters or of digits.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogSearchTest {

    @Test
    public void findsItemsByTheWordsOfTheirTitlesAndRefusesTwoLetters() throws Throwable {
        final CatalogLoader loader = new CatalogLoader();
        // Only the loader and the view's helperSearch are used here, so the view is built without
        // its other parts.
        final CatalogSearchResultsView view = new CatalogSearchResultsView(RuntimeEnvironment.getApplication(), null, loader, null);

        final List<Object> sofa = loader.loadSearchResults(view.helperSearch.search("Sofa"));
        assertEquals(1, sofa.size());
        assertEquals("Corner sofa", ((CatalogItem) sofa.get(0)).metadata.title);

        // Every word must find the result: "door" alone also finds the category, but "wooden"
        // leaves only door_1.
        final SearchResults wooden = view.helperSearch.search("wooden door");
        assertArrayEquals(new String[]{"door_1"}, wooden.items);
        assertEquals(0, wooden.categories.length);

        // "door" also finds "Doors and windows", and with it the window in that category.
        final List<Object> door = loader.loadSearchResults(view.helperSearch.search("door"));
        assertEquals("Doors and windows", ((CatalogCategory) door.get(0)).title);
        // The category comes first, followed by what it and the word find.
        assertEquals(4, door.size());

        // Two letters and no digits: refused, though "so" is part of "sofa".
        final SearchResults refused = view.helperSearch.search("so");
        assertEquals(0, refused.items.length);
        assertEquals(0, refused.categories.length);
    }
}
