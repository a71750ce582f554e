package com.obrera.library.widget.editor.editor3d.model.asset.loader;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.math.Vector3;

/**
 * A model mesh with the lights its model file places on it, in the mesh's coordinates.
 */
public class ModelMeshExtended extends ModelMesh {
    /**
     * The array starts empty, never null, so callers can loop over it directly. ModelDataLoader
     * leaves it empty.
     */
    public LightModelMesh[] lights = new LightModelMesh[0];

    public static class LightModelMesh {
        public final Vector3 position;
        public final Color color;
        public final float strength;

        public LightModelMesh(Vector3 position, Color color, float strength) {
            this.position = position;
            this.color = color;
            this.strength = strength;
        }
    }
}
