/*
 * Writes a ground item, which may be a room, as renderer XML and returns how many meshes it
 * emitted. BuilderGround supplies the geometry by calling back with flattened triangle coordinates
 * for each polygon. The callback writes one transformed mesh per polygon, bound to a per-material
 * shader. Shaders for all materials are written before build runs, and a room's ceiling flag may
 * be changed during the conversion and is restored afterwards.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.widget.editor.editor3d.model.builder.BuilderGround;

public class ToCyclesGround implements Converter<ToCyclesGround.ItemConverterDataGround, Integer> {

    /**
     * Static converters shared by every instance of this class.
     */
    private static ToCyclesItemMaterial converterShader = new ToCyclesItemMaterial();
    private static ToCyclesItemLayout converterLayout = new ToCyclesItemLayout();

    @Override
    public Integer convert(final ItemConverterDataGround data) throws Exception {
        final ItemGround item = data.item;

        final boolean isItemRoom = item instanceof ItemRoom;
        final boolean isItemRoomCeilingHiddenOriginal;

        // A room on the active floor whose top lies below cameraZ has its ceiling hidden; the top
        // is zOffset plus its height in 3D scale, so zOffset 0 with a height scaling to 2.5 and
        // cameraZ 3 hides the ceiling.
        if (isItemRoom) {
            isItemRoomCeilingHiddenOriginal = ((ItemRoom) item).getCeilingHidden();
            if (!isItemRoomCeilingHiddenOriginal && item.getParentItem() == data.itemProject.getActiveFloor() && data.zOffset + ItemLayout.to3DScale(((ItemRoom) item).height) < data.cameraZ) {
                ((ItemRoom) item).setCeilingHidden(true);
            }
        } else {
            isItemRoomCeilingHiddenOriginal = false;
        }

        // A one-element array lets the anonymous callback increment a count that this method
        // returns.
        final int[] meshes = {0};
        final BuilderGround builder = new BuilderGround(item, false, false, true, true, true, new BuilderGround.PolygonBuilder() {
            @Override
            public void buildPolygon(float[] vertices, ItemMaterial material, float cameY, boolean endcap, boolean startcap) {
                // A material with no texture and a zero color produces no mesh and is not counted.
                if (material.texture == null && material.color == 0x0) {
                    return;
                }
                MeshPartBuilder.VertexInfo v0, v1, v2;
                BuilderTriangles meshBuilder = new BuilderTriangles(true);
                boolean roofGround;
                boolean flipUVs;
                Vector3 point = new Vector3();
                // Rooms are raised .002 above cameY and other grounds .001; a room's ceiling end
                // cap is lowered by another .001, so at cameY 0 it sits at .001.
                double offset = item instanceof ItemRoom ? .002 : .001;
                float y;

                roofGround = isItemRoom && "ceil".equals(material.name);

                flipUVs = roofGround && endcap;
                y = (float) (cameY + offset);
                if (roofGround && endcap) {
                    y -= .001;
                }

                // vertices holds x, z pairs for three corners per triangle, six floats each; the
                // corners are read second, first, third, which reverses their winding.
                for (int i = 0; i < vertices.length; i += 6) {
                    // setPos copies the point's coordinates, so one Vector3 can serve all three
                    // corners.
                    v2 = addVertex(point.set(vertices[i + 2], y, vertices[i + 3]), flipUVs);
                    v1 = addVertex(point.set(vertices[i], y, vertices[i + 1]), flipUVs);
                    v0 = addVertex(point.set(vertices[i + 4], y, vertices[i + 5]), flipUVs);

                    meshBuilder.add(
                            v2, v1, v0
                    );
                }

                // Each polygon's mesh is wrapped in its own transform taken from the item layout.
                converterLayout.begin(data);
                meshBuilder.create(data.builder, getShaderId(data, material));
                converterLayout.end(data);

                meshes[0]++;
            }

            private MeshPartBuilder.VertexInfo addVertex(Vector3 point, boolean flipUVs) {
                return new MeshPartBuilder.VertexInfo()
                        .setUV((flipUVs ? -1 : 1) * ItemLayout.to3DScale(point).x, point.z).setPos(point).setNor(0, 1, 0);
            }
        });

        // Shaders for every non-null material are written before build, using the same ids the
        // meshes use.
        for (ItemMaterial material : builder.getMaterials()) {
            if (material != null) {
                converterShader.convert(new ToCyclesItemMaterial.ItemConverterDataMaterial(data.builder, data.state, material, 0, getShaderId(data, material), data.item));
            }
        }
        builder.build();

        // Restores the ceiling flag that may have been changed above.
        if (isItemRoom) {
            ((ItemRoom) item).setCeilingHidden(isItemRoomCeilingHiddenOriginal);
        }

        return meshes[0];
    }

    private String getShaderId(ToCyclesProject.ItemConverterData<ItemGround> data, ItemMaterial material) {
        // The id combines the item uid with the material hash, so materials with equal hashes on
        // one item share a shader id.
        return "__ground_shader_" + data.item.getUid() + "_" + material.hashCode();
    }

    public static class ItemConverterDataGround extends ToCyclesProject.ItemConverterData<ItemGround> {
        /**
         * Camera height that room tops are compared against when deciding whether to hide
         * ceilings.
         */
        private final float cameraZ;

        public ItemConverterDataGround(XmlBuilder builder, ToCyclesProject.ConvertState state, ItemGround item, float zOffset, float cameraZ) {
            super(builder, state, item, zOffset);
            this.cameraZ = cameraZ;
        }
    }
}
