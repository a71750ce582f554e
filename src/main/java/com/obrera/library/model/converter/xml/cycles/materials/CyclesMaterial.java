/*
 * Serves as the base for Cycles shader definitions written as XML. A subclass implements create to
 * emit nodes and connections. createShader wraps that output in a named shader element. Each node
 * helper opens an element through node (begin plus name), sets its attributes and ends it, so one
 * call emits one complete node. connection links two "node socket" pairs, and these refer to names
 * given earlier to the node helpers. Colors are written as "r g b" without alpha, and a null color
 * or null optional float leaves that attribute out.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.services.XmlBuilder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class CyclesMaterial {

    /**
     * These StringDef annotations have source retention and only let lint restrict String
     * arguments to the listed constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MIX_TYPE_MIX, MIX_TYPE_MULTIPLY})
    @interface MixType { }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MATH_TYPE_ADD, MATH_TYPE_MAXIMUM})
    @interface MathType { }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GLOSSY_DISTRIBUTION_BECKMANN, GLOSSY_DISTRIBUTION_GGX, GLOSSY_DISTRIBUTION_SHARP})
    @interface GlossyDistribution { }

    /**
     * Written verbatim as the type or distribution attribute value of the emitted node.
     */
    static final String MIX_TYPE_MIX = "mix";
    static final String MIX_TYPE_MULTIPLY = "multiply";

    static final String MATH_TYPE_ADD = "add";
    static final String MATH_TYPE_MAXIMUM = "maximum";

    static final String GLOSSY_DISTRIBUTION_BECKMANN = "beckmann";
    static final String GLOSSY_DISTRIBUTION_GGX = "GGX";
    static final String GLOSSY_DISTRIBUTION_SHARP = "sharp";

    /**
     * create receives the builder right after the shader element is opened and named, so
     * everything it writes nests inside that shader until end closes it.
     */
    public void createShader(@NonNull final XmlBuilder xml, final String name) {
        create(xml.begin("shader").set("name", name));
        xml.end("shader");
    }

    public abstract void create(@NonNull final XmlBuilder xml);

    /**
     * Each end joins a node name and socket with a space: ("RGB", "color", "Gamma", "color")
     * writes from="RGB color" to="Gamma color".
     */
    void connection(@NonNull final XmlBuilder xml, final String from, final String fromType, final String to, final String toType) {
        xml.begin("connect")
                .set("from", from + " " + fromType)
                .set("to", to + " " + toType)
                .end("connect");
    }
    /**
     * A null color writes a color node with no value attribute.
     */
    void nodeColor(@NonNull final XmlBuilder xml, final String name, final Color color) {
        node(xml, "color", name);
        setColor(xml, "value", color);
        xml.end("color");
    }

    void nodeBackground(@NonNull final XmlBuilder xml, final String name, final float strength) {
        node(xml, "background", name);
        xml
                .set("strength", strength)
                .end("background");
    }

    /**
     * A null fac or null color is omitted; type is written after the colors.
     */
    void nodeMix(@NonNull final XmlBuilder xml, final String name, @MixType final String type, final Float fac, final Color color1, final Color color2) {
        nodeWithFac(xml, "mix", name, fac);
        setColor(xml, "color1", color1);
        setColor(xml, "color2", color2);
        xml.set("type", type).end("mix");
    }

    /**
     * Overload that writes no fac attribute at all.
     */
    void nodeMixClosure(@NonNull final XmlBuilder xml, final String name) {
        nodeWithFac(xml, "mix_closure", name, null);
        xml.end("mix_closure");
    }

    void nodeMixClosure(@NonNull final XmlBuilder xml, final String name, float fac) {
        nodeWithFac(xml, "mix_closure", name, fac);
        xml.end("mix_closure");
    }

    /**
     * Overload that passes zero for clearcoat, clearcoat roughness and transmission.
     */
    void nodePrincipledBsdf(@NonNull final XmlBuilder xml, final String name, final Color color, float metallic, float roughness, float specular) {
        nodePrincipledBsdf(xml, name, color, metallic, roughness, specular, 0, 0, 0);
    }

    /**
     * ior is fixed at 1.45; a null color leaves base_color unset so a connection can supply it.
     */
    void nodePrincipledBsdf(@NonNull final XmlBuilder xml, final String name, final Color color, float metallic, float roughness, float specular, float clearcoat, float clearcoatRoughness, float transmission) {
        nodeWithRoughness(xml, "principled_bsdf", name, roughness);
        setColor(xml, "base_color", color);
        xml
                .set("metallic", metallic)
                .set("specular", specular)
                .set("clearcoat", clearcoat)
                .set("clearcoat_roughness", clearcoatRoughness)
                .set("transmission", transmission)
                .set("ior", 1.45f);
        xml.end("principled_bsdf");
    }

    void nodeDiffuseBsdf(@NonNull final XmlBuilder xml, final String name, float roughness) {
        nodeWithRoughness(xml, "diffuse_bsdf", name, roughness);
        xml.end("diffuse_bsdf");
    }

    /**
     * Overload that defaults the distribution to Beckmann.
     */
    void nodeGlossyBsdf(@NonNull final XmlBuilder xml, final String name, float roughness, final Color color) {
        nodeGlossyBsdf(xml, name, roughness, color, GLOSSY_DISTRIBUTION_BECKMANN);
    }

    void nodeGlossyBsdf(@NonNull final XmlBuilder xml, final String name, float roughness, final Color color, @GlossyDistribution final String distribution) {
        nodeWithRoughness(xml, "glossy_bsdf", name, roughness);
        setColor(xml.set("distribution", distribution), "color", color);
        xml.end("glossy_bsdf");
    }

    /**
     * The color is always white here; a colored input has to come through a connection.
     */
    void nodeTranslucentBsdf(@NonNull final XmlBuilder xml, final String name) {
        node(xml, "translucent_bsdf", name);
        setColor(xml, "color", Color.WHITE);
        xml.end("translucent_bsdf");
    }

    /**
     * Overload that defaults the color to white.
     */
    void nodeTransparentBsdf(@NonNull final XmlBuilder xml, final String name) {
        nodeTransparentBsdf(xml, name, Color.WHITE);
    }
    void nodeTransparentBsdf(@NonNull final XmlBuilder xml, final String name, Color color) {
        node(xml, "transparent_bsdf", name);
        setColor(xml, "color", color);
        xml.end("transparent_bsdf");
    }

    void nodeGamma(@NonNull final XmlBuilder xml, final String name, float gamma) {
        node(xml, "gamma", name);
        xml.set("gamma", gamma).end("gamma");
    }

    void nodeBump(@NonNull final XmlBuilder xml, final String name, float strength, float distance) {
        node(xml, "bump", name);
        xml
                .set("strength", strength)
                .set("distance", distance)
                .end("bump");
    }

    /**
     * attribute is written empty and space is fixed to tangent.
     */
    void nodeNormalMap(@NonNull final XmlBuilder xml, final String name, float strength) {
        node(xml, "normal_map", name);
        xml
                .set("strength", strength)
                .set("attribute", "")
                .set("space", "tangent")
                .end("normal_map");
    }

    void nodeImageTexture(@NonNull final XmlBuilder xml, final String name, final String filename, final Texture texture, Item item) {
        nodeImageTexture(xml, name, filename, texture, item, false);
    }
    /**
     * linear selects the "__builtin_raw" colorspace for data textures; otherwise the colorspace
     * attribute is empty.
     */
    void nodeImageTexture(@NonNull final XmlBuilder xml, final String name, final String filename, final Texture texture, Item item, final boolean linear) {
        node(xml, "image_texture", name);
        xml
                .set("colorspace", linear ? "__builtin_raw" : "")
                .set("projection", "flat");

        // A null texture means scale 1 and no rotation, and a texture whose rotate is null also
        // gets 0.
        final float scale = texture == null ? 1 : texture.getScaleMultipliedByDefault();
        final float rotate = texture != null && texture.rotate != null ? texture.rotate : 0;

        // Mapping attributes are written only when they differ from identity, so default textures
        // emit neither.
        if (scale != 1) {
            xml.set("tex_mapping.scale", scale, scale, 1);
        }

        if (rotate != 0) {
            // Rotation is about Z in radians, positive for ground and wall items and negative for
            // all others: rotate 90 gives about 1.5708 on a wall and -1.5708 on any other item.
            xml.set("tex_mapping.rotation", 0, 0, (item instanceof ItemGround || item instanceof ItemWall ? 1 : -1) * (float) Math.toRadians(rotate));
        }

        // A null filename omits the attribute.
        if (filename != null) {
            xml.set("filename", filename);
        }

        xml.end("image_texture");
    }

    void nodeTextureCoordinate(@NonNull final XmlBuilder xml, final String name) {
        node(xml, "texture_coordinate", name);
        xml.end("texture_coordinate");
    }

    void nodeEmission(@NonNull final XmlBuilder xml, final String name, float strength, final Color color) {
        node(xml, "emission", name);
        setColor(xml.set("strength", strength), "color", color);
        xml.end("emission");
    }

    void nodeGeometry(@NonNull final XmlBuilder xml, final String name) {
        node(xml, "geometry", name);
        xml.end("geometry");
    }

    void nodeLightPath(@NonNull final XmlBuilder xml, final String name) {
        node(xml, "light_path", name);
        xml.end("light_path");
    }

    void nodeGlass(@NonNull final XmlBuilder xml, final String name, float roughness, float ior) {
        nodeWithRoughness(xml, "glass_bsdf", name, roughness);
        xml
                .set("distribution", "beckmann")
                .set("IOR", ior)
                .end("glass_bsdf");
    }

    void nodeFresnel(@NonNull final XmlBuilder xml, final String name, float ior) {
        node(xml, "fresnel", name);
        xml
                .set("IOR", ior)
                .end("fresnel");
    }

    void nodeLayerWeight(@NonNull final XmlBuilder xml, final String name, float blend) {
        node(xml, "layer_weight", name);
        xml.set("blend", blend).end("layer_weight");
    }

    /**
     * Type and sun direction are fixed; only turbidity, albedo and rotation vary.
     */
    void nodeSkyTexture(@NonNull final XmlBuilder xml, final String name, float turbidity, float ground_albedo, float rotationX, float rotationY, float rotationZ) {
        node(xml, "sky_texture", name);
        xml
                .set("type", "hosek_wilkie")
                .set("turbidity", turbidity)
                .set("ground_albedo", ground_albedo)
                .set("sun_direction", -0.55f, -0.67f, 0.5f);

        // Each axis is converted from degrees to radians separately, for example rotationZ 180
        // gives about 3.1416; all-zero rotation writes nothing.
        if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
            xml.set("tex_mapping.rotation", (float) Math.toRadians(rotationX), (float) Math.toRadians(rotationY), (float) Math.toRadians(rotationZ));
        }

        xml.end("sky_texture");

    }

    void nodeVoronoiTexture(@NonNull final XmlBuilder xml, final String name, float scale) {
        node(xml, "voronoi_texture", name);
        xml
                .set("scale", scale)
                .set("coloring", "cells")
                .end("voronoi_texture");
    }

    void nodeWaveTexture(@NonNull final XmlBuilder xml, final String name, float scale, float distortion, float detail, float detailScale) {
        node(xml, "wave_texture", name);
        xml
                .set("type", "bands")
                .set("profile", "sine")
                .set("scale", scale)
                .set("distortion", distortion)
                .set("detail", detail)
                .set("detail_scale", detailScale)
                .end("wave_texture");
    }

    /**
     * Every numeric argument and the color may be null, and each null is omitted.
     */
    void nodeHueSaturation(@NonNull final XmlBuilder xml, final String name, Float hue, Float saturation, Float value, Float fac, Color color) {
        nodeWithFac(xml, "hsv", name, fac);
        setFloat(xml, "hue", hue);
        setFloat(xml, "saturation", saturation);
        setFloat(xml, "value", value);
        setColor(xml, "color", color);
        xml.end("hsv");
    }

    /**
     * A null value leaves that input unwritten; CyclesMaterialCyLampHood relies on this when
     * connections feed both inputs.
     */
    void nodeMath(@NonNull final XmlBuilder xml, final String name, @MathType final String type, Float value1, Float value2) {
        node(xml, "math", name);
        xml.set("type", type);
        if (value1 != null) {
            xml.set("value1", value1);
        }
        if (value2 != null) {
            xml.set("value2", value2);
        }
        xml.end("math");
    }

    /**
     * Alpha is dropped: Color(1, 0.5, 0, 1) becomes "1.0 0.5 0.0".
     */
    private void setColor(XmlBuilder xml, String name, Color color) {
        if (color != null) {
            xml.set(name, color.r + " " + color.g + " " + color.b);
        }
    }

    private void setFloat(XmlBuilder xml, String name, Float value) {
        if (value != null) {
            xml.set(name, value);
        }
    }

    /**
     * Leaves the element open; the caller must end it with the same type string.
     */
    private void nodeWithRoughness(@NonNull final XmlBuilder xml, final String type, final String name, float roughness) {
        node(xml, type, name);
        xml.set("roughness", roughness);
    }

    /**
     * Also leaves the element open; a null fac writes nothing.
     */
    private void nodeWithFac(@NonNull final XmlBuilder xml, final String type, final String name, Float fac) {
        node(xml, type, name);
        if (fac != null) {
            xml.set("fac", fac);
        }
    }

    /**
     * Opens and names the element but does not close it; every caller must end it with the same
     * type.
     */
    private void node(@NonNull final XmlBuilder xml, final String type, final String name) {
        xml
                .begin(type)
                .set("name", name);
    }

}
