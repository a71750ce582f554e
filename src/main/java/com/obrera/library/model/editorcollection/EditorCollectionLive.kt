/*
 * LiveData copy of an EditorCollection: construction and every add or remove reload the whole list
 * through setValue, so these calls belong on the main thread.
 */
package com.obrera.library.model.editorcollection

import androidx.lifecycle.MutableLiveData

class EditorCollectionLive<T : Any>(private val collection: EditorCollection<T>) : MutableLiveData<List<T>>() {
    init {
        reset()
    }

    fun add(value: T) {
        collection.add(value)
        reset()
    }

    fun remove(value: T) {
        collection.remove(value)
        reset()
    }

    fun toggle(value: T) = if (value.let { this.value?.contains(it) == true }) remove(value) else add(value)
    private fun reset() = setValue(collection.get())
}
