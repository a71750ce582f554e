/*
 * Writes a model's geometry into one Cycles mesh XML file per mesh part, placed in the target
 * directory, and returns for each node the file, material id and lights to use. For each mesh it
 * finds where position, normal and UV data sit in the interleaved float vertex array. It writes
 * all positions and normals once, then for each triangle part writes its indices, per-corner UVs
 * and face sizes to that part's file. addNodes then pairs each node's first part with the file
 * name built by getFile from the same mesh and part ids, so both steps must name files through
 * getFile for the names to match. The model's materials are copied into an array for callers.
 */
package com.obrera.library.model.converter.xml.cycles;

import android.util.Pair;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMeshPart;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNode;
import com.badlogic.gdx.graphics.g3d.model.data.ModelNodePart;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelMeshExtended;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Singleton;

@Singleton
public class ToCyclesModel implements Converter<Pair<ModelData, File>, ToCyclesModel.LoadedModelData> {
    /**
     * One node part to render: its mesh XML file, a material id to look up in materials, and the
     * mesh's lights, which are null if the mesh id was not found.
     */
    static class LoadedModelDataPart {
        public final File file;
        public final String materialId;
        public final ModelMeshExtended.LightModelMesh[] lights;

        private LoadedModelDataPart(File file, String materialId, ModelMeshExtended.LightModelMesh[] lights) {
            this.file = file;
            this.materialId = materialId;
            this.lights = lights;
        }
    }
    static class LoadedModelData {
        public final List<LoadedModelDataPart> parts = new ArrayList<>();
        public final ModelMaterial[] materials;

        LoadedModelData(ModelData model) {
            this.materials = model.materials.toArray(ModelMaterial.class);
        }

        private void addNodePart(File file, String materialId, ModelMeshExtended.LightModelMesh[] lights) {
            parts.add(new LoadedModelDataPart(file, materialId, lights));
        }
    }

    /**
     * English symbols always give a '.' decimal separator whatever the device locale. The pattern
     * prints 2.0 as "2", 1.5 as "1.5" and 0.1234567 as "0.123457".
     */
    private static final DecimalFormat format = createFormat();

    private static DecimalFormat createFormat() {
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        f.setMaximumFractionDigits(6);
        return f;
    }



