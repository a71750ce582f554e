package com.obrera.library.services.search;

/**
 * Result of a catalog search: the catalog item ids and the category ids found, both empty when
 * nothing was found.
 */
public class SearchResults {

    public final String[] items;
    public final long[] categories;

    /**
     * Empty arrays, never null, so callers can iterate without checks.
     */
    public SearchResults() {
        this(new String[0], new long[0]);
    }

    public SearchResults(String[] items, long[] categories) {
        // Arrays are stored as passed, not copied.
        this.items = items;
        this.categories = categories;
    }
}
