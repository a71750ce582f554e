package com.obrera.library.widget.editor.editor3d.model.builder;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;

/**
 * A catalog item's model: its file is read in the background and the model made on the render
 * thread. A failed read is kept as the load exception, and build then gives null, so the item is
 * shown as a placeholder.
 */
public class Model3DBuilderModel extends Model3DBuilder {
    private final ItemNs item;
    private ModelData modelData = null;
    private Throwable loadException = null;

    public Model3DBuilderModel(ItemNs item) {
        this.item = item;
    }

    @Override
    public void buildBackground(AssetManager3D manager) {
        // The finally block keeps loadingStarted and loadingFinished paired even when the read
        // throws.
        manager.loadingStarted();
        try {
            modelData = manager.loadModelData(item);
        } catch (Throwable t) {
            loadException = t;
        } finally {
            manager.loadingFinished();
        }
    }

    @Override
    public Model3D build(AssetManager3D manager) {
        // This is null both before buildBackground has run and after a failed read.
        if (modelData == null) {
            return null;
        }
        // This makes GL objects, with the manager as texture provider, so it must run on the
        // render thread.
        final Model model = new Model(modelData, manager);
        return new Model3D(model, model.calculateBoundingBox(new BoundingBox()), null);
    }

    public ItemMaterial[] getMaterials() {
        return item.getMaterials();
    }

    public Throwable getLoadException() {
        return loadException;
    }
}
