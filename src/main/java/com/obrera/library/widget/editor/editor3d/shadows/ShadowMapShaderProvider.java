/*
 * Supplies the shadow ModelBatch with one shared ShadowMapShader for renderables it can draw and a
 * dummy for the rest. BaseShaderProvider keeps the shaders it has handed out and asks their
 * canRender before it falls back to createShader.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import android.content.Context;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.utils.BaseShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.RenderContext;

public class ShadowMapShaderProvider extends BaseShaderProvider {

    private final Context context;
    private Shader shader = null;
    /**
     * Read by ShadowMapBatch.getShadowType and passed to the shader, where it selects the fragment
     * define.
     */
    final String shadowType;
    private final Shader dummy = new Shader() {
        @Override public void init() {
        }
        @Override public int compareTo(Shader other) {
            return other == this ? 0 : -1;
        }
        @Override public boolean canRender(Renderable instance) {
            // Accepts blended or alpha-tested materials, matching most of what the real shader
            // turns away.
            return instance.material.has(BlendingAttribute.Type) || instance.material.has(FloatAttribute.AlphaTest);
        }
        @Override public void begin(Camera camera, RenderContext context) {
        }
        @Override public void render(Renderable renderable) {
        }
        @Override public void end() {
        }
        @Override public void dispose() {
        }
    };

    ShadowMapShaderProvider(final Context context, final String shadowType) {
        super();
        this.context = context;
        this.shadowType = shadowType;
    }

    // Renderables the shadow shader cannot draw get a shader that draws nothing
    @Override protected Shader createShader(Renderable renderable) {
        // Built once, from whichever renderable first reaches this method, and kept even when
        // dummy is returned.
        Shader shader = this.shader;
        if (shader == null)
            shader = this.shader = new ShadowMapShader(context, renderable, shadowType);
        return shader.canRender(renderable) ? shader : dummy;
    }
}
