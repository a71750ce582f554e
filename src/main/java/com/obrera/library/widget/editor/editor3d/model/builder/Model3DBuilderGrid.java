/*
 * Builds a grid's model with nothing to load beforehand. The plan size is converted to 3D units
 * and a material is chosen, with a plain Material3D when the grid has none. One mesh part of two
 * triangles is emitted, whose corners sit at the plan position and use it again as texture
 * coordinates. The model ends with the ground plane.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.editor3d.model.Material3D;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

/**
 * A flat rectangle from the origin to the grid's size at height 0, facing up, with one texture
 * repeat per 3D unit. The earth takes sublayer 0 of the ground plane and grids sublayer 1.
 */
public class Model3DBuilderGrid extends Model3DBuilder {
    private final ItemGrid grid;

    public Model3DBuilderGrid(ItemGrid grid) {
        this.grid = grid;
    }

    /**
     * A grid reads no files, so nothing needs to run off the render thread.
     */
    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        final Vector2 size = ItemLayout.to3DScale(grid.getSize(new Vector2()));
        final Material material = grid.getMaterial() == null ? new Material3D() : grid.getMaterial().createMaterial3D(grid, manager);

        builderStart();
        final MeshPartBuilder part = builder.part("grid", GL20.GL_TRIANGLES, BuilderTriangle.ATTRIBUTES, material);
        // UVs copy the x and z positions, so a grid 3 units wide gets u from 0 to 3.
        final MeshPartBuilder.VertexInfo
                v00 = new MeshPartBuilder.VertexInfo().setPos(0, 0, 0).setNor(0, 1, 0).setUV(0, 0),
                v10 = new MeshPartBuilder.VertexInfo().setPos(size.x, 0, 0).setNor(0, 1, 0).setUV(size.x, 0),
                v11 = new MeshPartBuilder.VertexInfo().setPos(size.x, 0, size.y).setNor(0, 1, 0).setUV(size.x, size.y),
                v01 = new MeshPartBuilder.VertexInfo().setPos(0, 0, size.y).setNor(0, 1, 0).setUV(0, size.y);
        // Both triangles share the v00 to v11 diagonal. Triangle reorders the listed corners so
        // each one faces +Y, whatever order they are given in.
        BuilderTriangle.triangle(part, v00, v10, v11, Vector3.Y);
        BuilderTriangle.triangle(part, v11, v01, v00, Vector3.Y);

        // As in the ground builder, the plane is given by its height, here 0, and a sublayer.
        return builderEnd(new RenderPlane(0, grid instanceof ItemEarth ? 0 : 1));
    }
}
