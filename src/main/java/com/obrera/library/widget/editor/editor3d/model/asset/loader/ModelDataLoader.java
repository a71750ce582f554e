package com.obrera.library.widget.editor.editor3d.model.asset.loader;

import android.content.Context;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMaterial;
import com.badlogic.gdx.graphics.g3d.model.data.ModelMesh;
import com.badlogic.gdx.graphics.g3d.model.data.ModelTexture;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.obrera.library.model.ManagedFile;
import com.obrera.library.model.manager.builtin.DataManager;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a catalog item's model, the data's "models/<id>_0.obj" (the downloaded copy, else the
 * shipped one) with the .mtl file it names, by libGDX's ObjLoader: its meshes become
 * ModelMeshExtended (the format places no lights) and its materials ModelMaterialExtended (the
 * diffuse colour and opacity; no emission). A texture is named by its image's base name, the
 * catalog texture's name, as AssetManager3D loads textures.
 */
public class ModelDataLoader {
    private final Context context;
    private final DataManager dataManager;

    public ModelDataLoader(Context context, DataManager dataManager) {
        this.context = context;
        this.dataManager = dataManager;
    }

    public ModelData load(String modelId) throws IOException {
        // The path is the models prefix, the id, and "_0.obj".
        final FileHandle file = new DataFile(ManagedFile.PREFIX_MODELS + modelId + "_0.obj");
        // exists() opens a stream, so this passes for either the downloaded or the shipped copy.
        if (!file.exists()) {
            throw new FileNotFoundException("No 3D model of " + modelId + " in the data");
        }
        // The loader finds the .mtl through parent().child(), which DataFile overrides, so the
        // .mtl comes from the same data as the .obj.
        final ModelData data = new ObjLoader().loadModelData(file, new ObjLoader.ObjLoaderParameters());
        if (data == null) {
            throw new IOException("No shape in the 3D model of " + modelId);
        }
        for (int i = 0; i < data.meshes.size; i++) {
            final ModelMesh mesh = data.meshes.get(i);
            // Fields are carried over one by one and their arrays are shared, not copied. lights
            // stays empty.
            final ModelMeshExtended extended = new ModelMeshExtended();
            extended.id = mesh.id;
            extended.attributes = mesh.attributes;
            extended.vertices = mesh.vertices;
            extended.parts = mesh.parts;
            data.meshes.set(i, extended);
        }
        for (int i = 0; i < data.materials.size; i++) {
            final ModelMaterial material = data.materials.get(i);
            // opacity becomes alpha, and transparency is used only below 1. For example, opacity
            // 0.4 gives alpha 0.4 with transparency, while 1.0 gives none.
            final ModelMaterialExtended extended = new ModelMaterialExtended(material.diffuse, 0, material.opacity, material.opacity < 1, 0, 0, false, false);
            extended.id = material.id;
            extended.textures = material.textures;
            if (extended.textures != null) {
                for (ModelTexture texture : extended.textures) {
                    // Path and extension are dropped, so "tex/oak.png" becomes "oak", the name
                    // AssetManager3D.load looks up.
                    texture.fileName = FilenameUtils.getBaseName(texture.fileName);
                }
            }
            data.materials.set(i, extended);
        }
        return data;
    }

    /**
     * A file of the data by its path there, as the loader opens it and the files it names.
     */
    private class DataFile extends FileHandle {
        private final String path;

        private DataFile(String path) {
            super(path);
            this.path = path;
        }

        @Override
        public FileHandle parent() {
            // For "models/a.obj" the parent is "models", so child("a.mtl") gives "models/a.mtl".
            return new DataFile(FilenameUtils.getPathNoEndSeparator(path));
        }

        @Override
        public FileHandle child(String name) {
            return new DataFile(path + "/" + name);
        }

        @Override
        public boolean exists() {
            // read() turns a missing file into GdxRuntimeException, so catching here yields false.
            try (InputStream ignored = read()) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public InputStream read() {
            final File file = dataManager.getFile(path);
            try {
                // The downloaded file wins over the shipped asset.
                return file != null && file.isFile() ? new FileInputStream(file) : context.getAssets().open(dataManager.getAssetPath(path));
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        }
    }
}
