/*
 * Encodes a color as a Color record holding its int as decimal text, e.g. 255 becomes "255"; other
 * record types decode to null.
 */
package com.obrera.library.model.editorcollection

import com.obrera.library.model.Color

object ConverterColor : Converter<Color> {

    override fun from(value: EditorCollection.Record): Color? {
        return if (value.type != EditorCollection.RecordType.Color) null else value.id.toInt().run(::Color)
    }

    override fun to(value: Color) = EditorCollection.Record(EditorCollection.RecordType.Color, value.color.toString())

    fun to(color: Int) = to(Color(color))
}
