/*
 * Converts a wall end's JSON into an ItemPoint with its uid and coordinates.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ProviderUid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall end; x and y are required.
 */
public class ToItemPoint extends ToItem<ItemPoint> {

    @Override
    public ItemPoint convert(JSONObject from, ProviderUid puid) throws JSONException {
        // getDouble throws JSONException when x or y is missing or not numeric, and the doubles
        // are narrowed to float.
        return new ItemPoint(getUid(from, puid), (float) from.getDouble("x"), (float) from.getDouble("y"));
    }
}
