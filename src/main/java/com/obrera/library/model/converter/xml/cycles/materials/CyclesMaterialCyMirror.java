/*
 * Builds a fixed mirror shader: one white glossy BSDF with the sharp distribution, wired straight
 * to the output surface. It holds no state, so every instance writes the same graph.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Mirror: a sharp white glossy BSDF.
 */
public class CyclesMaterialCyMirror extends CyclesMaterial {

    @Override
    public void create(@NonNull XmlBuilder xml) {
        nodeGlossyBsdf(xml, "Glossy", 0, Color.WHITE, GLOSSY_DISTRIBUTION_SHARP);

        connection(xml, "Glossy", "BSDF", "output", "surface");
    }

}
