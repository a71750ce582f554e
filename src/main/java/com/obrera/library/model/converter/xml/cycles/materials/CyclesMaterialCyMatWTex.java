/*
 * Builds the Cycles shader graph, written as XML, for a textured material. An RGB colour is
 * gamma-adjusted and then multiplied with the diffuse image texture. The result is the base colour
 * of a Principled BSDF and the colour of a Translucent BSDF. Those two are mixed by translucency,
 * then mixed with a Transparent BSDF by transparency, and can be mixed once more by the texture's
 * alpha. Optional normal, roughness and metalness textures feed the Principled node when their
 * paths are non-null. The chosen final closure reaches the output through the superclass
 * shadow-ray helper.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyMatWTex extends CyclesMaterialWithShadowRay {

    private final Item item;
    private final String pathTextureBase, pathTextureRoughness, pathTextureNormal, pathTextureMetalness;
    private final MaterialInfo materialInfo;
    private final Color color;
    private final float roughness;
    private final float specular;
    private final Texture texture;
    private final boolean textureTransparent;
    private final float translucency;
    private final float transparency;

    /**
     * Only stores the arguments. visibilityShadowRay goes to the superclass, where it decides in
     * create whether shadow rays see this material.
     */
    public CyclesMaterialCyMatWTex(MaterialInfo materialInfo, float translucency, float transparency, String pathTextureBase, String pathTextureNormal, String pathTextureRoughness, String pathTextureMetalness, Color color, float roughness, float specular, boolean textureTransparent, Texture texture, Item item, boolean visibilityShadowRay) {
        super(visibilityShadowRay);
        this.translucency = translucency;
        this.transparency = transparency;
        this.pathTextureBase = pathTextureBase;
        this.pathTextureRoughness = pathTextureRoughness;
        this.pathTextureNormal = pathTextureNormal;
        this.pathTextureMetalness = pathTextureMetalness;
        this.materialInfo = materialInfo;
        this.color = color;
        this.roughness = roughness;
        this.specular = specular;
        this.texture = texture;
        this.textureTransparent = textureTransparent;
        this.item = item;
    }

    @Override
    public void create(XmlBuilder xml) {
        // Nodes are created under these names and then wired by name, so each name must be
        // distinct within one material graph.
        final String
                nodeImageTextureDiffuse = "ImageTextureDiffuse",
                nodeImageTextureRoughness = "ImageTextureRoughness",
                nodeImageTextureMetalness = "ImageTextureMetalness",
                nodeImageTextureNormal = "ImageTextureNormal",
                nodeMixTranslucency = "MixTranslucency",
                nodeMixTransparency = "MixTransparency",
                nodeTranslucent = "Translucent",
                nodePrinciple = "Principled",
                nodeRgb = "RGB",
                nodeTransparent = "Transparent",
                nodeMixTransparencyTexture = "MixTransparencyTexture",
                nodeMix = "Mix",
                nodeGamma = "Gamma",
                nodeNormal = "NormalMap";

        nodeGamma(xml, nodeGamma, 1.5f);
        nodeColor(xml, nodeRgb, color);
        // With mode multiply and factor 1 the output is color1 times color2, that is the
        // gamma-adjusted colour tinted by the diffuse texture.
        nodeMix(xml, nodeMix, "multiply", 1f, null, null);
        // Color.RED and metallic 0 are only defaults. The base_color socket is overwritten by the
        // Mix link below, and metallic is overwritten whenever a metalness texture is connected.
        nodePrincipledBsdf(xml, nodePrinciple, Color.RED, 0f, roughness, specular);
        nodeTransparentBsdf(xml, nodeTransparent);
        nodeTranslucentBsdf(xml, nodeTranslucent);
        // A translucency of exactly 1 is lowered to 0.5, so it still blends the Principled and
        // Translucent closures evenly. Any other value passes unchanged; for example 0.3 stays
        // 0.3.
        nodeMixClosure(xml, nodeMixTranslucency, translucency == 1f ? 0.5f : translucency);
        // The factor is 1 - transparency. Transparency 0 gives factor 1, which picks closure2 (the
        // translucency mix) fully; transparency 1 gives factor 0, which picks the Transparent BSDF
        // on closure1.
        nodeMixClosure(xml, nodeMixTransparency, 1f - transparency);
        // The factor 1 here is overridden by the diffuse texture's alpha, which is linked to fac
        // further down.
        nodeMixClosure(xml, nodeMixTransparencyTexture, 1f);

        nodeImageTexture(xml, nodeImageTextureDiffuse, pathTextureBase, texture, item);

        if (pathTextureNormal != null) {
            // The extra true flag is passed for the normal, roughness and metalness textures but
            // not for the diffuse one.
            nodeImageTexture(xml, nodeImageTextureNormal, pathTextureNormal, texture, item, true);
            // Strength comes from the material's normal intensity snapshot when both the normal
            // info and the snapshot are set; otherwise it is 1.
            nodeNormalMap(xml, nodeNormal, materialInfo.normal != null && materialInfo.normal.intensitySnapshot != null ? materialInfo.normal.intensitySnapshot : 1f);
            connection(xml, nodeImageTextureNormal, "color", nodeNormal, "color");
            connection(xml, nodeNormal, "normal", nodePrinciple, "normal");
        }
        if (pathTextureRoughness != null) {
            nodeImageTexture(xml, nodeImageTextureRoughness, pathTextureRoughness, texture, item, true);
            // The linked texture replaces the scalar roughness that was given to the Principled
            // node.
            connection(xml, nodeImageTextureRoughness, "color", nodePrinciple, "roughness");
        }
        if (pathTextureMetalness != null) {
            nodeImageTexture(xml, nodeImageTextureMetalness, pathTextureMetalness, texture, item, true);
            connection(xml, nodeImageTextureMetalness, "color", nodePrinciple, "metallic");
        }

        connection(xml, nodeRgb, "color", nodeGamma, "color");
        connection(xml, nodeGamma, "color", nodeMix, "color1");
        connection(xml, nodeImageTextureDiffuse, "color", nodeMix, "color2");

        connection(xml, nodeMix, "color", nodePrinciple, "base_color");
        connection(xml, nodeMix, "color", nodeTranslucent, "color");

        connection(xml, nodePrinciple, "BSDF", nodeMixTranslucency, "closure1");
        connection(xml, nodeTranslucent, "BSDF", nodeMixTranslucency, "closure2");
        connection(xml, nodeTransparent, "BSDF", nodeMixTransparency, "closure1");
        connection(xml, nodeMixTranslucency, "closure", nodeMixTransparency, "closure2");

        connection(xml, nodeTransparent, "BSDF", nodeMixTransparencyTexture, "closure1");
        connection(xml, nodeMixTransparency, "closure", nodeMixTransparencyTexture, "closure2");

        connection(xml, nodeImageTextureDiffuse, "alpha", nodeMixTransparencyTexture, "fac");

        // Appending "Texture" yields exactly the name of nodeMixTransparencyTexture, so renaming
        // either one breaks this lookup. With textureTransparent the alpha-driven mix is output;
        // otherwise the plain transparency mix is output.
        createOutputWithShadowRay(xml, nodeMixTransparency + (textureTransparent ? "Texture" : ""), "closure");
    }
}
