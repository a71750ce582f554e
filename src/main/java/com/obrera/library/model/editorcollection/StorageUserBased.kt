/*
 * Base for storages tied to one user ID, keeping a list of editor collection records as a JSON
 * array string in SharedPreferences. Holder matches an existing storage by userId. Backend's
 * append and remove are built on load followed by save, so each rewrites the full list.
 */
package com.obrera.library.model.editorcollection

import android.content.SharedPreferences

import com.obrera.library.application.Application

import org.json.JSONArray

abstract class StorageUserBased(storageGroup: String, internal val userId: Long) : Storage {

    abstract class Holder : StorageHolder<StorageUserBased, Long>() {
        override fun isSame(storage: StorageUserBased, data: Long) = storage.userId == data
    }

    /**
     * For example, group "user" with userId 42 gives the preference key
     * "editor_collection_user_42".
     */
    internal val backend = Backend(storageGroup + "_" + userId)

    class Backend(group: String) {
        private val key = "editor_collection_" + group
        private val preferences: SharedPreferences by lazy { Application.get(SharedPreferences::class.java) }

        internal fun load(): List<EditorCollection.Record> {
            val items = arrayListOf<EditorCollection.Record>()
            // A missing key reads as "[]", which yields an empty list.
            val array = synchronized(key) {
                JSONArray(preferences.getString(key, "[]"))
            }

            (0 until array.length()).forEach {
                val objectJson = array.getJSONObject(it)
                items.add(EditorCollection.Record(objectJson))
            }

            return items.toList()
        }

        internal fun save(list: List<EditorCollection.Record>) = synchronized(key){
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following load sees the new list.
            preferences.edit().putString(key, JSONArray(list.map { it.toJSONObject() }).toString()).apply()
        }

        internal fun append(record: EditorCollection.Record) {
            val items = load().toMutableList()
            items.add(record)
            save(items)
        }

        // Every record whose id equals record.id is dropped, duplicates included; if none match,
        // the same list is saved back.
        internal fun remove(record: EditorCollection.Record) {
            val items = arrayListOf<EditorCollection.Record>()
            load().toMutableList().forEach {
                if (it.id != record.id) items.add(it)
            }
            save(items)
        }
    }
}
