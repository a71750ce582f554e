/*
 * Builds a lamp glass shader. One color goes through two gamma nodes: 1.5 feeds a glass BSDF with
 * IOR 1.45, and 0.05 feeds a transparent BSDF. The two are mixed by translucency, and both the mix
 * and the transparency color go to the shadow-ray output.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyGlassLamp extends CyclesMaterialWithShadowRay {

    private final Color color;
    private final boolean rough;
    private final float translucency;

    public CyclesMaterialCyGlassLamp(Color color, boolean rough, float translucency, boolean shadowRay) {
        super(shadowRay);

        this.color = color;
        this.rough = rough;
        // Input 1 becomes 0.9, other positive values pass through, and zero or negative falls back
        // to 0.6.
        if (translucency > 0) {
            this.translucency = translucency == 1 ? 0.9f : translucency;
        } else {
            this.translucency = 0.6f;
        }
    }

    @Override
    public void create(@NonNull final XmlBuilder xml) {
        nodeColor(xml, "RGB", color);
        nodeGamma(xml, "GammaGlass", 1.5f);
        nodeGamma(xml, "GammaTransparency", 0.05f);
        nodeTransparentBsdf(xml, "Transparency");
        // Roughness is 0.2 when rough and 0.01 otherwise.
        nodeGlass(xml, "Glass", rough ? 0.2f : 0.01f, 1.45f);
        nodeMixClosure(xml, "MixShader", translucency);

        connection(xml, "RGB", "color", "GammaGlass", "color");
        connection(xml, "RGB", "color", "GammaTransparency", "color");
        connection(xml, "GammaGlass", "color", "Glass", "color");
        connection(xml, "GammaTransparency", "color", "Transparency", "color");
        connection(xml, "Glass", "BSDF", "MixShader", "closure1");
        connection(xml, "Transparency", "BSDF", "MixShader", "closure2");
        // This overload also passes the transparency-gamma color along with the closure.
        createOutputWithShadowRay(xml, "MixShader", "closure", "GammaTransparency", "color");
    }

}
