/*
 * Builds a glass shader graph. The color passes through a gamma node into a glass BSDF, and a mix
 * node blends that with a plain transparent BSDF. The mixed closure and the raw RGB color then go
 * to the superclass's output step, which also depends on the shadowRay flag set at construction.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Glass: a glass BSDF in a 1.5 gamma of the color, mixed with a plain transparent BSDF by the
 * transparency share. Rough glass is frosted.
 */
public class CyclesMaterialCyGlass extends CyclesMaterialWithShadowRay {

    private final Color color;
    private final boolean rough;
    private final float transparency;

    public CyclesMaterialCyGlass(Color color, boolean rough, boolean shadowRay) {
        // Without a transparency argument, the share is 0.
        this(color, rough, shadowRay, 0);
    }

    public CyclesMaterialCyGlass(Color color, boolean rough, boolean shadowRay, float transparency) {
        super(shadowRay);

        this.color = color;
        this.rough = rough;
        this.transparency = transparency;
    }

    @Override
    public void create(@NonNull final XmlBuilder xml) {
        nodeColor(xml, "RGB", color);
        nodeGamma(xml, "Gamma", 1.5f);
        // A rough glass gets 0.2 instead of 0.01, which is what makes it frosted; 1.45 is the
        // index of refraction.
        nodeGlass(xml, "Glass", rough ? 0.2f : 0.01f, 1.45f);
        nodeTransparentBsdf(xml, "Transparency");
        nodeMixClosure(xml, "MixShader", transparency);

        connection(xml, "RGB", "color", "Gamma", "color");
        connection(xml, "Gamma", "color", "Glass", "color");
        connection(xml, "Glass", "BSDF", "MixShader", "closure1");
        connection(xml, "Transparency", "BSDF", "MixShader", "closure2");
        createOutputWithShadowRay(xml, "MixShader", "closure", "RGB", "color");
    }

}
