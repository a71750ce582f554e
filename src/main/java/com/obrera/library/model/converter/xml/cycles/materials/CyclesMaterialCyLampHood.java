/*
 * Builds a lamp hood shader. The color is gamma-corrected at 1.5 for the translucent and diffuse
 * BSDFs and at 0.1 for the transparent one. Diffuse and glossy are mixed without a fac attribute,
 * then blended with translucent by translucency. A final mix chooses between transparent and that
 * result, using a factor computed from the light path. Node names in the connections must match
 * the names given when each node is created.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

public class CyclesMaterialCyLampHood extends CyclesMaterialWithShadowRay {

    private final Color color;
    private final float translucency;

    public CyclesMaterialCyLampHood(Color color, float translucency, boolean shadowRay) {
        super(shadowRay);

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
        // Fixed roughness for the white glossy layer.
        final float roughness = 0.2f;
        nodeColor(xml, "RGB", color);
        nodeGamma(xml, "GammaTranslucent", 1.5f);
        nodeGamma(xml, "GammaTransparent", 0.1f);
        nodeTranslucentBsdf(xml, "Translucent");
        nodeTransparentBsdf(xml, "Transparent");
        nodeDiffuseBsdf(xml, "Diffuse", 0f);
        nodeGlossyBsdf(xml, "Glossy", roughness, Color.WHITE);
        // MixShaderDiffuseGlossy and MixShaderFinal get no fac attribute; MixShaderFinal's fac
        // comes from MathAdd below.
        nodeMixClosure(xml, "MixShaderDiffuseGlossy");
        nodeMixClosure(xml, "MixShaderTranslucent", translucency);
        nodeMixClosure(xml, "MixShaderFinal");
        nodeLightPath(xml, "LightPath");
        // Both MathMaximum inputs are left null because the light path connections below feed
        // them; MathAdd's value1 is fed too, while value2 is fixed at 0.6.
        nodeMath(xml, "MathMaximum", MATH_TYPE_MAXIMUM, null, null);
        nodeMath(xml, "MathAdd", MATH_TYPE_ADD, null, .6f);

        connection(xml, "RGB", "color", "GammaTransparent", "color");
        connection(xml, "RGB", "color", "GammaTranslucent", "color");
        connection(xml, "GammaTransparent", "color", "Transparent", "color");
        connection(xml, "GammaTranslucent", "color", "Translucent", "color");
        connection(xml, "GammaTranslucent", "color", "Diffuse", "color");
        connection(xml, "Diffuse", "BSDF", "MixShaderDiffuseGlossy", "closure1");
        connection(xml, "Glossy", "BSDF", "MixShaderDiffuseGlossy", "closure2");
        connection(xml, "MixShaderDiffuseGlossy", "closure", "MixShaderTranslucent", "closure1");
        connection(xml, "Translucent", "BSDF", "MixShaderTranslucent", "closure2");
        // The final factor is max(is_camera_ray, is_reflection_ray) + 0.6: 0.6 for other rays and
        // 1.6 when either flag is 1.
        connection(xml, "LightPath", "is_camera_ray", "MathMaximum", "value1");
        connection(xml, "LightPath", "is_reflection_ray", "MathMaximum", "value2");
        connection(xml, "MathMaximum", "value", "MathAdd", "value1");
        connection(xml, "MathAdd", "value", "MixShaderFinal", "fac");
        connection(xml, "Transparent", "BSDF", "MixShaderFinal", "closure1");
        connection(xml, "MixShaderTranslucent", "closure", "MixShaderFinal", "closure2");
        // The transparent-gamma color is also handed to the shadow-ray output.
        createOutputWithShadowRay(xml, "MixShaderFinal", "closure", "GammaTransparent", "color");
    }

}
