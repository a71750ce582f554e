package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;

/**
 * The scene's lights with an optional shadow map: setting a shadow type replaces the shadow map
 * batch, and "NONE" removes it.
 */
public class Scene3DEnvironmentWithShadow extends Environment {
    private final boolean frustumCulling;
    private ShadowMapBatch shadowMapRenderer = null;

    public Scene3DEnvironmentWithShadow(boolean frustumCulling) {
        this.frustumCulling = frustumCulling;
    }

    public boolean isFrustumCulling() {
        return frustumCulling;
    }

    /**
     * Keeps the current shadow map when the type is unchanged. On failure there is no shadow.
     */
    public void setShadow(Context context, @ShadowMapBatch.ShadowType String type) throws ErrorMessageException {
        if (shadowMapRenderer != null) {
            // A null or "NONE" type does not match a live renderer, so it is disposed below.
            if (shadowMapRenderer.getShadowType().equals(type)) {
                return;
            }
            shadowMapRenderer.dispose();
            shadowMapRenderer = null;
            // shadowMap is the Environment field the shaders read. It must be cleared along with
            // the renderer, so no disposed map is left in use.
            shadowMap = null;
        }
        if (type == null || ShadowMapBatch.SHADOW_TYPE_NONE.equals(type)) {
            return;
        }
        // If this throws, both fields are already null, so the scene has no shadow.
        shadowMapRenderer = new ShadowMapBatch(context, type);
        shadowMap = shadowMapRenderer;
    }

    public ShadowMapBatch getShadowMapRenderer() {
        return shadowMapRenderer;
    }
}
