package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.item.ItemPr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A box of materials: layout, type, texture mapping and the material of each face.
 */
public class FromItemPr extends FromItem<ItemPr> {

    private final FromItemMaterial fromItemMaterial = new FromItemMaterial();

    @Override
    public JSONObject convert(ItemPr from) throws JSONException {
        final JSONObject result = putLayout(createResult(from), from);
        addIfNotEmpty(result, "type", from.type);
        // "textureMapping" is always written, unlike "type".
        result.put("textureMapping", from.textureMapping);
        // Null face materials are skipped, so the array can hold fewer entries than the box has
        // faces.
        return addIfNotEmpty(result, "materials", fromItemMaterial.convert(from.getMaterials()));
    }
}
