/*
 * Builds the chrome shader graph: one glossy BSDF node with the GGX distribution, tinted with the
 * given color, and its BSDF output wired to the output's surface.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Chrome: a nearly sharp GGX glossy BSDF tinted with the color.
 */
public class CyclesMaterialCyChrome extends CyclesMaterial {

    private final Color color;

    public CyclesMaterialCyChrome(Color color) {
        this.color = color;
    }

    @Override
    public void create(@NonNull XmlBuilder xml) {
        // The 0.05 next to the name is what makes the reflection nearly sharp.
        nodeGlossyBsdf(xml, "Glossy", 0.05f, color, GLOSSY_DISTRIBUTION_GGX);

        connection(xml, "Glossy", "BSDF", "output", "surface");
    }

}
