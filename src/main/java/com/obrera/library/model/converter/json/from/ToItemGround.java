/*
 * Builds an ItemGround from JSON. It converts the wall list, picks the material named "floor" from
 * the optional materials, then applies the layout through setLayout.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.manager.TextureManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A path or lawn; its walls ("items") are required.
 */
public class ToItemGround extends ToItem<ItemGround> {

    private final ToItemWall toItemWall;
    private final ToItemMaterial toItemMaterial;

    public ToItemGround(TextureManager textureManager) {
        toItemWall = new ToItemWall(textureManager);
        toItemMaterial = new ToItemMaterial(textureManager);
    }

    /**
     * The ground is built with a null floor when no floor is given.
     */
    @Override
    public ItemGround convert(JSONObject from, ProviderUid puid) throws JSONException {
        return convert(from, null, puid);
    }

    public ItemGround convert(JSONObject from, ItemFloor floor, ProviderUid puid) throws JSONException {
        final String uid = getUid(from, puid);
        // The walls are converted before the ground is constructed because the constructor takes
        // them. getJSONArray throws if "items" is absent.
        final ItemGround ground = new ItemGround(uid, toItemWall.convert(from.getJSONArray("items"), puid), floor, puid);

        final JSONArray materials = from.optJSONArray("materials");
        // Only the material named "floor" is used; the others in the array are read and ignored.
        // With duplicate names the last one wins in convertMap.
        final ItemMaterial material = materials == null ? null : toItemMaterial.convertMap(materials).get("floor");
        // setMaterialFloor is not called when there is no "floor" material.
        if (material != null) ground.setMaterialFloor(material);

        return setLayout(from, ground);
    }
}
