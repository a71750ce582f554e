/*
 * Writes a ground as JSON: its layout first, then a one-entry "materials" array holding its floor
 * material, then its walls as "items" through FromItemWall.
 */
package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A path or lawn: layout, floor material and its walls as "items".
 */
public class FromItemGround extends FromItem<ItemGround> {

    private final FromItemWall fromItemWall = new FromItemWall();
    private final FromItemMaterial fromItemMaterial = new FromItemMaterial();

    @Override
    public JSONObject convert(ItemGround from) throws JSONException {
        final JSONObject result = putLayout(createResult(from), from);
        // The single floor material is wrapped in an array to reuse the array writer. A null floor
        // material yields an empty array, because that writer drops null entries.
        result.put("materials", fromItemMaterial.convert(new ItemMaterial[]{from.getMaterialFloor()}));
        return result.put("items", fromItemWall.convert(from.getChildren()));
    }
}
