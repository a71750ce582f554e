/*
 * Creates a CyclesMaterialCyGlass that forwards color, roughness and shadow-ray flags and fixes
 * its last argument at 0.1.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.badlogic.gdx.graphics.Color;

public class CyclesMaterialCyGlassWindow extends CyclesMaterialCyGlass {

    public CyclesMaterialCyGlassWindow(Color color, boolean rough, boolean shadowRay) {
        super(color, rough, shadowRay, 0.1f);
    }

}
