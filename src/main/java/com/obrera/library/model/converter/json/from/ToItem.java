/*
 * Base for converters that turn a JSON object into an item, plus static helpers that read optional
 * values leniently. Subclasses implement the two-argument convert; the one-argument form passes no
 * provider uid, so getUid falls back to the stored puid. The numeric helpers return a fallback for
 * missing, null, "null", empty or array values instead of throwing. setLayout uses them to read
 * the flat keys that FromItem.putLayout writes.
 */
package com.obrera.library.model.converter.json.from;

import com.obrera.library.model.converter.json.ConverterItem;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ProviderUid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ToItem<To extends Item> extends ConverterItem<JSONObject, To> {

    @Override
    public To convert(JSONObject from) throws JSONException {
        // With no provider uid, the uid comes from the JSON itself.
        return convert(from, null);
    }

    public abstract To convert(JSONObject from, ProviderUid puid) throws JSONException;

    protected String getUid(JSONObject from, ProviderUid puid) throws JSONException {
        // A given provider uid takes precedence and creates a new uid; otherwise the stored "puid"
        // string is used, or "p0" when the object is null or lacks the key.
        return puid == null ? from == null || !from.has("puid") ? "p0" : from.getString("puid") : puid.createUid();
    }

    /**
     * Sets the layout written by FromItem.putLayout; missing keys keep the defaults (scale 1, the
     * rest 0).
     */
    protected <T extends Item> T setLayout(JSONObject from, T item) throws JSONException {
        item.setLayout(new ItemLayout()
                .setPosition(getFloat(from, "x"), getFloat(from, "y"), getFloat(from, "z"))
                .setScale(getFloat(from, "sX", 1F), getFloat(from, "sY", 1F), getFloat(from, "sZ", 1F))
                .setRotation(getFloat(from, "rX"), getFloat(from, "rY"), getFloat(from, "rZ"))
                .setFlip(getInt(from, "flip", 0)));
        return item;
    }

    /**
     * Null when the key is missing or null.
     */
    static String getString(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.isNull(key) ? null : jsonObject.getString(key);
    }

    /**
     * Null when the key is missing or null.
     */
    static Integer getInteger(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.isNull(key) ? null : jsonObject.getInt(key);
    }

    static Float getFloat(JSONObject jsonObject, String key) throws JSONException {
        // A missing or unreadable number reads as 0.
        return getFloat(jsonObject, key, 0F);
    }

    static Float getFloat(JSONObject jsonObject, String key, Float fallback) throws JSONException {
        // The fallback is widened to a double so that a null fallback stays null.
        Double value = getDouble(jsonObject, key, fallback == null ? null : (double) fallback);
        if (value == null) {
            return fallback;
        }
        // Doubles beyond float range become infinite when narrowed, so 1e40 yields the fallback
        // instead.
        float valueFloat = (float) (double) value;
        if (Float.isInfinite(valueFloat)) {
            return fallback;
        }
        return valueFloat;
    }

    static int getInt(JSONObject jsonObject, String key, int fallback) throws JSONException {
        try {
            // has is also true for a key holding JSON null, so getInt can throw here; the catch
            // decides which failures to forgive.
            return jsonObject.has(key) ? jsonObject.getInt(key) : fallback;
        } catch (JSONException error) {
            if (jsonObject.has(key)) {
                // Suppress the exception if the key exists but is null
                if (jsonObject.isNull(key)) {
                    return fallback;
                }
                else {
                    // Also suppress the exception if the key exists but is a JSON Array or an empty string.
                    String stringValue = jsonObject.getString(key);
                    if ("null".equals(stringValue) || stringValue.isEmpty()) {
                        return fallback;
                    } else if (jsonObject.get(key) instanceof JSONArray) {
                        return fallback;
                    }
                }
            }
            // Any other failure, such as text that isn't a number, propagates to the caller.
            throw error;
        }
    }

    static Double getDouble(JSONObject jsonObject, String key, Double fallback) throws JSONException {
        try {
            // Same pattern as getInt, except that a nested object also yields the fallback.
            return jsonObject.has(key) ? (Double) jsonObject.getDouble(key) : fallback;
        } catch (JSONException error) {
            if (jsonObject.has(key)) {
                // Suppress the exception if the key exists but is null
                if (jsonObject.isNull(key)) {
                    return fallback;
                }
                else {
                    // Also suppress the exception if the key exists but is a JSON Array, a JSON Object or an empty string.
                    String stringValue = jsonObject.getString(key);
                    if ("null".equals(stringValue) || stringValue.isEmpty()) {
                        return fallback;
                    } else if (jsonObject.get(key) instanceof JSONArray) {
                        return fallback;
                    } else if (jsonObject.get(key) instanceof JSONObject) {
                        return fallback;
                    }
                }
            }
            throw error;
        }
    }

    static boolean getBoolean(JSONObject jsonObject, String key) throws JSONException {
        // A missing key reads as false.
        if (!jsonObject.has(key)) {
            return false;
        }
        try {
            return jsonObject.getBoolean(key);
        } catch (JSONException error) {
            // When the value isn't a boolean it is read as a number, and only 1 counts as true; if
            // that read fails too, getInt's exception propagates.
            return jsonObject.getInt(key) == 1;
        }
    }
}