    @Override
    public LoadedModelData convert(Pair<ModelData, File> p) throws Exception {
        // A missing output directory is created; if mkdirs fails, the export stops with an
        // IOException before any file is written.
        if (!p.second.isDirectory())
            if (!p.second.mkdirs())
                throw new IOException("Cannot create directory: " + p.second.getAbsolutePath());

        ModelData modelData = p.first;

        LoadedModelData result = new LoadedModelData(modelData);

        for (int meshIndex = 0; meshIndex < modelData.meshes.size; meshIndex++) {
            StringBuilder sbPos = new StringBuilder();
            StringBuilder sbNor = new StringBuilder();

            ModelMeshExtended modelMesh = (ModelMeshExtended) modelData.meshes.get(meshIndex);

            int vStride = 0;
            int vOffsetPos = 0;
            int vOffsetNor = -1;
            int vOffsetUv = 0;

            // Offsets and stride are counted in floats; an absent attribute leaves its offset at
            // 0, except an absent normal, which leaves its offset at -1.
            for (int i = 0; i < modelMesh.attributes.length; i++) {
                VertexAttribute attribute = modelMesh.attributes[i];

                if (attribute.usage == VertexAttributes.Usage.Position) vOffsetPos = vStride;
                else if (attribute.usage == VertexAttributes.Usage.TextureCoordinates) vOffsetUv = vStride;
                else if (attribute.usage == VertexAttributes.Usage.Normal) vOffsetNor = vStride;

                vStride += attribute.numComponents;
            }

            // Each vertex gives three floats starting at its position offset. For example, with
            // stride 8 and position at 0, floats 0–2, 8–10 and so on are read.
            for (int i = vOffsetPos; i < modelMesh.vertices.length; i += vStride) {
                sbPos.append(format.format(modelMesh.vertices[i]));
                sbPos.append(' ');
                sbPos.append(format.format(modelMesh.vertices[i+1]));
                sbPos.append(' ');
                sbPos.append(format.format(modelMesh.vertices[i+2]));
                sbPos.append(' ');
            }
            // A mesh without normals emits no normal data, so N is written only when a normal
            // attribute exists.
            for (int i = vOffsetNor; vOffsetNor >= 0 && i < modelMesh.vertices.length; i += vStride) {
                sbNor.append(format.format(modelMesh.vertices[i]));
                sbNor.append(' ');
                sbNor.append(format.format(modelMesh.vertices[i+1]));
                sbNor.append(' ');
                sbNor.append(format.format(modelMesh.vertices[i+2]));
                sbNor.append(' ');
            }

            final String vPos = sbPos.toString();
            final String vNor = sbNor.toString();

            for (int partIndex = 0; partIndex < modelMesh.parts.length; partIndex++) {
                ModelMeshPart modelMeshPart = modelMesh.parts[partIndex];

                // Any primitive other than triangles aborts the whole conversion, even after files
                // for earlier parts have been written.
                if (modelMeshPart.primitiveType != GL20.GL_TRIANGLES) throw new Exception("Unsupported primitive type");

                StringBuilder vUv = new StringBuilder();
                StringBuilder vVerts1 = new StringBuilder();
                StringBuilder vVerts2 = new StringBuilder();

                {
                    for (int i = 0; i < modelMeshPart.indices.length; i++) {
                        // Indices are shorts, so masking with 0xFFFF reads them unsigned:
                        // (short)-1 becomes 65535. Multiplying by the stride gives that vertex's
                        // first float.
                        int vi = (modelMeshPart.indices[i] & 0xFFFF) * vStride;
                        // UVs are written per index, that is per face corner, so a vertex shared
                        // by three triangles has its UV written three times, while positions stay
                        // per vertex.
                        int vu = vi + vOffsetUv;

                        vVerts1.append(modelMeshPart.indices[i] & 0xFFFF);
                        vVerts1.append(' ');

                        vUv.append(format.format(modelMesh.vertices[vu]));
                        vUv.append(' ');
                        // V is stored as -1 - v; for example, v 0.25 is written as -1.25.
                        vUv.append(format.format(-1 - modelMesh.vertices[vu + 1]));
                        vUv.append(' ');

                        // One "3" is added at every third index, so nverts holds one entry per
                        // triangle.
                        if (i % 3 == 0) vVerts2.append("3 ");
                    }
                }

                // Each part gets its own file, whose name is built from the mesh and part ids.
                XmlBuilder bldr = new XmlBuilder("cycles", getFile(p.second, modelMesh.id, modelMeshPart.id));

                bldr.begin("mesh");

                if (!vNor.isEmpty()) bldr.set("N", vNor);

                bldr
                    .set("P", vPos)
                    .set("verts", vVerts1.toString())
                    .set("nverts", vVerts2.toString())
                    .set("UV", vUv.toString())
                    .end("mesh");

                bldr.finish();
            }
        }

        addNodes(p.second, modelData, result);

        return result;
    }

    private File getFile(File directory, String modelMeshId, String modelMeshPartId) {
        return new File(directory, "part_" + modelMeshId + "_" + modelMeshPartId + ".xml");
    }

    private void addNodes(File directory, ModelData modelData, LoadedModelData result) {
        for (ModelNode node : modelData.nodes) {
            // Only the first part of each node is used; nodes with no parts or a null first part
            // are skipped.
            if (node.parts != null && node.parts.length > 0 && node.parts[0] != null) {
                ModelNodePart nodePart = node.parts[0];

                ModelMeshExtended mesh = null;

                // A linear search by mesh id; if none matches, lights stay null but the part is
                // still added.
                for (ModelMesh m : modelData.meshes) {
                    if (node.meshId.equals(m.id)) {
                        mesh = (ModelMeshExtended) m;
                        break;
                    }
                }

                // The file name comes from getFile, so it matches the files written above as long
                // as the node's ids match the mesh's ids.
                result.addNodePart(
                    getFile(directory, node.meshId, nodePart.meshPartId),
                    nodePart.materialId,
                    mesh == null ? null : mesh.lights
                );
            }
        }
    }
}
