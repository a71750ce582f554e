/*
 * Encodes a texture as a Texture record whose id is JSON text with a name and an optional color.
 * Decoding builds a Texture directly when a color is present, and otherwise looks the name up in
 * the application's TextureManager. Because to(Texture) writes only the name, such records always
 * resolve through the manager.
 */
package com.obrera.library.model.editorcollection

import com.obrera.library.application.Application
import com.obrera.library.model.Texture
import com.obrera.library.model.manager.TextureManager

import org.json.JSONObject

object ConverterTexture : Converter<Texture> {

    private val manager: TextureManager by lazy { Application.get(TextureManager::class.java) }

    override fun from(value: EditorCollection.Record) = if (value.type == EditorCollection.RecordType.Texture) from(value.id) else null

    fun from(id: String): Texture {
        val json = JSONObject(id)
        val name = json.getString("name")
        return if (json.has("color")) Texture(name, json.getInt("color")) else manager[name]
    }

    override fun to(value: Texture) = to(value.name)

    fun to(name: String, color: Int? = null) = EditorCollection.Record(EditorCollection.RecordType.Texture, JSONObject().apply {
        put("name", name)
        if (color != null) put("color", color)
    })
}
