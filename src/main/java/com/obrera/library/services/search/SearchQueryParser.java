/*
 * Splits a search query into trimmed, non-empty words, treating underscores, quotes, hyphens and
 * common punctuation as separators. With validation on, a query is rejected unless at least one
 * word is all digits or has three or more characters.
 */
package com.obrera.library.services.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchQueryParser {

    private final List<String> words = new ArrayList<>();
    /**
     * Matches a word made only of digits, or one of at least three characters.
     */
    private final Pattern pattern = Pattern.compile("^([0-9]+|.{3,})$");

    public String[] parse(String query, boolean valid) {
        // The words list is shared state, so parse calls are serialised on it to keep concurrent
        // calls from mixing words.
        synchronized (words) {
            String[] parts = queryToParts(query);
            String[] result;
            words.clear();
            for (String part : parts) {
                part = prepareWord(part);
                if (!part.isEmpty()) {
                    words.add(part);
                }
            }
            result = words.toArray(new String[words.size()]);
            // Example: "a-b" gives ["a", "b"], where neither matches, so the result is an empty
            // array; "ab 7" keeps ["ab", "7"] because "7" is all digits.
            return valid && !isValid(result) ? new String[0] : result;
        }
    }

    private boolean isValid(String[] parts) {
        for (String part : parts) {
            if (pattern.matcher(part).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs of separators become one space, but split on a single whitespace still leaves empty
     * strings wherever whitespace repeats; parse drops them.
     */
    private String[] queryToParts(String query) {
        // todo: replacing word to word? -s, -ing,  we-l-c-o-me ?
        return query
                .replaceAll("[_\"\\-;:,.]+", " ")
                .split("\\s");
    }

    private String prepareWord(String word) {
        return word.trim();
    }
}
