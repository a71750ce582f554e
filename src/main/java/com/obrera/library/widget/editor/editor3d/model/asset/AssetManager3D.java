package com.obrera.library.widget.editor.editor3d.model.asset;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.event.EditorWarningEvent;
import com.squareup.otto.Bus;

/**
 * The 3D assets of one editor: textures by name for materials, model data of catalog items, and
 * the count of model loads still running. Models are disposed on the render thread when the scene
 * drops them.
 */
public class AssetManager3D implements TextureProvider {
    private final Context context;
    private final Bus bus;
    private final Object lock = new Object();
    private int loading = 0;
    private Cubemap environmentMap = null;

    public AssetManager3D(Context context, Bus bus) {
        this.context = context.getApplicationContext();
        this.bus = bus;
    }

    public boolean isLoadingFinished() {
        synchronized (lock) {
            return loading <= 0;
        }
    }

    public void loadingStarted() {
        synchronized (lock) {
            loading++;
        }
    }

    public void loadingFinished() {
        synchronized (lock) {
            loading--;
        }
    }

    /**
     * Reads the model file of a catalog item from the built-in data; runs off the render thread.
     */
    public ModelData loadModelData(ItemNs item) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public void unregisterModel(Model3D model) {
        if (model != null && model.model != null) {
            Gdx.post(model.model::dispose);
        }
    }

    public void showError(ErrorMessageException exception) {
        bus.post(new EditorWarningEvent(exception));
    }

    public void setMaterial(Item item, Material material, ItemMaterial itemMaterial) {
        itemMaterial.setToMaterial3D(item, material, this);
    }

    /**
     * The cubemap that chrome and window glass reflect, or null while there is none.
     */
    public Cubemap getEnvironmentMap() {
        return environmentMap;
    }

    /**
     * A texture of the built-in data or the user's textures, by name.
     */
    @Override
    public Texture load(String fileName) {
        throw new UnsupportedOperationException("not written yet");
    }
}
