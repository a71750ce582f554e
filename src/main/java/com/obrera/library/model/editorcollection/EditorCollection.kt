/*
 * Presents one Storage as a typed list by running its records through a Converter. get loads every
 * record and keeps only those the converter accepts, so a storage shared by textures and colors,
 * as the used-last one is, yields just the matching kind. add and remove convert the value to a
 * record and apply it only when the storage is Modifiable; otherwise they do nothing. The
 * factories take storages from holders that reuse the latest instance for the same key.
 */
package com.obrera.library.model.editorcollection

import com.obrera.library.model.item.ItemProject
import com.obrera.library.model.manager.builtin.BuiltInDataManager

import org.json.JSONObject

class EditorCollection<T : Any>(
        private val storage: Storage,
        private val converter: Converter<T>
) {
    enum class RecordType(val id: Int) { Texture(0), Color(1) }

    class Record(val type: RecordType, val id: String) {
        /**
         * Reads the type by enum name, matching toJSONObject, so an unknown name makes valueOf
         * throw.
         */
        constructor(data: JSONObject) : this(RecordType.valueOf(data.getString("type")), data.getString("id"))
        constructor(type: RecordType, id: JSONObject) : this(type, id.toString())

        fun toJSONObject() = JSONObject().apply {
            put("type", type.name)
            put("id", id)
        }
    }

    companion object {
        fun favoriteTextures(userId: Long) = EditorCollection(StorageFavorites[userId], ConverterTexture)
        fun usedLastTextures(userId: Long) = EditorCollection(StorageUsedLast[userId], ConverterTexture)
        fun usedLastColors(userId: Long) = EditorCollection(StorageUsedLast[userId], ConverterColor)
        fun usedInProjectTextures(project: ItemProject?, builtInDataManager: BuiltInDataManager) = EditorCollection(StorageUsedInProject[project to builtInDataManager], ConverterTexture)
        fun usedInProjectColors(project: ItemProject?) = EditorCollection(StorageUsedInProject[project to null], ConverterColor)
        fun userTextures(userId: Long) = EditorCollection(StorageUser[userId], ConverterTexture)
    }

    fun get() = parse(storage.load())

    fun add(value: T) = modify { it.add(converter.to(value)) }
    fun remove(value: T) = modify { it.remove(converter.to(value)) }

    private fun modify(modifyAction: (Storage.Modifiable) -> Unit) {
        val storage = storage
        if (storage is Storage.Modifiable) modifyAction(storage)
    }

    private fun parse(data: Record?) = data?.run(converter::from)
    private fun parse(list: List<Record>): List<T> = list.mapNotNull(::parse)
}
