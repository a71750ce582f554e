/*
 * Turns one wall into a Model3DWall whose triangles are split over up to three mesh parts.
 * BuilderWall walks the wall's geometry and calls back buildClose for closing faces and buildSide
 * for the faces of either side. Each callback creates its part on first use, adds the triangle and
 * records the triangle's RenderPlane in one BuilderTriangle. The plane that BuilderTriangle gives
 * goes to builderEnd, and the side draw info returned by BuilderWall.build is kept in the result.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.graphics.Color;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.Model3DWall;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

/**
 * One wall, or the part of it the part selector names, in three mesh parts: "side" for the top,
 * the hole reveals and the end caps in the plain grey (or the selected colour), "outside" and
 * "inside" for the faces in the wall's side materials.
 */
public class Model3DBuilderWall extends Model3DBuilder {
    public static ItemMaterial materialSelected = new ItemMaterial(null, Color.rgb(90, 170, 250));

    private final WallsInfo info;
    private final WallsInfoWall wall;
    private final boolean closeTop;
    private final int part;

    public Model3DBuilderWall(WallsInfo info, WallsInfoWall wall, boolean closeTop, int part) {
        this.info = info;
        this.wall = wall;
        this.closeTop = closeTop;
        this.part = part;
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        // Precondition: the wall behind this WallsInfoWall must be an ItemWall, or the cast throws
        // ClassCastException before any mesh work starts.
        final ItemWall itemWall = (ItemWall) wall.getWall();
        final BuilderTriangle planes = new BuilderTriangle();
        // Slot 0 holds "side", slot 1 "outside" and slot 2 "inside". A slot stays null until its
        // first triangle arrives, so a kind of face the wall never produces adds no empty part.
        final MeshPartBuilder[] parts = new MeshPartBuilder[3];

        // builderStart comes before BuilderWall is built and run, because the callbacks add parts
        // to builder.
        builderStart();
        final WallSideDrawInfo sideInfo = new BuilderWall(info, wall, closeTop, part, new BuilderWall.WallBuilder() {
            @Override
            public void buildClose(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, RenderPlane renderPlane) {
                if (parts[0] == null) {
                    parts[0] = builder.part("side", GL20.GL_TRIANGLES, BuilderTriangle.ATTRIBUTES, BuilderWall.material.createMaterial3D(itemWall, manager));
                }
                parts[0].triangle(v1, v2, v3);
                planes.addPlane(renderPlane);
            }

            @Override
            public void buildSide(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, RenderPlane renderPlane, boolean isOutside) {
                final int index = isOutside ? 1 : 2;
                if (parts[index] == null) {
                    // The side material is picked by the inverse flag: the outside part takes
                    // getMaterialSide(false) and the inside part getMaterialSide(true).
                    parts[index] = builder.part(isOutside ? "outside" : "inside", GL20.GL_TRIANGLES, BuilderTriangle.ATTRIBUTES, itemWall.getMaterialSide(!isOutside).createMaterial3D(itemWall, manager));
                }
                parts[index].triangle(v1, v2, v3);
                planes.addPlane(renderPlane);
            }
        }).build();

        // builderEnd may return null, as the next line handles. No Model3DWall is made then, and
        // sideInfo is dropped.
        final Model3D model = builderEnd(planes.getPlane());
        return model == null ? null : new Model3DWall(model.model, model.bounds, model.plane, sideInfo);
    }
}
