package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.converter.json.ConverterItem;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemOpenClose;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for converters that write one item to a JSON object.
 */
public abstract class FromItem<From extends Item> extends ConverterItem<From, JSONObject> {

    protected JSONObject createResult(Item item) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The class name drops its first four characters; open-close items are always written as
        // "Ns".
        jsonObject.put("className", item instanceof ItemOpenClose ? "Ns" : item.getClass().getSimpleName().substring(4));
        addIfNotEmpty(jsonObject, "puid", item.getUid());

        return jsonObject;
    }

    /**
     * Only null is skipped here; empty strings are still written.
     */
    protected <T> JSONObject addIfNotEmpty(JSONObject result, String key, T value) throws JSONException {
        if (value == null) {
            return result;
        }
        return result.put(key, value);
    }

    /**
     * Empty arrays are left out as well as null.
     */
    protected JSONObject addIfNotEmpty(JSONObject result, String key, JSONArray value) throws JSONException {
        if (value == null || value.length() < 1) {
            return result;
        }
        return result.put(key, value);
    }

    /**
     * JSON cannot hold NaN or infinity, so those are swapped for the fallback.
     */
    static double toValidDouble(float value, double fallback) {
        return Float.isNaN(value) || Float.isInfinite(value) ? fallback : (double) value;
    }

    @Override
    public abstract JSONObject convert(From from) throws JSONException;
}
