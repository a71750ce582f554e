/*
 * Rebuilds walls from the JSON that FromItemWall writes: the two end points from "items", then
 * thickness, hidden flag and optional materials. The array form converts each element in order.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.manager.TextureManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall; its two points ("items") are required.
 */
public class ToItemWall extends ToItem<ItemWall> {

    private final ToItemPoint toItemPoint = new ToItemPoint();
    private final ToItemMaterial toItemMaterial;

    public ToItemWall(TextureManager textureManager) {
        toItemMaterial = new ToItemMaterial(textureManager);
    }

    @Override
    public ItemWall convert(JSONObject from, ProviderUid puid) throws JSONException {
        final String uid = getUid(from, puid);
        final JSONArray points = from.getJSONArray("items");
        // Only entries 0 and 1 of "items" are read. Fewer than two makes getJSONObject throw, and
        // any extra entries are ignored.
        final ItemWall wall = new ItemWall(uid, toItemPoint.convert(points.getJSONObject(0), puid), toItemPoint.convert(points.getJSONObject(1), puid));
        wall.thickness = getFloat(from, "thickness", ItemWall.WALL_THICKNESS_DEFAULT);
        wall.hidden = getBoolean(from, "hidden");

        final JSONArray materials = from.optJSONArray("materials");
        // Without "materials", setMaterials is never called and the wall keeps the materials its
        // constructor gave it.
        if (materials != null) {
            wall.setMaterials(toItemMaterial.convertMap(materials));
        }
        return wall;
    }

    /**
     * The result has the input's length and index i maps to index i; a null or non-object element
     * throws, which fails the whole room or ground.
     */
    public ItemWall[] convert(JSONArray from, ProviderUid puid) throws JSONException {
        final ItemWall[] result = new ItemWall[from.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = convert(from.getJSONObject(i), puid);
        }
        return result;
    }
}
