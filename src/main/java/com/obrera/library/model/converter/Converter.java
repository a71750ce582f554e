/*
 * Converts one value of type F to type T; it may throw any exception.
 */
package com.obrera.library.model.converter;

public interface Converter<F, T> {
    T convert(F from) throws Exception;
}
