package com.obrera.library.model.converter.xml.cycles.materials;

import androidx.annotation.NonNull;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.services.XmlBuilder;

/**
 * Light source: the surface emits the color with the model's emit value as strength.
 */
public class CyclesMaterialCyLight extends CyclesMaterial {

    private final Color color;
    private final float emit;

    public CyclesMaterialCyLight(Color color, float emit) {
        this.color = color;
        this.emit = emit;
    }

    @Override
    public void create(@NonNull XmlBuilder xml) {
        // The emit value is the strength, so an emit of 0 gives no light.
        nodeEmission(xml, "Emission", emit, color);

        // The emission output drives the surface directly, so the surface does not reflect light.
        connection(xml, "Emission", "emission", "output", "surface");
    }

}
