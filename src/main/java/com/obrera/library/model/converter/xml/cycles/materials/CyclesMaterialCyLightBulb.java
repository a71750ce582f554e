/*
 * Builds a light bulb shader. A transparent BSDF colored through a 0.05 gamma is mixed with a
 * translucent BSDF colored through a 0.75 gamma. The shadow-ray option is always off.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyLightBulb extends CyclesMaterialWithShadowRay {

    private final Color color;
    private final float translucency;

    /**
     * Passes false to the superclass, so a bulb never enables the shadow-ray option.
     */
    public CyclesMaterialCyLightBulb(Color color, float translucency) {
        super(false);

        this.color = color;
        // Input 1 becomes 0.9, other positive values pass through, and zero or negative falls back
        // to 0.7.
        if (translucency > 0) {
            this.translucency = translucency == 1 ? 0.9f : translucency;
        } else {
            this.translucency = 0.7f;
        }
    }

    @Override
    public void create(@NonNull final XmlBuilder xml) {
        nodeColor(xml, "RGB", color);
        nodeGamma(xml, "GammaTransparent", 0.05f);
        nodeGamma(xml, "GammaTranslucent", 0.75f);
        nodeTransparentBsdf(xml, "Transparent");
        nodeTranslucentBsdf(xml, "Translucent");
        // Stored translucency is always positive, so the 0.01 floor only raises inputs below it:
        // 0.005 becomes 0.01.
        nodeMixClosure(xml, "MixShader", Math.max(0.01f, translucency));

        connection(xml, "RGB", "color", "GammaTransparent", "color");
        connection(xml, "RGB", "color", "GammaTranslucent", "color");
        connection(xml, "GammaTransparent", "color", "Transparent", "color");
        connection(xml, "GammaTranslucent", "color", "Translucent", "color");
        connection(xml, "Transparent", "BSDF", "MixShader", "closure1");
        connection(xml, "Translucent", "BSDF", "MixShader", "closure2");
        createOutputWithShadowRay(xml, "MixShader", "closure");
    }
}
