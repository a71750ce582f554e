/*
 * Base for builders that turn an editor item into a Model3D with a libGDX ModelBuilder. Subclasses
 * wrap their mesh work between builderStart and builderEnd, and implement build and
 * buildBackground.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

public abstract class Model3DBuilder {
    /**
     * Non-null only between builderStart and builderEnd; calling builderEnd without a prior
     * builderStart would dereference null.
     */
    protected ModelBuilder builder = null;

    protected void builderStart() {
        builder = new ModelBuilder();
        builder.begin();
    }

    protected Model3D builderEnd() {
        return builderEnd(null);
    }

    /**
     * Ends the model and clears the builder for the next start. It returns null when nothing was
     * built, meaning a model with no meshes or no nodes; otherwise it returns a Model3D with the
     * model's bounding box.
     */
    protected Model3D builderEnd(RenderPlane shadowPlane) {
        Model model = builder.end();
        builder = null;

        return
            model == null || model.meshes.size <= 0 || model.nodes.size <= 0 ? null :
            new Model3D(model, model.calculateBoundingBox(new BoundingBox()), shadowPlane);
    }

    public abstract Model3D build(final AssetManager3D manager);
    public abstract void buildBackground(final AssetManager3D manager);
}
