/*
 * Builds a principled-BSDF color shader. RGB feeds the base color, and translucency mixes it with
 * a white translucent BSDF. The mix goes to the inherited shadow-ray output.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyColorPbr extends CyclesMaterialWithShadowRay {

    private final Color color;
    private final float translucency;
    private final boolean glossy;
    private final float shininess;

    public  CyclesMaterialCyColorPbr(Color color, float translucency, boolean glossy, float shininess, boolean shadowRay) {
        super(shadowRay);

        this.color = color;
        this.translucency = translucency;
        this.glossy = glossy;
        this.shininess = shininess;
    }

    @Override
    public void create(@NonNull XmlBuilder xml) {
        final float metallic = 0;
        // Roughness is 0.8 * (1 - shininess), so 0.5 gives 0.4; specular is 1 from shininess 0.8
        // up and 0.5 below. Glossy overrides both to 0.01 and 1.
        float roughness = 0.8f * (1 - shininess);
        float specular = shininess >= 0.8 ? 1 : 0.5f;
        if (glossy) {
            roughness = 0.01f;
            specular = 1;
        }
        final float clearcoatRoughness = 0, transmission = 0;

        nodeColor(xml, "RGB", color);
        // The null color lets the RGB connection supply base_color; clearcoat is 1 only when
        // glossy.
        nodePrincipledBsdf(xml, "Principled", null, metallic, roughness, specular, glossy ? 1 : 0, clearcoatRoughness, transmission);
        nodeTranslucentBsdf(xml, "Translucent");
        // As with the other materials, translucency 1 is written as 0.9.
        nodeMixClosure(xml, "MixShader", translucency == 1 ? 0.9f : translucency);

        connection(xml, "RGB", "color", "Principled", "base_color");
        connection(xml, "Principled", "BSDF", "MixShader", "closure1");
        connection(xml, "Translucent", "BSDF", "MixShader", "closure2");
        createOutputWithShadowRay(xml, "MixShader", "closure");
    }

}
