/*
 * Writes a wall as JSON that ToItemWall reads back: thickness, hidden flag, its points as "items",
 * and its materials. The array form turns the walls of a room or ground into one JSONArray.
 */
package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemWall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall with its two points as "items"; its inside and outside materials exist only in a room.
 */
public class FromItemWall extends FromItem<ItemWall> {

    private final FromItemPoint fromItemPoint = new FromItemPoint();
    private final FromItemMaterial fromItemMaterial = new FromItemMaterial();

    @Override
    public JSONObject convert(ItemWall from) throws JSONException {
        final JSONObject result = createResult(from)
                .put("thickness", toValidDouble(from.thickness, ItemWall.WALL_THICKNESS_DEFAULT))
                .put("hidden", from.hidden);

        // Every point from getPoints is written in order, although ToItemWall reads back only the
        // first two.
        final JSONArray points = new JSONArray();
        for (ItemPoint point : from.getPoints()) {
            points.put(fromItemPoint.convert(point));
        }
        result.put("items", points);

        // A null materials array comes back from FromItemMaterial as null before it reaches
        // addIfNotEmpty.
        return addIfNotEmpty(result, "materials", fromItemMaterial.convert(from.getMaterials()));
    }

    public JSONArray convert(ItemWall[] from) throws JSONException {
        final JSONArray result = new JSONArray();
        // A null array gives an empty JSONArray, so the caller's "items" is always set.
        if (from != null) for (ItemWall wall : from) {
            result.put(convert(wall));
        }
        return result;
    }
}
