/*
 * Builds the world background graph: a sky texture node feeds its color into a background node,
 * whose output goes to the surface socket. Only the background strength differs between instances.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.obrera.library.services.XmlBuilder;

/**
 * World background: a daylight sky texture feeding the background shader.
 */
public class CyclesMaterialCySky extends CyclesMaterial {

    private final float strength;

    public CyclesMaterialCySky(float strength) {
        this.strength = strength;
    }

    @Override
    public void create(@NonNull XmlBuilder xml) {
        nodeSkyTexture(xml, "Sky", 2.2f, 0.3f, 0, 0, 0);
        nodeBackground(xml, "Background", strength);

        connection(xml, "Sky", "color", "Background", "color");
        connection(xml, "Background", "background", "output", "surface");
    }

}
