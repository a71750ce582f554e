package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.json.ConverterItem;
import com.obrera.library.model.item.ItemMaterial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a material: its name and slot position, the colours that are set, and the texture by name
 * with its own colour and the scale and rotation chosen for this use.
 */
public class FromItemMaterial extends ConverterItem<ItemMaterial, JSONObject> {

    @Override
    public JSONObject convert(ItemMaterial from) throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("name", from.name);
        result.put("position", from.position);
        // With org.json, put with a null value removes the key, so a colour that is null is left
        // out rather than written as null.
        result.put("color", from.color);
        result.put("colorTexture", from.colorTexture);

        final Texture texture = from.texture;
        // A texture without a name is left out entirely, and its colour, scale and rotation go
        // with it.
        if (texture != null && texture.name != null) {
            final JSONObject jsonTexture = new JSONObject().put("name", texture.name).put("color", texture.color);
            // Scale and rotation are written only when set. Their fallbacks, 1 and 0, are what
            // leaves the texture unchanged.
            if (texture.scale != null) jsonTexture.put("scale", FromItem.toValidDouble(texture.scale, 1));
            if (texture.rotate != null) jsonTexture.put("rotate", FromItem.toValidDouble(texture.rotate, 0));
            result.put("texture", jsonTexture);
        }
        return result;
    }

    /**
     * Null entries are left out; null gives null.
     */
    public JSONArray convert(ItemMaterial[] from) throws JSONException {
        if (from == null) return null;
        final JSONArray result = new JSONArray();
        for (ItemMaterial material : from) {
            if (material != null) result.put(convert(material));
        }
        return result;
    }
}
