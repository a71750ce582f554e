/*
 * Runs a multi-word search over the index tables of the built-in database and maps the hits to
 * catalog item and category ids. search(query) opens a connection, builds a language and catalog
 * SQL filter, and loops over the parsed words. Each word is matched to word ids, those to index
 * entries, and any categories found also add index entries for their items. SearchData intersects
 * each word's hits with those of earlier words and stops once nothing is left; the surviving index
 * ids are then resolved to names and split into items and categories.
 */
package com.obrera.library.model.manager.builtin;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.services.search.SearchQueryParser;
import com.obrera.library.services.search.SearchResults;
import com.obrera.library.services.utility.ArraysUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class HelperSearch {
    /**
     * Index entry names have the form type:value with one of these prefixes, e.g. item:42 or
     * category:7.
     */
    private static final String TYPE_ITEM = "item";
    private static final String TYPE_CATEGORY = "category";
    private final Pattern patternNumber = Pattern.compile("^[0-9]{1,2}$");
    private final SearchQueryParser queryParser = new SearchQueryParser();
    @Inject
    protected BuiltInDataManager builtInDataManager;
    @Inject
    protected LanguageManager languageManager;
    @Inject
    protected Application application;

    /**
     * The connection is closed in finally only after results are built, since every query goes
     * through it; rows with a null language_id or catalog_id match any language or catalog.
     */
    public SearchResults search(final String query) throws Throwable {
        final BuiltInDataManager.ConnectionHandle connection = builtInDataManager.getConnection();
        try {
            final SearchData data = new SearchData(
                    connection,
                    String.format("(language_id IS NULL OR language_id = %1$s) AND (catalog_id IS NULL OR catalog_id = %2$s)",
                            languageManager.getLanguageId(application), builtInDataManager.getCatalogId()),
                    queryParser.parse(query, true));
            return search(data);
        } finally {
            connection.close();
        }
    }

    private
    SearchResults search(final SearchData data) throws Throwable {
        String word;
        while ((word = data.nextWord()) != null) {
            final String indexWordIds = searchWord(data, word);
            searchByWordIds(data, indexWordIds);
            // Fills data.temp with the items of categories this word hit, so a word matching a
            // category also finds that category's items.
            builtInDataManager.getCategoriesItemsIds(data.foundCategoriesIdsTemp, data.temp);
            addIndexIds(data, data.temp, TYPE_ITEM);
            // Stops as soon as a word leaves no common hits; foundIndexIds is then empty, so the
            // result is empty.
            if (!data.wordComplete()) {
                return createSearchResults(data);
            }
        }
        return createSearchResults(data);
    }

    private
    SearchResults createSearchResults(final SearchData data) {
        // An empty list would give an invalid IN () clause; also the result when there are no
        // words.
        if (data.foundIndexIds.isEmpty()) {
            return new SearchResults();
        }
        Cursor cursor = null;
        try {
            cursor = data.handle.get().rawQuery(String.format("SELECT name FROM %1$s WHERE id IN (%2$s)",
                    "search_index_ids", TextUtils.join(",", data.foundIndexIds)), null);
            final List<Long> found_categories = new ArrayList<>();
            final List<String> found_items = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Splits only at the first colon; names with any other prefix are skipped by the
                // switch.
                final String tuple[] = cursor.getString(0).split(":", 2);
                final String value = tuple[1];
                switch (tuple[0]) {
                    case TYPE_ITEM:
                        found_items.add(value);
                        break;
                    case TYPE_CATEGORY:
                        found_categories.add(Long.valueOf(value));
                        break;
                }
            }
            return new SearchResults(
                    ArraysUtils.toArrayString(builtInDataManager.getCatalogItemIds(found_items)),
                    ArraysUtils.toArrayLong(builtInDataManager.getCatalogCategoriesIds(found_categories)));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private
    void addIndexIds(final SearchData data, final List<String> names, final String type) {
        // Returns early so an empty IN () list is never sent.
        if (names.isEmpty()) {
            return;
        }
        final StringBuilder index_ids = new StringBuilder();
        for (final String name : names) {
            if (index_ids.length() > 0) {
                index_ids.append(',');
            }
            // Builds a quoted list such as 'item:5','item:9' matching the type:value names in
            // search_index_ids.
            index_ids
                    .append('\'')
                    .append(type)
                    .append(':')
                    .append(name)
                    .append('\'');
        }
        Cursor cursor = null;
        try {
            cursor = data.handle.get().rawQuery(String.format("SELECT id FROM %1$s WHERE name IN (%2$s)",
                    "search_index_ids", index_ids), null);
            while (cursor.moveToNext()) {
                data.addFoundId(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private
    void searchByWordIds(final SearchData data, final String indexWordIds) {
        if (indexWordIds == null || indexWordIds.isEmpty()) {
            return;
        }
        Cursor cursor = null;
        try {
            // Each index entry for the word ids, within the language and catalog filter, counts as
            // a hit for this word, and its name is checked for a category.
            cursor = data.handle.get().rawQuery(String.format("SELECT II.id, II.name FROM %1$s I LEFT JOIN %2$s II ON II.id = I.index_id WHERE I.word_id IN (%3$s) AND %4$s",
                    "search_index", "search_index_ids", indexWordIds, data.sqlFilter), null);
            while (cursor.moveToNext()) {
                data.addFoundId(cursor.getString(0));
                data.addFoundIdName(cursor.getString(1));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private
    String searchWord(final SearchData data, final String word) throws Throwable {
        Cursor cursor = null;
        try {
            final String wordWhereClause;
            if (patternNumber.matcher(word).matches()) {
                // e.g. word 7 gives (word LIKE '7%' OR word LIKE 's/7%'), a prefix match; the
                // digits-only pattern is what lets the word go in unquoted.
                wordWhereClause = String.format("(word LIKE '%1$s%%' OR word LIKE 's/%1$s%%')", word);
            } else {
                // Other words become a %word% substring match quoted by sqlEscapeString.
                wordWhereClause = String.format("word LIKE %1$s", DatabaseUtils.sqlEscapeString("%" + word.replace("%", "%%") + "%"));
            }
            cursor = data.handle.get().rawQuery(String.format("SELECT GROUP_CONCAT(id, ',') FROM %1$s WHERE %2$s",
                    "search_index_words", wordWhereClause), null);
            // GROUP_CONCAT yields one row holding NULL when nothing matches; getString returns
            // null, which searchByWordIds skips.
            return (cursor.moveToNext() ? cursor.getString(0) : null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private
    static class SearchData {
        /**
         * foundIndexIds holds the running intersection across words; the Temp lists and temp hold
         * only the current word's hits.
         */
        private final String words[];
        private final String sqlFilter;
        private final BuiltInDataManager.ConnectionHandle handle;
        private final List<String> foundIndexIds = new ArrayList<>();
        private final List<String> foundIndexIdsTemp = new ArrayList<>();
        private final List<String> foundCategoriesIdsTemp = new ArrayList<>();
        private final List<String> temp = new ArrayList<>();
        private int nextWord = 0;

        private
        SearchData(final BuiltInDataManager.ConnectionHandle handle, final String sqlFilter, final String words[]) {
            this.handle = handle;
            this.sqlFilter = sqlFilter;
            this.words = words;
        }

        private
        String nextWord() {
            // Clearing here gives every word empty per-word lists.
            foundIndexIdsTemp.clear();
            foundCategoriesIdsTemp.clear();
            temp.clear();
            if (nextWord < words.length) {
                return words[nextWord++];
            }
            return null;
        }

        private
        void addFoundIdName(final String name) {
            if (name.startsWith(TYPE_CATEGORY)) {
                // Keeps the part after the colon, e.g. category:7 gives 7.
                foundCategoriesIdsTemp.add(name.split(":")[1]);
            }
        }

        private
        void addFoundId(final String id) {
            foundIndexIdsTemp.add(id);
        }

        private
        boolean wordComplete() {
            // A word with no hits empties the whole result, since every word must match.
            if (foundIndexIdsTemp.isEmpty()) {
                foundIndexIds.clear();
                return false;
            }
            // nextWord is already 1 while the first word is handled, so its hits seed the result;
            // later words keep only ids they also hit, e.g. {1,2,3} then {2,5} leaves {2}.
            if (nextWord == 1) {
                foundIndexIds.addAll(foundIndexIdsTemp);
            } else {
                final Iterator<String> iterator = foundIndexIds.iterator();
                while (iterator.hasNext()) {
                    if (!foundIndexIdsTemp.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
            }
            return !foundIndexIds.isEmpty();
        }
    }
}
