/*
 * Builds an ItemEarth from JSON: the size comes first, then an optional material read by this
 * converter's own ToItemMaterial.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.manager.TextureManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ground around the house; its size (w, h) is required. The earth has no uid.
 */
public class ToItemEarth extends ToItem<ItemEarth> {

    private final ToItemMaterial toItemMaterial;

    public ToItemEarth(TextureManager textureManager) {
        toItemMaterial = new ToItemMaterial(textureManager);
    }

    @Override
    public ItemEarth convert(JSONObject from, ProviderUid puid) throws JSONException {
        // getDouble throws JSONException when w or h is missing or not numeric, and the doubles
        // are narrowed to float.
        final ItemEarth earth = new ItemEarth((float) from.getDouble("w"), (float) from.getDouble("h"));
        final JSONObject material = from.optJSONObject("material");
        // setMaterial is not called when there is no material object.
        if (material != null) earth.setMaterial(toItemMaterial.convert(material));
        return earth;
    }
}
