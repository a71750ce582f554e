/*
 * Turns one visible wall item into Cycles scene geometry. It looks up the wall's shape data on the
 * parent ground item and lets BuilderWall emit triangles into three buckets: closing faces, and
 * two side buckets split by the collision flag. It then creates a shader for each side from the
 * wall's side materials. All three meshes are written between the layout converter's begin and end
 * calls. It returns false, writing nothing, when the item is hidden, has no wall entry or cannot
 * be built.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderWall;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

public class ToCyclesWall implements Converter<ToCyclesProject.ItemConverterData<ItemWall>, Boolean> {

    /**
     * Shader name that every wall's closing faces share, unlike the side shaders, which are named
     * per item.
     */
    public static final String SHADER_WALL_CLOSE = "__wall_close__";

    /**
     * Static, so every ToCyclesWall instance shares these two converters.
     */
    private static final ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();
    private static final ToCyclesItemMaterial converterMaterial = new ToCyclesItemMaterial();

    @Override
    public Boolean convert(ToCyclesProject.ItemConverterData<ItemWall> data) throws Exception {
        if (data.item.hidden) {
            return false;
        }

        final BuilderTriangles sidesClose = new BuilderTriangles(false);
        final BuilderTriangles sideOutside = new BuilderTriangles(true);
        final BuilderTriangles sideInside = new BuilderTriangles(true);

        // Casts the parent to ItemGround, so a wall under any other kind of parent throws
        // ClassCastException here.
        final WallsInfo wallsInfo = ((ItemGround) data.item.getParentItem()).getWallsInfo();
        final WallsInfoWall wall = wallsInfo.get(data.item);
        if (wall == null) {
            return false;
        }

        // Each triangle is stored with two vertices swapped, sides as (v2, v1, v3) and close faces
        // as (v3, v2, v1), which reverses its winding relative to the builder's order.
        final BuilderWall wallBuilder = new BuilderWall(wallsInfo, wall, true, 0, new BuilderWall.WallBuilder() {
            @Override
            public void buildSide(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, RenderPlane plane, boolean collision) {
                (collision ? sideOutside : sideInside).add(v2, v1, v3);
            }

            @Override
            public void buildClose(MeshPartBuilder.VertexInfo v1, MeshPartBuilder.VertexInfo v2, MeshPartBuilder.VertexInfo v3, RenderPlane plane) {
                sidesClose.add(v3, v2, v1);
            }
        });

        // Checked before build(), so an unbuildable wall leaves the XML untouched.
        if (!wallBuilder.canBuild()) {
            return false;
        }

        wallBuilder.build();

        // Both side materials are converted before converterLayout.begin runs, so their output
        // comes ahead of the layout block.
        final String shaderOutside = createWallSideShader(data, wall, true);
        final String shaderInside = createWallSideShader(data, wall, false);

        // Copies builder, state, item and zOffset from data; only its builder is read below.
        final ToCyclesProject.ItemConverterData<ItemWall> dataWall = new ToCyclesProject.ItemConverterData<>(data.builder, data.state, data.item, data.zOffset);

        converterLayout.begin(data);

        sidesClose.create(dataWall.builder, SHADER_WALL_CLOSE);
        sideOutside.create(dataWall.builder, shaderOutside);
        sideInside.create(dataWall.builder, shaderInside);

        converterLayout.end(data);

        return true;
    }

    private String createWallSideShader(final ToCyclesProject.ItemConverterData<ItemWall> data, final WallsInfoWall wall, boolean isOutside) throws Exception {
        // Name is unique per item hash and side, for example hash 12345 outside gives
        // "__wall_12345_outside".
        final String shaderName = "__wall_" + data.item.hashCode() + "_" + (isOutside ? "outside" : "inside");
        // Passes the negated flag, so the outside shader reads getMaterialSide(false) and the
        // inside one getMaterialSide(true).
        converterMaterial.convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(data.builder, data.state, ((ItemWall) wall.getWall()).getMaterialSide(!isOutside), 0f, shaderName, data.item));
        return shaderName;
    }

}
