/*
 * Converts an ItemPr into Cycles shaders and triangle geometry. It first writes one shader for
 * each item material, named from the item uid and the material index. It then opens the item's
 * layout and lets BuilderPr produce quads, each split into two triangles that point to the shader
 * for their material. Finally it closes the layout. The begin and end calls surround the geometry,
 * so every triangle is written inside the layout that begin opens.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderPr;

import javax.inject.Singleton;

@Singleton
public class ToCyclesPr implements Converter<ToCyclesProject.ItemConverterData<ItemPr>, Void> {
    /**
     * These converters keep no per-call state, so one static instance of each serves every
     * conversion.
     */
    private static final ToCyclesItemMaterial converterShader = new ToCyclesItemMaterial();
    private static final ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();

    @Override
    public Void convert(ToCyclesProject.ItemConverterData<ItemPr> data) throws Exception {
        final ItemLayout layout = data.item.getLayout(new ItemLayout());


        // Shaders are written before any geometry, one per material index, so every index a face
        // uses already has a shader.
        for (int i = 0; i < data.item.getMaterials().length; i++) {
            converterShader.convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(data.builder, data.state, data.item.getMaterials()[i], 0, getShaderId(data, i), data.item));
        }

        converterLayout.begin(data);

        final ToCyclesProject.ItemConverterData<ItemPr> fdata = new ToCyclesProject.ItemConverterData<>(data.builder, data.state, data.item, data.zOffset);

        // The scale is the layout scale times 100 / textureMapping; for example, a textureMapping
        // of 50 doubles the layout scale.
        new BuilderPr(data.item,
            layout
                .getScale(new Vector3())
                .scl(100f / data.item.textureMapping),
            (x1, y1, z1, u1, v1, x2, y2, z2, u2, v2, x3, y3, z3, u3, v3, x4, y4, z4, u4, v4, nx, ny, nz, material, mesh) -> {
                MeshPartBuilder.VertexInfo[] vertices = {
                    new MeshPartBuilder.VertexInfo().setPos(x1, y1, z1).setUV(u1, v1).setNor(nx, ny, nz),
                    new MeshPartBuilder.VertexInfo().setPos(x2, y2, z2).setUV(u2, v2).setNor(nx, ny, nz),
                    new MeshPartBuilder.VertexInfo().setPos(x3, y3, z3).setUV(u3, v3).setNor(nx, ny, nz),
                    new MeshPartBuilder.VertexInfo().setPos(x4, y4, z4).setUV(u4, v4).setNor(nx, ny, nz),
                };

                // Quad corners 1–2–3–4 become triangles (3,2,1) and (1,4,3), which share the 1–3
                // diagonal and are listed in reverse order. All four corners share the face
                // normal.
                new BuilderTriangles(true)
                    .add(vertices[2], vertices[1], vertices[0])
                    .add(vertices[0], vertices[3], vertices[2])
                    .create(fdata.builder, getShaderId(fdata, material))
                ;
            })
            .build();

        converterLayout.end(data);

        return null;
    }

    /**
     * The same formula names shaders when they are written and when they are referenced; for
     * example, uid 42 and index 1 give "__pr__42_1".
     */
    private static String getShaderId(ToCyclesProject.ItemConverterData<ItemPr> data, int i) {
        return "__pr__" + data.item.getUid() + "_" + i;
    }
}
