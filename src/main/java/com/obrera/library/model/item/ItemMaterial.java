/*
 * Immutable description of a surface material: base color, texture tint, optional texture, a
 * position, and flags derived from them. The main constructor decides whether the material draws
 * as plain color and which color it draws with; every other constructor leads into it, so renaming
 * a copy recomputes those flags. setToMaterial3D carries the description onto a libGDX Material,
 * choosing among texture, transparent blending or a diffuse color.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.obrera.library.model.Texture;
import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;
import com.obrera.library.widget.editor.editor3d.model.Material3D;

import org.apache.commons.lang3.ObjectUtils;

public class ItemMaterial {

    public final int position;
    public final String name;
    public final Integer color;
    public final Integer colorDraw;
    public final Integer colorTexture;
    public final Texture texture;
    /**
     * True when there is no texture or the name starts with "color" or "chrome"; it drives
     * colorDraw and getColorMain, while setToMaterial3D still applies any texture present.
     */
    public final boolean isOnlyColor;
    /**
     * When set, applying a non-zero plain color also strips a diffuse texture already on the
     * target material.
     */
    private final boolean removeTextureIfSet;

    public ItemMaterial(String name, Integer color, Integer colorTexture, Texture texture, int position) {
        this(name, color, colorTexture, texture, position, false);
    }

    public ItemMaterial(String name, Integer color, Integer colorTexture, Texture texture, int position, boolean removeTextureIfSet) {
        this.name = name;
        this.color = color;
        this.colorTexture = colorTexture;
        this.texture = texture;
        this.position = position;
        this.isOnlyColor = texture == null || name != null && (name.startsWith("color") || name.startsWith("chrome"));
        // Plain-color materials draw with color; otherwise texture is known non-null, and the draw
        // color is colorTexture unless that is null or -1, falling back to the texture's own
        // color.
        this.colorDraw = isOnlyColor ? color : colorTexture != null && colorTexture != -1 ? colorTexture : Integer.valueOf(texture.color);
        this.removeTextureIfSet = removeTextureIfSet;
    }

    public ItemMaterial(String name) {
        // Color 0 with no texture makes isOnlyColor true and colorDraw 0, which setToMaterial3D
        // turns into a blending attribute with opacity 0.
        this(name, 0, -1, null, 0);
    }

    public ItemMaterial(String name, int color) {
        this(name, color, null);
    }

    public ItemMaterial(String name, int color, String texture) {
        this(name,
                color,
                -1,
                texture == null ? null : new Texture(texture), 0);
    }

    public ItemMaterial(String name, String texture) {
        this(name, texture == null ? null : new Texture(texture));
    }

    public ItemMaterial(String name, Texture texture) {
        this(name, 0, -1, texture, 0);
    }

    /**
     * Null fields come back as -1 from these int getters.
     */
    public int getColorInt() {
        return color == null ? -1 : color;
    }

    public int getColorTextureInt() {
        return colorTexture == null ? -1 : colorTexture;
    }

    /**
     * Picks the base color for plain-color materials and the texture tint otherwise.
     */
    public int getColorMain() {
        return isOnlyColor ? getColorInt() : getColorTextureInt();
    }

    /**
     * A material with only colorTexture set still counts as empty, and setToMaterial3D then leaves
     * the target untouched.
     */
    public boolean getIsEmpty() {
        return texture == null && color == null;
    }

    public void setToMaterial3D(Item item, Material material, TextureProvider textureProvider) {

        if (material == null || getIsEmpty()) return;

        // The old diffuse color is cleared first so that no previous tint survives a texture-only
        // or transparent result.
        material.remove(ColorAttribute.Diffuse);

        if (texture != null) {
            final com.badlogic.gdx.graphics.Texture texture3D = textureProvider.load(texture.name);
            // When the provider returns no texture, any earlier diffuse texture is removed rather
            // than left in place.
            if (texture3D != null) {
                material.set(new TextureAttributeExtended(texture3D, item, texture));
            } else {
                material.remove(TextureAttribute.Diffuse);
            }
            // The tint applies whenever colorTexture is non-null, regardless of colorDraw.
            if (colorTexture != null) {
                material.set(ColorAttribute.createDiffuse(
                        createColor3D(colorTexture)));
            }
        } else if (colorDraw == null) {
            // No color
        } else if (colorDraw == 0) {
            // A draw color of exactly 0 yields full transparency rather than a diffuse color.
            material.set(new BlendingAttribute(0f));
        } else {
            material.set(ColorAttribute.createDiffuse(
                    createColor3D(colorDraw)));
            if (removeTextureIfSet) {
                material.remove(TextureAttribute.Diffuse);
            }
        }
    }

    public Material3D createMaterial3D(Item item, TextureProvider textureProvider) {
        final Material3D material3D = new Material3D();
        setToMaterial3D(item, material3D, textureProvider);
        return material3D;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at color, colorTexture and texture; name and position are ignored.
        if (!(o instanceof ItemMaterial)) return false;
        final ItemMaterial material = (ItemMaterial) o;
        return ObjectUtils.equals(color, material.color) &&
                ObjectUtils.equals(colorTexture, material.colorTexture) &&
                ObjectUtils.equals(texture, material.texture);
    }

    public static Color createColor3D(int colorInt) {
        // Splits a packed ARGB int into channels scaled to 0..1; for example alpha 255 gives 1.0
        // and red 51 gives 0.2.
        return new Color(
                android.graphics.Color.red(colorInt) / 255f,
                android.graphics.Color.green(colorInt) / 255f,
                android.graphics.Color.blue(colorInt) / 255f,
                android.graphics.Color.alpha(colorInt) / 255f);
    }

    public static ItemMaterial clone(ItemMaterial material) {
        return material == null ? null : new ItemMaterial(material);
    }

    /**
     * Null arrays give null, and null entries stay null in the copy.
     */
    public static ItemMaterial[] clone(ItemMaterial[] materials) {
        if (materials == null) return null;
        final ItemMaterial[] clonedArray = new ItemMaterial[materials.length];
        for (int i = 0; i < materials.length; i++) {
            clonedArray[i] = ItemMaterial.clone(materials[i]);
        }
        return clonedArray;
    }

    public ItemMaterial(ItemMaterial material) {
        this(material, material.name);
    }

    public ItemMaterial(ItemMaterial material, String name) {
        this(material, name, material.color);
    }

    /**
     * Keeps the source's colorTexture, texture, position and removeTextureIfSet while name and
     * color may change; the main constructor then recomputes isOnlyColor and colorDraw for the new
     * values.
     */
    public ItemMaterial(ItemMaterial material, String name, Integer color) {
        this(name, color,
                material.colorTexture,
                material.texture,
                material.position,
                material.removeTextureIfSet);
    }
}
