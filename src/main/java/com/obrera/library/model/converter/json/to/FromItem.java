/*
 * Base for converters that turn an item into a JSON object, the reverse of ToItem. createResult
 * starts every object with a class name and the uid. The addIfNotEmpty overloads skip nulls and
 * empty arrays. putLayout writes the layout as the flat keys that ToItem.setLayout reads back.
 */
package com.obrera.library.model.converter.json.to;

import com.obrera.library.model.converter.json.ConverterItem;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemOpenClose;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FromItem<From extends Item> extends ConverterItem<From, JSONObject> {

    protected JSONObject createResult(Item item) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Open-close items are tagged "Ns"; other classes drop the first four characters of their
        // simple name, so ItemEarth gives "Earth".
        jsonObject.put("className", item instanceof ItemOpenClose ? "Ns" : item.getClass().getSimpleName().substring(4));
        addIfNotEmpty(jsonObject, "puid", item.getUid());

        return jsonObject;
    }

    protected <T> JSONObject addIfNotEmpty(JSONObject result, String key, T value) throws JSONException {
        if (value == null) {
            return result;
        }
        return result.put(key, value);
    }

    protected JSONObject addIfNotEmpty(JSONObject result, String key, JSONArray value) throws JSONException {
        // Arrays with no elements are left out, just like nulls.
        if (value == null || value.length() < 1) {
            return result;
        }
        return result.put(key, value);
    }

    /**
     * The item's layout as flat keys: position x, y, z, scale sX, sY, sZ, rotation rX, rY, rZ and
     * flip.
     */
    protected JSONObject putLayout(JSONObject result, Item item) throws JSONException {
        final ItemLayout layout = item.getLayout(new ItemLayout());
        // One vector is reused for position, scale and rotation in turn, so each triple is written
        // before the next getter overwrites it.
        final Vector3 vector = layout.getPosition(new Vector3());
        // org.json rejects NaN and infinite numbers, so they are replaced by the defaults ToItem
        // reads with: 0 here, and 1 for scale.
        result.put("x", toValidDouble(vector.x, 0)).put("y", toValidDouble(vector.y, 0)).put("z", toValidDouble(vector.z, 0));
        layout.getScale(vector);
        result.put("sX", toValidDouble(vector.x, 1)).put("sY", toValidDouble(vector.y, 1)).put("sZ", toValidDouble(vector.z, 1));
        layout.getRotation(vector);
        result.put("rX", toValidDouble(vector.x, 0)).put("rY", toValidDouble(vector.y, 0)).put("rZ", toValidDouble(vector.z, 0));
        return result.put("flip", layout.getFlip());
    }

    static double toValidDouble(float value, double fallback) {
        return Float.isNaN(value) || Float.isInfinite(value) ? fallback : (double) value;
    }

    @Override
    public abstract JSONObject convert(From from) throws JSONException;
}
