/*
 * Builds an ItemPr from JSON. The type, texture mapping and materials override the constructor's
 * values only when present, and then the layout is applied.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.manager.TextureManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A box of materials.
 */
public class ToItemPr extends ToItem<ItemPr> {

    private final ToItemMaterial toItemMaterial;

    public ToItemPr(TextureManager textureManager) {
        toItemMaterial = new ToItemMaterial(textureManager);
    }

    @Override
    public ItemPr convert(JSONObject from, ProviderUid puid) throws JSONException {
        final ItemPr pr = new ItemPr(getUid(from, puid));
        // isNull is true for a missing key and for JSON null, so either one leaves the
        // constructor's type unchanged.
        if (!from.isNull("type")) pr.type = from.getString("type");
        // The current textureMapping is the fallback, so an absent key keeps the constructor's
        // value.
        pr.textureMapping = getInt(from, "textureMapping", pr.textureMapping);

        final JSONArray materials = from.optJSONArray("materials");
        // The materials are set as a whole array in JSON order, unlike grounds, which pick one
        // material by name.
        if (materials != null) pr.setMaterials(toItemMaterial.convert(materials));
        return setLayout(from, pr);
    }
}
