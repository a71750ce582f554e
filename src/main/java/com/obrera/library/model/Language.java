package com.obrera.library.model;

/**
 * Language of the built-in data; the id selects the translated rows.
 */
public class Language {
    /**
     * Boxed Integer, so the id may be null.
     */
    public final Integer id;

    public Language(Integer id) {
        this.id = id;
    }
}
