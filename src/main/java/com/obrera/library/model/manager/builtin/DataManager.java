package com.obrera.library.model.manager.builtin;

import com.obrera.library.application.Application;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.services.ContextCache;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Where the files of the catalog data live: shipped in the assets under "data", or downloaded into
 * the "data" directory of the external cache. Paths are relative to either.
 */
@Singleton
public class DataManager {

    private static final String DIRECTORY = "data";

    private final Application application;
    private final Lazy<ImageManager> imageManager;

    @Inject
    public DataManager(Application application, Lazy<ImageManager> imageManager) {
        this.application = application;
        this.imageManager = imageManager;
    }

    public File getDirectoryData() {
        final File cache = ContextCache.get(application).getDirectoryExternalCache();
        // Null when the external cache is unavailable; getFile and loadImage pass that null on
        // instead of trying another directory.
        return cache == null ? null : new File(cache, DIRECTORY);
    }

    public File getFile(String path) {
        final File directory = getDirectoryData();
        return directory == null ? null : new File(directory, path);
    }

    public String getAssetPath(String path) {
        // Asset paths always use "/", so "a/b.png" becomes "data/a/b.png".
        return DIRECTORY + "/" + path;
    }

    /**
     * A shipped file counts only with the expected hash.
     */
    public boolean hasAsset(String path, String hash) {
        // A missing asset throws IOException and counts as absent; the stream is closed either
        // way.
        try (InputStream stream = application.getAssets().open(getAssetPath(path))) {
            // A null hash never matches, even for an existing file.
            return hash != null && hash.equals(Crypt.hash(stream));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A downloaded file counts only with the expected hash.
     */
    public boolean hasCachedFile(String path, String hash) {
        final File file = getFile(path);
        // isFile() runs first so a missing path or a directory is never hashed.
        return file != null && file.isFile() && hash != null && hash.equals(Crypt.hash(file));
    }

    /**
     * Loads an image of the data: the downloaded copy when there is one, else the shipped one.
     */
    public BitmapLoader.LoadInfo loadImage(String path, int width, int height, BitmapTarget target) {
        // Presence alone picks the downloaded copy; its hash is not checked here, so any file at
        // that path wins over the asset.
        final File file = getFile(path);
        return file != null && file.isFile()
                ? imageManager.get().load(1, file.getPath(), width, height, target, -3L, null)
                : imageManager.get().load(2, getAssetPath(path), width, height, target, -3L, null);
    }
}
