package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

/**
 * The floor and ceiling polygons of a ground or room: one mesh part per polygon, named after its
 * material ("ceil" for ceilings), facing up, or down when flipped. Ceilings are left out while the
 * floors from this one up are hidden.
 */
public class Model3DBuilderGround extends Model3DBuilder {
    private static final Vector3 DOWN = new Vector3(0, -1, 0);

    private final ItemGround ground;
    private final float elevation;
    private final boolean hidden;
    private final boolean active;

    public Model3DBuilderGround(ItemGround ground, float elevation, boolean hidden, boolean active) {
        this.ground = ground;
        this.elevation = elevation;
        this.hidden = hidden;
        this.active = active;
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        final BuilderTriangle planes = new BuilderTriangle();
        // The counter is held in an array because the lambda can only capture effectively final
        // locals. It numbers parts whose material has no name.
        final int[] parts = {0};

        builderStart();
        new BuilderGround(ground, elevation <= 0, active, true, !hidden, true, (triangles, material, z, flipFaces, modelExterior) -> {
            final MeshPartBuilder part = builder.part(getPartId(material, parts[0]++), GL20.GL_TRIANGLES, BuilderTriangle.ATTRIBUTES, material.createMaterial3D(ground, manager));
            final Vector3 normal = flipFaces ? DOWN : Vector3.Y;
            final float y = ItemLayout.to3DScale(z);
            final MeshPartBuilder.VertexInfo[] vertices = {new MeshPartBuilder.VertexInfo(), new MeshPartBuilder.VertexInfo(), new MeshPartBuilder.VertexInfo()};

            // triangles holds x, y plan pairs, 6 floats per triangle. Plan y becomes 3D z.
            for (int i = 0; i < triangles.length; i += 6) {
                for (int j = 0; j < 3; j++) {
                    final float x = ItemLayout.to3DScale(triangles[i + j * 2]);
                    final float zz = ItemLayout.to3DScale(triangles[i + j * 2 + 1]);
                    // Texture coordinates equal the 3D x and z, so textures repeat once per unit
                    // and line up across polygons.
                    vertices[j].setPos(x, y, zz).setNor(normal).setUV(x, zz);
                }
                BuilderTriangle.triangle(part, vertices[0], vertices[1], vertices[2], normal);
            }

            // Polygons whose elevation + z differs, or different floors, make the plane mixed, and
            // the model then gets null.
            planes.addPlane(new RenderPlane(elevation + z, 0));
        }).build();

        return builderEnd(planes.getPlane());
    }

    /**
     * Parts take their material's name, so a ceiling part is "ceil"; unnamed ones are numbered.
     */
    private static String getPartId(ItemMaterial material, int index) {
        // Polygons whose materials share a name get the same part id.
        return material.name == null ? "ground_" + index : material.name;
    }
}
