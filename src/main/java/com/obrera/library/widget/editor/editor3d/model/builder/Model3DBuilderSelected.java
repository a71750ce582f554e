/*
 * Builds a line model that outlines one box around the model bounds of all the selected instances.
 * build merges each instance's bounds into that box and derives its eight corners from three index
 * bits. It then emits each box edge as one GL_LINES segment, between builderStart and builderEnd.
 * buildBackground does nothing.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

/**
 * The highlight of a selected item: the twelve edges of the box around the selected instances'
 * model bounds, in the item's own coordinates.
 */
public class Model3DBuilderSelected extends Model3DBuilder {
    private static final Color COLOR = new Color(0.35f, 0.67f, 0.98f, 1);

    private final Model3DInstance[] selected;

    public Model3DBuilderSelected(Model3DInstance[] selected) {
        this.selected = selected;
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        final BoundingBox bounds = new BoundingBox();
        final BoundingBox temp = new BoundingBox();
        // inf() resets the box so that the first ext takes the first instance's bounds as they
        // are. With an empty array no ext runs, and the corners come from the values inf() left.
        bounds.inf();
        for (Model3DInstance instance : selected) {
            // One scratch box is handed to every call, and the result is merged into bounds right
            // away, so no per-instance box is kept.
            bounds.ext(instance.getModelBounds(temp));
        }

        final Vector3[] corners = new Vector3[8];
        for (int i = 0; i < corners.length; i++) {
            // Bit 0 of the index picks x, bit 1 picks y and bit 2 picks z, with a clear bit
            // meaning min. For example, index 5 (binary 101) is (max.x, min.y, max.z).
            corners[i] = new Vector3(
                    (i & 1) == 0 ? bounds.min.x : bounds.max.x,
                    (i & 2) == 0 ? bounds.min.y : bounds.max.y,
                    (i & 4) == 0 ? bounds.min.z : bounds.max.z);
        }

        builderStart();
        final MeshPartBuilder part = builder.part("selected", GL20.GL_LINES, VertexAttributes.Usage.Position, new Material("selected", ColorAttribute.createDiffuse(COLOR)));
        for (int i = 0; i < corners.length; i++) {
            // Each clear bit of a corner gives the edge to the corner that differs only in that
            // bit. Corner 0 draws to 1, 2 and 4, and corner 7 draws nothing, so the 12 edges are
            // each drawn once.
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) == 0) {
                    part.line(corners[i], corners[i | bit]);
                }
            }
        }
        return builderEnd();
    }
}
