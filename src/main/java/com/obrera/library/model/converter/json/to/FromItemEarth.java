/*
 * Writes the earth as JSON: its width as "w", its height as "h", and its material in the form
 * FromItemMaterial produces.
 */
package com.obrera.library.model.converter.json.to;

import android.graphics.PointF;

import com.obrera.library.model.item.ItemEarth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ground around the house: its size and material.
 */
public class FromItemEarth extends FromItem<ItemEarth> {

    private final FromItemMaterial fromItemMaterial = new FromItemMaterial();

    @Override
    public JSONObject convert(ItemEarth from) throws JSONException {
        final PointF size = from.getSize();
        return createResult(from)
                .put("w", toValidDouble(size.x, 0))
                .put("h", toValidDouble(size.y, 0))
                .put("material", fromItemMaterial.convert(from.getMaterial()));
    }
}
