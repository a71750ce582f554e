package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.json.ConverterItem;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.manager.TextureManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a material written by FromItemMaterial. A texture the catalog knows is taken from the
 * texture manager (its default scale, group and legacy flag are not in the JSON); any other, such
 * as the user's own, is made from its name and colour.
 */
public class ToItemMaterial extends ConverterItem<JSONObject, ItemMaterial> {

    private final TextureManager textureManager;

    /**
     * Without a texture manager every texture is made from its name and colour.
     */
    public ToItemMaterial(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    @Override
    public ItemMaterial convert(JSONObject from) throws JSONException {
        Texture texture = null;
        final JSONObject jsonTexture = from.optJSONObject("texture");
        if (jsonTexture != null) {
            final String name = jsonTexture.getString("name");
            // A null texture manager is allowed. Every texture then counts as unknown.
            final Texture known = textureManager == null ? null : textureManager.get(name);
            // The base is the known texture, or a new one made from name and colour (-1 when
            // colour is missing). The scale and rotate of the JSON go with it, each null when
            // absent.
            texture = new Texture(known != null ? known : new Texture(name, ToItem.getInt(jsonTexture, "color", -1)),
                    ToItem.getFloat(jsonTexture, "scale", null), ToItem.getFloat(jsonTexture, "rotate", null));
        }
        // A missing position gives 0.
        return new ItemMaterial(ToItem.getString(from, "name"), ToItem.getInteger(from, "color"),
                ToItem.getInteger(from, "colorTexture"), texture, ToItem.getInt(from, "position", 0));
    }

    public ItemMaterial[] convert(JSONArray from) throws JSONException {
        // Same length and order as the array. One bad element makes the whole call throw.
        final ItemMaterial[] result = new ItemMaterial[from.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = convert(from.getJSONObject(i));
        }
        return result;
    }

    /**
     * The materials by name, for items whose slots are named (walls, grounds, rooms).
     */
    public Map<String, ItemMaterial> convertMap(JSONArray from) throws JSONException {
        final Map<String, ItemMaterial> result = new HashMap<>();
        for (ItemMaterial material : convert(from)) {
            // A later material with the same name replaces an earlier one.
            result.put(material.name, material);
        }
        return result;
    }
}
