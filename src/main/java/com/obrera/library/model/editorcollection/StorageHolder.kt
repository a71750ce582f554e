/*
 * Caches only the latest storage: get returns it when isSame matches the key, and otherwise
 * creates, stores and returns a new one.
 */
package com.obrera.library.model.editorcollection

abstract class StorageHolder<S : Storage, Key> {
    private val lock = Any()
    private var active: S? = null

    abstract fun isSame(storage: S, data: Key): Boolean
    abstract fun create(data: Key): S

    internal operator fun get(data: Key): S = synchronized(lock) { active.let { if (it == null || !isSame(it, data)) create(data) else it }.also { active = it } }
}
