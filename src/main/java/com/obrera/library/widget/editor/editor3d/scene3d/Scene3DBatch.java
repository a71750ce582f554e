package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;

import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;

/**
 * The scene's model batch: its shaders come from Scene3DShaderProvider and its sorting is chosen
 * per pass.
 */
public class Scene3DBatch extends ModelBatch {
    private final Scene3DShaderProvider provider;
    private final Scene3DRenderableSorter sorter;

    public Scene3DBatch(Context context, LogRecordManager logRecordManager) {
        // The provider and sorter are made here and kept, because ModelBatch is given them in
        // super(), which must come first.
        this(new Scene3DShaderProvider(context, logRecordManager), new Scene3DRenderableSorter());
    }

    private Scene3DBatch(Scene3DShaderProvider provider, Scene3DRenderableSorter sorter) {
        super(provider, sorter);
        this.provider = provider;
        this.sorter = sorter;
    }

    @Override
    public Scene3DShaderProvider getShaderProvider() {
        return provider;
    }

    /**
     * 0 leaves the order, 1 groups by shader, 2 draws back to front.
     */
    public void setSortType(@Scene3DRenderableSorter.RenderablesSortType int sortType) {
        sorter.setSortType(sortType);
    }

    /**
     * Takes the light direction of a freshly drawn shadow map for the shaders.
     */
    public void invalidate(ShadowMapBatch shadowMap) {
        // This copies into the provider's vector, which every shader reads. Call it after each
        // shadow map pass, or the shaders keep the old direction.
        shadowMap.getShadowCameraDirection(provider.shadowCameraDirection);
    }
}
