/*
 * A thin pass-through to BitmapLoader. load forwards every argument unchanged. getFromUri is load
 * with source 0 (URL) and a null post-process.
 */
package com.obrera.library.model.manager;

import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.background.postprocess.PostProcess;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Loads images into bitmap targets. Sources: 0 URL, 1 file, 2 asset, 4 raw resource by name, 10
 * download into the file cache only.
 */
@Singleton
public class ImageManager {

    private final BitmapLoader bitmapLoader;

    @Inject
    public ImageManager(BitmapLoader bitmapLoader) {
        this.bitmapLoader = bitmapLoader;
    }

    /**
     * Returns whatever the loader returns; source takes one of the codes listed above.
     */
    public BitmapLoader.LoadInfo load(int source, String uri, int width, int height, BitmapTarget target, long cacheExpire, PostProcess postProcess) {
        return bitmapLoader.load(source, uri, width, height, target, cacheExpire, postProcess);
    }

    /**
     * Source 0 is the URL source; no post-process is passed.
     */
    public BitmapLoader.LoadInfo getFromUri(String uri, int width, int height, BitmapTarget target, long cacheExpire) {
        return load(0, uri, width, height, target, cacheExpire, null);
    }
}
