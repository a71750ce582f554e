package com.obrera.library.model.converter.json;

import com.obrera.library.model.converter.Converter;

import org.json.JSONException;

/**
 * Converter between items and their JSON form, failing only with JSONException.
 */
public abstract class ConverterItem<F, T> implements Converter<F, T> {

    /**
     * Narrows the throws clause, so callers only need to catch JSONException.
     */
    @Override
    public abstract T convert(F from) throws JSONException;
}
