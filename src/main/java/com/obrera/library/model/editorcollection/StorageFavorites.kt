/*
 * Per-user favorites list that passes load, add and remove straight to the inherited backend; the
 * companion creates one for a user id.
 */
package com.obrera.library.model.editorcollection

class StorageFavorites(userId: Long) : StorageUserBased("favorites", userId), Storage.Modifiable {
    companion object : StorageUserBased.Holder() {
        override fun create(data: Long) = StorageFavorites(data)
    }

    override fun load() = backend.load()
    override fun add(value: EditorCollection.Record) = backend.append(value)
    override fun remove(value: EditorCollection.Record) = backend.remove(value)
}
