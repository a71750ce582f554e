/*
 * Builds a water shader in one of two graphs, chosen by the flag set at construction. A
 * transparent water feeds a fixed pale color into a glass BSDF; an opaque water is a single
 * principled BSDF in a fixed dark color.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Water: a clear glass BSDF with the index of water when transparent, otherwise a smooth blue
 * principled surface.
 */
public class CyclesMaterialCyWater extends CyclesMaterial {

    /**
     * These static colors are shared by every instance, and libGDX Color is mutable, so changing
     * one in place changes every water material.
     */
    private static final Color COLOR_WATER = new Color(0.6f, 0.8f, 0.9f, 1);
    private static final Color COLOR_WATER_OPAQUE = new Color(0.1f, 0.3f, 0.4f, 1);

    private final boolean transparent;

    public CyclesMaterialCyWater(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public void create(@NonNull XmlBuilder xml) {
        if (transparent) {
            nodeColor(xml, "RGB", COLOR_WATER);
            // 1.333 is the index of refraction of water, against 1.45 for plain glass.
            nodeGlass(xml, "Glass", 0.01f, 1.333f);

            connection(xml, "RGB", "color", "Glass", "color");
            connection(xml, "Glass", "BSDF", "output", "surface");
        } else {
            nodePrincipledBsdf(xml, "Principled", COLOR_WATER_OPAQUE, 0, 0.05f, 1);

            connection(xml, "Principled", "BSDF", "output", "surface");
        }
    }

}
