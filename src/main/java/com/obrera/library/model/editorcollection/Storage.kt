/*
 * Source of editor-collection records; Modifiable variants also accept additions and removals.
 */
package com.obrera.library.model.editorcollection

interface Storage {
    fun load(): List<EditorCollection.Record>

    interface Modifiable : Storage {
        fun add(value: EditorCollection.Record)
        fun remove(value: EditorCollection.Record)
    }
}
