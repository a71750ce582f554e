/*
 * Describes a named texture with a color, a base scale, an optional custom scale and rotation, a
 * group id and a legacy flag. Every public constructor funnels into one private constructor. The
 * copy constructors keep the source's base scale, which has no getter, while letting the caller
 * replace the custom scale and rotation. Equality compares names after cutting off everything from
 * the first dot.
 */
package com.obrera.library.model;

import com.obrera.library.model.manager.TextureManager;

public class Texture implements TextureManager.TextureSource {

    public final String name;
    public final int color;
    /**
     * Base scale fixed at construction; getScaleMultipliedByDefault combines it with the optional
     * custom scale.
     */
    private final float scaleDefault;
    public final Float scale;
    public final Float rotate;
    public final String groupId;
    public final boolean legacy;

    public Texture(String name) {
        this(name, -1);
    }

    public Texture(String name, int color) {
        // Defaults are a base scale of 1, no group, not legacy, and no custom scale or rotation.
        this(name, color, 1, null, false);
    }

    public Texture(String name, int color, float scale, String groupId, boolean legacy) {
        this(name, color, scale, groupId, null, null, legacy);
    }

    private Texture(String name, int color, float scale, String groupId, Float scaleCustom, Float rotateCustom, boolean legacy) {
        this.name = name;
        this.color = color;
        this.scaleDefault = scale;
        this.scale = scaleCustom;
        this.rotate = rotateCustom;
        this.groupId = groupId;
        this.legacy = legacy;
    }

    public Texture(Texture texture) {
        this(texture, texture.scale, texture.rotate);
    }

    public Texture(Texture textureToMake, Float scaleCustom, Float rotateCustom) {
        this(textureToMake.name, textureToMake.color, textureToMake.scaleDefault, textureToMake.groupId, scaleCustom, rotateCustom, textureToMake.legacy);
    }

    public float getScaleMultipliedByDefault() {
        // A missing custom scale counts as 1 and a zero one is replaced by .01, so a base of 2
        // gives 0.02 with a custom 0 and 2 with none.
        final float scale = this.scale == null ? 1F : this.scale;

        return scaleDefault * (scale == 0 ? .01F : scale);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Texture)) {
            return false;
        }
        Texture texture = (Texture) object;
        // Two null names are equal; a null name against a non-null one is unequal in either
        // direction.
        if (this.name == null && texture.name == null) {
            return true;
        }
        if (this.name != null) {
            return getRawName(this).equals(getRawName(texture));
        }
        return false;
    }

    public static String getRawName(Texture texture) {
        return texture == null ? null : getRawName(texture.name);
    }

    public static String getRawName(String name) {
        if (name == null) {
            return null;
        }
        // Cuts at the first dot, so "wood.oak.png" gives "wood"; a name without a dot is returned
        // whole.
        int indexOfDot = name.indexOf(".");
        if (indexOfDot >= 0) {
            return name.substring(0, indexOfDot);
        }
        return name;
    }
}
