/*
 * Read-only storage that ranks a project's texture names and main colors by how many editable
 * materials use them. Because isSame compares both project and manager, texture requests and color
 * requests (which pass a null manager) for one project replace each other in the holder's single
 * slot.
 */
package com.obrera.library.model.editorcollection

import com.obrera.library.model.item.ItemProject
import com.obrera.library.model.manager.builtin.BuiltInDataManager

class StorageUsedInProject private constructor(
        private val data: ItemProject?,
        private val builtInDataManager: BuiltInDataManager?
) : Storage {

    companion object : StorageHolder<StorageUsedInProject, Pair<ItemProject?, BuiltInDataManager?>>() {
        override fun isSame(storage: StorageUsedInProject, data: Pair<ItemProject?, BuiltInDataManager?>) = storage.data == data.first && storage.builtInDataManager == data.second
        override fun create(data: Pair<ItemProject?, BuiltInDataManager?>) = StorageUsedInProject(data.first, data.second)
    }

    override fun load(): List<EditorCollection.Record> {
        val textures = linkedMapOf<String, Int>()
        val colors = linkedMapOf<Int, Int>()
        // A null project yields an empty list, and the linked maps keep first-seen order for ties.
        data?.getMaterialsEditable(builtInDataManager)?.forEach {
            colors[it.colorMain] = colors[it.colorMain].orZero() + 1
            it.texture?.name?.also { name -> textures[name] = textures[name].orZero() + 1 }
        }
        // most used first: textures, then colors
        return mutableListOf<EditorCollection.Record>().apply {
            // The sort is stable, so counts A=2, B=1, C=2 give A, C, B.
            addAll(textures.keys.sortedBy { -textures[it].orZero() }.map(ConverterTexture::to))
            addAll(colors.keys.sortedBy { -colors[it].orZero() }.map(ConverterColor::to))
        }
    }
}

private fun Int?.orZero() = this ?: 0
