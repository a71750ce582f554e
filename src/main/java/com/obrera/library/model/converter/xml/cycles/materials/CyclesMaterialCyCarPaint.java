package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Car paint: a half-metallic principled BSDF in the paint color under a smooth full clearcoat.
 */
public class CyclesMaterialCyCarPaint extends CyclesMaterial {

    private final Color color;

    public CyclesMaterialCyCarPaint(Color color) {
        this.color = color;
    }

    @Override
    public void create(@NonNull XmlBuilder xml) {
        nodeColor(xml, "RGB", color);
        // The null color leaves the base color to the RGB node linked below.
        nodePrincipledBsdf(xml, "Principled", null, 0.5f, 0.3f, 0.5f, 1, 0.03f, 0);

        // Without this link the paint color never reaches the surface.
        connection(xml, "RGB", "color", "Principled", "base_color");
        connection(xml, "Principled", "BSDF", "output", "surface");
    }

}
