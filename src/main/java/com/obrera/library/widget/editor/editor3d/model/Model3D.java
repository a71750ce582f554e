package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

/**
 * A built model with its untransformed bounds and, when all of its faces lie in one plane, that
 * plane (null otherwise).
 */
public class Model3D {
    public final Model model;
    public final BoundingBox bounds;
    public final RenderPlane plane;

    public Model3D(Model model, BoundingBox bounds, RenderPlane plane) {
        this.model = model;
        this.bounds = bounds;
        this.plane = plane;
    }

    /**
     * Every instance uses this model's meshes, so disposing the model (see
     * AssetManager3D.unregisterModel) affects all instances made here.
     */
    public ModelInstance createModelInstance() {
        return new ModelInstance(model);
    }
}
