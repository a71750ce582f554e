package com.obrera.library.widget.editor.editor3d.model.asset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.model.data.ModelData;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.editor.editor3d.model.Model3D;
import com.obrera.library.widget.editor.editor3d.model.asset.loader.ModelDataLoader;
import com.obrera.library.widget.editor.event.EditorWarningEvent;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The 3D assets of one editor: textures by name for materials, model data of catalog items, and
 * the count of model loads still running. Models are disposed on the render thread when the scene
 * drops them.
 */
public class AssetManager3D implements TextureProvider {
    private final Context context;
    private final Bus bus;
    private final Object lock = new Object();
    /**
     * Every loadingStarted needs one loadingFinished. Because the check is "<= 0", an extra
     * finished call still reads as finished.
     */
    private int loading = 0;
    private Cubemap environmentMap = null;
    private final Map<String, Texture> textures = new HashMap<>();
    /**
     * Only for the paths of the data's files; it loads no images here.
     */
    private final DataManager dataManager;
    private final ModelDataLoader modelDataLoader;

    public AssetManager3D(Context context, Bus bus) {
        // The application context is kept so an activity is not held alive. The cast to
        // Application below relies on it.
        this.context = context.getApplicationContext();
        this.bus = bus;
        this.dataManager = new DataManager((Application) this.context, () -> Application.get(ImageManager.class));
        this.modelDataLoader = new ModelDataLoader(this.context, dataManager);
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
        return modelDataLoader.load(item.getModelId());
    }

    public void unregisterModel(Model3D model) {
        if (model != null && model.model != null) {
            // Disposal is posted so that the model's GL resources are freed on the render thread,
            // not on the thread that drops it.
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
        synchronized (textures) {
            // A name that failed to decode is cached as null and returned as null from then on,
            // without another attempt.
            if (textures.containsKey(fileName)) {
                return textures.get(fileName);
            }
        }
        Texture texture = null;
        final Bitmap bitmap = decode(fileName);
        if (bitmap != null) {
            // An ARGB_8888 bitmap's pixels are bytes in the order R, G, B, A, as RGBA8888 has them.
            final Bitmap pixels = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            final Pixmap pixmap = new Pixmap(pixels.getWidth(), pixels.getHeight(), Pixmap.Format.RGBA8888);
            final ByteBuffer buffer = pixmap.getPixels();
            // copyPixelsToBuffer writes from the buffer's position and advances it. The position
            // is reset before, so writing starts at 0, and after, so the pixmap is read from the
            // start.
            buffer.position(0);
            pixels.copyPixelsToBuffer(buffer);
            buffer.position(0);
            // The converted copy and the decoded bitmap are both recycled once their pixels are in
            // the pixmap.
            if (pixels != bitmap) {
                pixels.recycle();
            }
            bitmap.recycle();
            // Mipmaps are generated because the MipMapLinearLinear min filter set below needs
            // them.
            texture = new Texture(pixmap, true);
            // The pixmap can go once the texture has been created from it.
            pixmap.dispose();
            texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
            // Repeat wrap makes texture coordinates above 1 tile. The builders give coordinates in
            // 3D units, so a 3 by 2 floor shows 3 by 2 repeats.
            texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        }
        synchronized (textures) {
            textures.put(fileName, texture);
        }
        return texture;
    }

    /**
     * A catalog texture is the data's "materials/<name>/<name>.webp", downloaded or shipped; a
     * texture the catalog does not have is the user's own, named by its image's address (as
     * TextureManager reads them). Null when there is no such image.
     */
    private Bitmap decode(String name) {
        // For example, the name "oak" gives "materials/oak/oak.webp".
        final String path = "materials/" + name + "/" + name + ".webp";
        final File file = dataManager.getFile(path);
        // The order is: the downloaded file, then the shipped asset when the built-in data lists
        // the texture, then the name read as a URI through the content resolver. Any exception
        // yields null.
        try (InputStream stream = file != null && file.isFile() ? new FileInputStream(file)
                : Application.get(BuiltInDataManager.class).getTexture(name) != null ? context.getAssets().open(dataManager.getAssetPath(path))
                : context.getContentResolver().openInputStream(Uri.parse(name))) {
            return stream == null ? null : BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The textures go with the GL context; runs on the render thread.
     */
    public void dispose() {
        // Null entries left by failed decodes are skipped. Clearing the map makes later loads
        // decode again instead of returning disposed textures.
        synchronized (textures) {
            for (Texture texture : textures.values()) {
                if (texture != null) {
                    texture.dispose();
                }
            }
            textures.clear();
        }
    }
}
