/*
 * Converts values to stored records and back, null when unsuitable.
 */
package com.obrera.library.model.editorcollection

interface Converter<T> {

    fun to(value: T): EditorCollection.Record
    fun from(value: EditorCollection.Record): T?
}
