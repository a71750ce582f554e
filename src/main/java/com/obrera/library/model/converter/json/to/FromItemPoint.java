package com.obrera.library.model.converter.json.to;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemPoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall end: its own position, without the layout of its ground.
 */
public class FromItemPoint extends FromItem<ItemPoint> {

    @Override
    public JSONObject convert(ItemPoint from) throws JSONException {
        // With false, the layout of the point's ground is not applied, so the written position is
        // local to the ground.
        final Vector2 point = from.getPoint(new Vector2(), false);
        return createResult(from).put("x", toValidDouble(point.x, 0)).put("y", toValidDouble(point.y, 0));
    }
}
