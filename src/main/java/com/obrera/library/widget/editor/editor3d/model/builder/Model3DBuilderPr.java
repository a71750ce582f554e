/*
 * Turns a parametric item into a model on the render thread. BuilderPr is given a scale adjusted
 * for texture mapping, and its callback turns each quad into two triangles facing the quad's
 * normal. The callback also opens a mesh part the first time a material index appears. That index
 * is BuilderPr's face number, so materials is read by face.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

/**
 * A parametric item: the quads of BuilderPr, one mesh part per face in that face's material.
 * Texture coordinates follow the item's size and texture mapping.
 */
public class Model3DBuilderPr extends Model3DBuilder {
    private final ItemPr item;
    private final ItemMaterial[] materials;
    private final Vector3 scale;

    public Model3DBuilderPr(ItemPr item, ItemMaterial[] materials, Vector3 scale) {
        this.item = item;
        this.materials = materials;
        // Copied, so later changes to the caller's vector do not change this model.
        this.scale = new Vector3(scale);
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        // One slot per material; a slot stays null until a face uses it, so only materials that
        // some face uses get a part.
        final MeshPartBuilder[] parts = new MeshPartBuilder[materials.length];
        final MeshPartBuilder.VertexInfo[] vertices = {new MeshPartBuilder.VertexInfo(), new MeshPartBuilder.VertexInfo(), new MeshPartBuilder.VertexInfo(), new MeshPartBuilder.VertexInfo()};
        final Vector3 normal = new Vector3();

        builderStart();
        // With textureMapping 100 the UVs span the face's size; with 50 the scale doubles, so a
        // face of size 2 gets u from 0 to 4.
        new BuilderPr(item, new Vector3(scale).scl(100f / item.textureMapping), (x1, y1, z1, u1, v1, x2, y2, z2, u2, v2, x3, y3, z3, u3, v3, x4, y4, z4, u4, v4, nx, ny, nz, material, mesh) -> {
            if (parts[material] == null) {
                parts[material] = builder.part("pr_" + material, GL20.GL_TRIANGLES, BuilderTriangle.ATTRIBUTES, materials[material].createMaterial3D(item, manager));
            }
            normal.set(nx, ny, nz);
            vertices[0].setPos(x1, y1, z1).setUV(u1, v1).setNor(normal);
            vertices[1].setPos(x2, y2, z2).setUV(u2, v2).setNor(normal);
            vertices[2].setPos(x3, y3, z3).setUV(u3, v3).setNor(normal);
            vertices[3].setPos(x4, y4, z4).setUV(u4, v4).setNor(normal);
            // Corners 0-1-2 and 2-3-0 cover the quad along its 0 to 2 diagonal.
            BuilderTriangle.triangle(parts[material], vertices[0], vertices[1], vertices[2], normal);
            BuilderTriangle.triangle(parts[material], vertices[2], vertices[3], vertices[0], normal);
        }).build();

        return builderEnd();
    }
}
