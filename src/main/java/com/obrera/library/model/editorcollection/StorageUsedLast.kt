/*
 * Per-user most-recently-used list, shared by textures and colors and capped at 64 records.
 */
package com.obrera.library.model.editorcollection

class StorageUsedLast(userId: Long) : StorageUserBased("used_last", userId), Storage.Modifiable {
    companion object : StorageUserBased.Holder() {
        private const val MAX_USED_LAST = 64

        override fun create(data: Long) = StorageUsedLast(data)
    }

    override fun load() = backend.load()
    /**
     * Removes any record with the same id, inserts the new one first, drops the oldest entries
     * beyond 64, then saves the whole list.
     */
    override fun add(value: EditorCollection.Record) = load().toMutableList().run {
        removeAll { it.id == value.id }
        add(0, value)
        while (count() > MAX_USED_LAST) removeAt(count() - 1)
        backend.save(this)
    }

    override fun remove(value: EditorCollection.Record) {
        throw NotImplementedError("Cannot remove from last used list")
    }
}
