/*
 * Writes the earth item as a flat rectangle: first a shader, then a two-triangle mesh that uses
 * it. Without a texture the shader is a plain color material, white when no draw color is set.
 * With a texture it is a textured material whose base, normal, roughness and metalness paths come
 * from the shared convert state. The shader is written first, and the mesh names it by the same
 * fixed id.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterial;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColorPbr;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyMatWTex;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.utility.Colors;

import javax.inject.Singleton;

@Singleton
public class ToCyclesEarth implements Converter<ToCyclesProject.ItemConverterData<ItemEarth>, Void> {

    private static final String SHADER = "__shader_earth__";

    @Override
    public Void convert(ToCyclesProject.ItemConverterData<ItemEarth> data) throws Exception {
        MeshPartBuilder.VertexInfo corner1, corner2, corner3, corner4;
        // The item's 2D size, converted to 3D scale, gives the rectangle's extent along x and z.
        Vector2 size = ItemLayout.to3DScale(data.item.getSize(new Vector2()));
        ItemMaterial material = data.item.getMaterial();
        CyclesMaterial cyMaterial;

        if (material.texture == null) {
            cyMaterial = new CyclesMaterialCyColorPbr(material.colorDraw == null ? Color.WHITE : Colors.toGdxColor(material.colorDraw, 1), 0, false, 0, true);
        } else {
            cyMaterial = new CyclesMaterialCyMatWTex(
                    data.state.getMaterialInfo(material.texture),
                    0, 0,
                    data.state.getTexturePathBase(material.texture, data),
                    data.state.getTexturePath(material.texture, MaterialInfo.Field.normal, data),
                    data.state.getTexturePath(material.texture, MaterialInfo.Field.roughness, data),
                    data.state.getTexturePath(material.texture, MaterialInfo.Field.metalness, data),
                    Colors.toGdxColor(material.getColorTextureInt(), 1),
                    1, .5F, false, null, data.item, true
            );
        }

        cyMaterial.createShader(data.builder, SHADER);

        // Corners lie in the y = 0 plane and their UVs equal their coordinates, with v given as
        // -size.y so BuilderTriangles' own negation writes it positive; a 4 by 3 earth gives
        // corner4 the UV text "4 3".
        corner1 = new MeshPartBuilder.VertexInfo().setPos(0, 0, 0).setUV(0, 0);
        corner2 = new MeshPartBuilder.VertexInfo().setPos(size.x, 0, 0).setUV(size.x, 0);
        corner3 = new MeshPartBuilder.VertexInfo().setPos(0, 0, size.y).setUV(0, -size.y);
        corner4 = new MeshPartBuilder.VertexInfo().setPos(size.x, 0, size.y).setUV(size.x, -size.y);

        // The two triangles share the diagonal from corner2 to corner3, yet six vertices are
        // written because BuilderTriangles never shares vertices.
        new BuilderTriangles(true)
                .add(corner1, corner2, corner3)
                .add(corner2, corner3, corner4)
                .create(data.builder, SHADER);

        // Void allows only null as a result.
        return null;
    }
}
