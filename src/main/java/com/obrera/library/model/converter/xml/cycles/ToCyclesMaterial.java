/*
 * Picks a Cycles material type for one model material and writes it to the builder, using
 * substrings of the material id, its transparency and emission values, and the target item. A draw
 * color from the ItemMaterial replaces the model's diffuse color. Branch order decides the result:
 * a lamp emitter comes first, then water, then ids with "color" (car paint, glass, emitters, lamp
 * parts, PBR), then chrome, then video, and last textured materials. An id that matches none of
 * these and has no first texture writes nothing and returns false. Otherwise convert returns true
 * only when a plain emitting light was created.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterial;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyCarPaint;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyChrome;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColor;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColorPbr;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyGlass;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyGlassLamp;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyGlassWindow;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyLampHood;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyLight;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyLightBulb;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyMatWTex;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyMirror;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyWater;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.services.utility.Colors;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMaterialExtended;

public class ToCyclesMaterial implements Converter<ToCyclesMaterial.MaterialData, Boolean> {
    /**
     * Holds everything convert needs for one material: the model material, an optional item
     * material, the resolved texture paths, the texture, its material info and the target item.
     */
    public static class MaterialData {
        private final XmlBuilder builder;
        public final ModelMaterialExtended modelMaterial;
        public final ItemMaterial itemMaterial;
        private final String texturePathBase;
        private final String texturePathNormal;
        private final String texturePathRoughness;
        private final String texturePathMetalness;
        private final boolean hasLights;
        private final Texture texture;
        private final MaterialInfo materialInfo;
        private final Item itemTarget;

        /**
         * Derives new data from d, replacing only builder, hasLights and itemTarget. When d is
         * null, it uses a gray default model material and leaves the item material, texture paths,
         * texture and material info null.
         */
        public MaterialData(XmlBuilder builder, MaterialData d, boolean hasLights, Item itemTarget) {
            this.builder = builder;
            this.modelMaterial = d == null ? new ModelMaterialExtended(Color.GRAY, 0, 1, false, 0, 0, false, false) : d.modelMaterial;
            this.itemMaterial = d == null ? null : d.itemMaterial;
            this.texturePathBase = d == null ? null : d.texturePathBase;
            this.texturePathNormal = d == null ? null : d.texturePathNormal;
            this.texturePathRoughness = d == null ? null : d.texturePathRoughness;
            this.texturePathMetalness = d == null ? null : d.texturePathMetalness;
            this.hasLights = hasLights;
            this.texture = d == null ? null : d.texture;
            this.materialInfo = d == null ? null : d.materialInfo;
            this.itemTarget = itemTarget;
        }

        public MaterialData(XmlBuilder builder, ModelMaterialExtended modelMaterial, ItemMaterial itemMaterial, String texturePathBase, String texturePathNormal, String texturePathRoughness, String texturePathMetalness, Texture texture, MaterialInfo materialInfo, Item itemTarget) {
            this.builder = builder;
            this.modelMaterial = modelMaterial;
            this.itemMaterial = itemMaterial;
            this.texturePathBase = texturePathBase;
            this.texturePathNormal = texturePathNormal;
            this.texturePathRoughness = texturePathRoughness;
            this.texturePathMetalness = texturePathMetalness;
            this.texture = texture;
            // This constructor always sets hasLights to false, so an emitting "color" material
            // built from it takes the CyLight branch.
            this.hasLights = false;
            this.materialInfo = materialInfo;
            this.itemTarget = itemTarget;
        }
    }

    @Override
    public Boolean convert(MaterialData d) throws Exception {
        final ModelMaterialExtended materialModel = d.modelMaterial;
        final XmlBuilder builder = d.builder;
        // A null id becomes empty, so every contains check below fails instead of throwing.
        final String id = materialModel.id == null ? "" : materialModel.id;
        final Integer colorDraw = d.itemMaterial == null ? null : d.itemMaterial.colorDraw;
        final float alpha = materialModel.alpha;
        final boolean useTransparency = materialModel.useTransparency;
        final float emit = materialModel.emit;
        final boolean hasLights = d.hasLights;
        final Color colorGdx;
        final CyclesMaterial material;
        final float translucency = materialModel.translucency;
        // Lamp and lamp-hood materials never cast shadows, and every material below that takes
        // this flag inherits it.
        final boolean allowShadowCaster = !materialModel.emitLamp && !materialModel.emitLampHood;

        if (colorDraw == null) {
            colorGdx = materialModel.diffuse;
        } else {
            // colorDraw is a packed color int; each channel is divided by 255 into the range 0..1,
            // and alpha is forced to 1. For example, a channel of 0x80 gives about 0.502.
            colorGdx = new Color((float)android.graphics.Color.red(colorDraw) / 0xff, (float)android.graphics.Color.green(colorDraw) / 0xff, (float)android.graphics.Color.blue(colorDraw) / 0xff, 1);
        }

        final float specularIntensity = materialModel.specularIntensity;

        // emitLamp is checked first, so a lamp material becomes a bulb even if its id also names
        // water or color.
        if (materialModel.emitLamp) {
            material = new CyclesMaterialCyLightBulb(colorGdx, translucency);
        } else if (id.contains("water")) {
            material = new CyclesMaterialCyWater(alpha < 1 && useTransparency);
        } else if (id.contains("color")) {
            if (id.contains("car")) {
                material = new CyclesMaterialCyCarPaint(colorGdx);
            } else if (0 <= alpha && alpha < 1 && emit == 0 && useTransparency) {
                float[] hsv = Colors.toHSV(colorGdx);
                // The brightness floor of 0.2 keeps dark glass visible: black glass with value 0
                // is raised to 0.2, with hue and saturation kept.
                hsv[2] = Math.max(0.2f, hsv[2]);

                final Color colorGlass = Colors.toGdxColor(android.graphics.Color.HSVToColor(hsv), colorGdx.a);

                // For example, alpha 0.7 makes the glass an alpha caster, while alpha 0.3 does
                // not.
                final boolean isAlphaCaster = alpha >= 0.6;

                // Lamp glass is tested before the window target, so lamp glass on a window still
                // becomes lamp glass.
                if (isLampGlass(materialModel)) {
                    material = new CyclesMaterialCyGlassLamp(colorGlass, isAlphaCaster, translucency, allowShadowCaster);
                } else if (d.itemTarget instanceof ItemWindow) {
                    material = new CyclesMaterialCyGlassWindow(colorGlass, isAlphaCaster, allowShadowCaster);
                } else {
                    material = new CyclesMaterialCyGlass(colorGlass, isAlphaCaster, allowShadowCaster);
                }
            } else if (emit >= 1) {
                float[] hsv = Colors.toHSV(colorGdx);

                // When the scene has lights, emitters become visible surfaces. Without lights, the
                // material becomes a CyLight whose strength is emit, and that is the only case in
                // which convert returns true.
                if (hasLights) {
                    // A black emitter is brightened to value 0.8 and drawn as a plain color with
                    // specular 0.2 instead of a bulb.
                    if (hsv[2] == 0) {
                        hsv[2] = 0.8f;

                        final Color colorDim = Colors.toGdxColor(android.graphics.Color.HSVToColor(hsv), colorGdx.a);

                        material = new CyclesMaterialCyColor(colorDim, translucency, false, .2f);
                    } else {
                        if (isLampHood(materialModel)) {
                            material = new CyclesMaterialCyLampHood(colorGdx, translucency, allowShadowCaster);
                        } else {
                            material = new CyclesMaterialCyLightBulb(colorGdx, translucency);
                        }
                    }
                } else {
                    material = new CyclesMaterialCyLight(colorGdx, emit);
                }
            } else if (isLampHood(materialModel)) {
                material = new CyclesMaterialCyLampHood(colorGdx, translucency, allowShadowCaster);
            } else if (isLightBulb(materialModel)) {
                material = new CyclesMaterialCyLightBulb(colorGdx, translucency);
            } else {
                // Any id containing "glos" gets the glossy flag.
                material = new CyclesMaterialCyColorPbr(colorGdx, translucency, id.contains("glos"), specularIntensity, allowShadowCaster);
            }
        } else if (id.contains("chrome")) {
            // Chrome ids that also contain "mirror" become a mirror that takes no color; other
            // chrome ids are tinted with colorGdx.
            if (id.contains("mirror")) {
                material = new CyclesMaterialCyMirror();
            } else {
                material = new CyclesMaterialCyChrome(colorGdx);
            }
        } else if (id.contains("video")) {
            material = new CyclesMaterialCyColor(colorGdx, translucency, false, specularIntensity);
        } else if (materialModel.textures != null && materialModel.textures.size > 0 && materialModel.textures.get(0) != null) {
            boolean hasTransparency = false;

            for (ModelTexture tex : materialModel.textures) {
                // A transparency map cuts the texture out by its alpha; it is applied only when
                // alpha is 0.
                if (tex.usage == ModelTexture.USAGE_TRANSPARENCY) {
                    hasTransparency = true;
                    break;
                }
            }

            // Keyword checks run in order, so a later match wins. "leather_textile" ends at
            // roughness 0.75; "glossy_wood" goes to 0.75 and then to 0.01 with specular 1.
            float roughness = 1;
            float specular = 0.5f;

            if (id.contains("textile") || id.contains("linen") || id.contains("skin_man") || id.contains("skin_woman") || id.contains("boyskin") || id.contains("girlbody")) {
                roughness = 0.9f;
            }

            if (id.contains("wood") || id.contains("stone") || id.contains("leather")) {
                roughness = 0.75f;
            }

            if (id.contains("glos")) {
                roughness = 0.01f;
                specular = 1f;
            }

            // Alpha is passed on only when transparency is on and alpha is positive, otherwise 0.
            // For example, alpha 0.4 stays 0.4, and alpha 0 is passed as 0, which is the case that
            // enables the transparency map.
            material = new CyclesMaterialCyMatWTex(
                d.materialInfo,
                translucency,
                useTransparency && alpha > 0 ? alpha : 0,
                d.texturePathBase,
                d.texturePathNormal,
                d.texturePathRoughness,
                d.texturePathMetalness,
                colorGdx,
                roughness,
                specular,
                hasTransparency && alpha == 0,
                d.texture,
                d.itemTarget,
                allowShadowCaster
            );
        } else {
            // No matching material type: nothing is written to the builder.
            return false;
        }

        material.create(builder);

        // Only the no-lights emitter branch builds a CyLight, so true means that branch created a
        // light source.
        return material instanceof CyclesMaterialCyLight;
    }

    /**
     * A null id never matches; the same holds for the other two id checks.
     */
    private boolean isLampHood(ModelMaterialExtended material) {
        return material.id != null && material.id.contains("lamp_hood");
    }

    @Deprecated
    private boolean isLightBulb(ModelMaterialExtended material) {
        return material.id != null && material.id.contains("lamp_lightbulb");
    }

    private boolean isLampGlass(ModelMaterialExtended material) {
        return material.id != null && material.id.contains("glass_lamp");
    }
}
