package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

/**
 * The stand-in shape of a catalog item whose model is not loaded: a grey unit cube around the
 * origin, which the instance scales and moves to the item's bounds.
 */
public class Model3DBuilderPlaceholder extends Model3DBuilder {
    private static final Color COLOR = new Color(0.75f, 0.75f, 0.75f, 1);

    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        builderStart();
        // A 1 by 1 by 1 box centred on the origin spans -0.5 to 0.5 on each axis. Scaling by the
        // item's size then gives its bounds.
        BoxShapeBuilder.build(builder.part("placeholder", GL20.GL_TRIANGLES, BuilderTriangle.ATTRIBUTES, new Material("placeholder", ColorAttribute.createDiffuse(COLOR))), 1, 1, 1);
        return builderEnd();
    }
}
