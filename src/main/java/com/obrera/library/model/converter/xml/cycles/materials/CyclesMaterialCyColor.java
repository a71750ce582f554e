/*
 * Builds a non-PBR color shader. RGB passes through a 1.5 gamma node whose output colors both a
 * diffuse and a translucent BSDF. Diffuse and glossy are mixed by a glossiness factor, that mix is
 * blended with translucent by translucency, and the result drives the output surface.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyColor extends CyclesMaterial {

    private final Color color;
    private final float translucency;
    private final boolean glossy;
    private final float shininess;

    public  CyclesMaterialCyColor(Color color, float translucency, boolean glossy, float shininess) {
        super();
        this.color = color;
        this.translucency = translucency;
        this.glossy = glossy;
        this.shininess = shininess;
    }

    @Override
    public void create(@NonNull XmlBuilder xml) {
        // This constant 0 is the diffuse roughness; the shininess field only affects glossyFactor
        // below.
        final float shininessValue = 0;

        nodeDiffuseBsdf(xml, "Diffuse", shininessValue);
        // The null color leaves the glossy color unset, and the glossy node receives no
        // connection.
        nodeGlossyBsdf(xml, "Glossy", glossy ? 0.01f : 0.2f, null);
        nodeGamma(xml, "Gamma", 1.5f);
        nodeColor(xml, "RGB", color);
        nodeTranslucentBsdf(xml, "Translucent");
        // Glossy gives 0.05; otherwise shininess / 3, so 0.6 gives 0.2; shininess 0 keeps 0.
        float glossyFactor = 0;
        if (glossy) {
            glossyFactor = 0.05f;
        } else if (shininess != 0) {
            glossyFactor = shininess / 3.f;
        }
        nodeMixClosure(xml, "MixShader", glossyFactor);
        // Translucency 1 is capped at 0.9 and other values pass through, so 0 keeps only the
        // diffuse/glossy mix.
        nodeMixClosure(xml, "MixShader.001", translucency == 1 ? 0.9f : translucency);

        connection(xml, "RGB", "color", "Gamma", "color");
        connection(xml, "Gamma", "color", "Diffuse", "color");
        connection(xml, "Gamma", "color", "Translucent", "color");
        connection(xml, "Diffuse", "BSDF", "MixShader", "closure1");
        connection(xml, "Glossy", "BSDF", "MixShader", "closure2");
        connection(xml, "MixShader", "closure", "MixShader.001", "closure1");
        connection(xml, "Translucent", "BSDF", "MixShader.001", "closure2");
        connection(xml, "MixShader.001", "closure", "output", "surface");
    }

}
