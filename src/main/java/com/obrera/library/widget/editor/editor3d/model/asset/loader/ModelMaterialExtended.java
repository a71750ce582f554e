package com.obrera.library.widget.editor.editor3d.model.asset.loader;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;

/**
 * A model material with the extra values the app's model files carry: alpha and whether it is
 * used, emission, translucency, specular intensity, and the lamp flags.
 */
public class ModelMaterialExtended extends ModelMaterial {
    public final float emit;
    public final float alpha;
    public final boolean useTransparency;
    public final float translucency;
    public final float specularIntensity;
    public final boolean emitLamp;
    public final boolean emitLampHood;

    public ModelMaterialExtended(Color diffuse, float emit, float alpha, boolean useTransparency, float translucency, float specularIntensity, boolean emitLamp, boolean emitLampHood) {
        this.diffuse = diffuse;
        this.emit = emit;
        this.alpha = alpha;
        this.useTransparency = useTransparency;
        this.translucency = translucency;
        this.specularIntensity = specularIntensity;
        this.emitLamp = emitLamp;
        this.emitLampHood = emitLampHood;
        // opacity follows alpha only when transparency is used. For example, alpha 0.3 without
        // transparency still gives opacity 1.
        this.opacity = useTransparency ? alpha : 1;
    }
}
