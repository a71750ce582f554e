/*
 * Builds a material description from two JSON objects: an item object with this material's own
 * values, and a common object whose values fill in whatever the item leaves out. Color and scale
 * come from the top level and default to 0xffffffff and 1. Each texture channel named in Field is
 * a nested object, parsed into a MaterialInfoField with image, intensity, snapshot intensity and
 * color. getField and getImagePath then give callers a channel and the webp path of its image at a
 * chosen size.
 */
package com.obrera.library.model;

import com.obrera.library.services.utility.Formatter;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialInfo {
    public enum Field{
        base, diffuse, normal, roughness, metalness
    }

    /**
     * Pixel sizes that getImagePath appends to image paths.
     */
    public enum ImageSize{
        small(128), normal(256), big(512);

        public final int size;
        ImageSize(int size){
            this.size = size;
        }
    }

    public static class MaterialInfoField {
        public final String  image;
        public final Float    intensity;
        public final Float    intensitySnapshot;
        public final Integer color;

        private MaterialInfoField(String image, Float intensity, Float intensitySnapshot, Integer color) {
            this.image = image;
            this.intensity = intensity;
            // A missing snapshot intensity falls back to the normal intensity, which may itself be
            // null.
            this.intensitySnapshot = intensitySnapshot != null ? intensitySnapshot : intensity;
            this.color = color;
        }
    }
    public final String name;
    public final Integer   color;
    public final float scale;

    public final MaterialInfoField base;
    public final MaterialInfoField diffuse;
    public final MaterialInfoField normal;
    public final MaterialInfoField metalness;
    public final MaterialInfoField roughness;

    /**
     * jCommon must be non-null whenever the item names any channel, because parseField calls has
     * on it; the nested common maps may be absent.
     */
    public MaterialInfo(String name, JSONObject jItem, JSONObject jCommon, Formatter formatter) throws JSONException {
        this(
                name,
                getColor(jItem, jCommon, formatter, 0xffffffff),
                getFloat(jItem, jCommon, "scale", 1f),
                parseField(Field.base, jItem, jCommon, formatter),
                parseField(Field.diffuse, jItem, jCommon, formatter),
                parseField(Field.normal, jItem, jCommon, formatter),
                parseField(Field.metalness, jItem, jCommon, formatter),
                parseField(Field.roughness, jItem, jCommon, formatter)
        );
    }

    /**
     * A channel exists only when the item object names it; an entry in common alone yields null.
     * When both objects have the channel, item keys override common keys one by one.
     */
    private static MaterialInfoField parseField(Field field, JSONObject jItem, JSONObject jCommon, Formatter formatter) throws JSONException {
        String field_name = field.name();

        if (!jItem.has(field_name)) {
            return null;
        }

        JSONObject jMapItem = jItem.getJSONObject(field_name);
        JSONObject jMapCommon = null;

        if(jCommon.has(field_name)){
            jMapCommon = jCommon.getJSONObject(field_name);
        }

        return new MaterialInfoField(
                jMapItem.has("image") ? jMapItem.getString("image") : null,
                getFloat(jMapItem, jMapCommon, "intensity", null),
                getFloat(jMapItem, jMapCommon, "intensity_snapshot", null),
                getColor(jMapItem, jMapCommon, formatter, null)
        );
    }

    private static Float getFloat(JSONObject jMapItem, JSONObject jMapCommon, String name, Float defaultValue) throws JSONException {
        if(jMapItem.has(name)) {
            return (float) jMapItem.getDouble(name);
        }
        if(jMapCommon != null &&  jMapCommon.has(name)){
            return  (float)jMapCommon.getDouble(name);
        }
        return defaultValue;
    }

    /**
     * Takes the color from common only when the item lacks one and common has one; otherwise the
     * item's own string, if any, goes to the formatter with 1.0 as the second argument.
     */
    private static Integer getColor(JSONObject jMapItem, JSONObject jMapCommon, Formatter formatter, Integer defaultValue) throws JSONException {
        JSONObject jMap = !jMapItem.has("color") && jMapCommon != null && jMapCommon.has("color") ? jMapCommon : jMapItem;
        if(jMap.has("color")){
            return formatter.color(jMap.getString("color"), 1.0);
        }
        return defaultValue;
    }

    private MaterialInfo(String name, Integer color, float scale, MaterialInfoField base, MaterialInfoField diffuse, MaterialInfoField normal, MaterialInfoField metalness, MaterialInfoField roughness) {
        this.name = name;
        this.color = color;
        this.scale = scale;
        this.base = base;
        this.diffuse = diffuse;
        this.normal = normal;
        this.metalness = metalness;
        this.roughness = roughness;
    }

    /**
     * For name oak, image textures/oak_diff.png and ImageSize.small this gives
     * oak/oak_diff.128.webp. A null size leaves out the number, and a missing or empty image gives
     * null.
     */
    public String getImagePath(MaterialInfoField field, ImageSize imageSize){
        if(field == null || field.image == null || field.image.isEmpty()){
            return null;
        }
        return name + "/" + FilenameUtils.getBaseName(field.image) + ((imageSize != null) ? "." + imageSize.size : "") + ".webp";
    }

    /**
     * Every Field value is mapped, so null comes back only for a null argument or for a channel
     * that was absent.
     */
    public MaterialInfoField getField(Field fieldType) {
        if(fieldType == Field.base) return base;
        if(fieldType == Field.diffuse) return diffuse;
        if(fieldType == Field.normal) return normal;
        if(fieldType == Field.roughness) return roughness;
        if(fieldType == Field.metalness) return metalness;
        return null;
    }
}
