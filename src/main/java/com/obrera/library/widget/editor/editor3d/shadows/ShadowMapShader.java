/*
 * Shader for the shadow pass, drawing each renderable from the light's view with
 * projViewWorldTrans as its only uniform. The fragment source gains a VSM define when the shadow
 * type starts with "VSM_". render resets GL state for each renderable, so opaque, depth-tested
 * drawing holds whatever ran before. canRender refuses alpha-tested materials and blended ones
 * without userData.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.obrera.library.R;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DShaderProvider;

class ShadowMapShader extends BaseShader {

    private final String shadowType;
    private final Context contextAndroid;
    private Renderable renderable;

    ShadowMapShader(final Context contextAndroid, final Renderable renderable, final String shadowType) {
        this.contextAndroid = contextAndroid;
        // The program receives the light camera matrix multiplied by each renderable's world
        // transform.
        register(DefaultShader.Inputs.projViewWorldTrans, DefaultShader.Setters.projViewWorldTrans);

        this.renderable = renderable;
        this.shadowType = shadowType;
    }

    @Override
    public void init() {
        init(new ShaderProgram(
                Scene3DShaderProvider.readShader(contextAndroid, R.raw.shader_shadowmap_vertex),
                getPrefix() + Scene3DShaderProvider.readShader(contextAndroid, R.raw.shader_shadowmap_fragment)), renderable);
        // The renderable is needed only by init, so the reference is dropped afterwards.
        renderable = null;
    }

    private String getPrefix() {
        // VSM_SOFT_1, VSM_SOFT_2 and VSM_HARD prepend the define; NONE, SIMPLE and SIMPLE_SOFT
        // leave the source unchanged.
        return shadowType.startsWith("VSM_") ? "#define VSM\n" : "";
    }

    @Override
    public void render(Renderable renderable, Attributes combinedAttributes) {
        Gdx.gl.glPolygonOffset(0, 0);
        // Back faces are culled unless the material asks for GL_FRONT, so a material whose
        // CullFace is GL_NONE still gets back-face culling here.
        context.setCullFace(!combinedAttributes.has(IntAttribute.CullFace) || ((IntAttribute) combinedAttributes.get(IntAttribute.CullFace)).value != GL20.GL_FRONT
                ? GL20.GL_BACK : GL20.GL_FRONT);
        context.setDepthTest(GL20.GL_LEQUAL, 0, 1f);
        // Depth writes on and blending off, so the nearest surface is what stays in the map.
        context.setDepthMask(true);
        context.setBlending(false, 0, 0);
        super.render(renderable, combinedAttributes);
    }

    @Override
    public boolean canRender(Renderable instance) {
        // Blended materials with non-null userData are still drawn; alpha-tested materials never
        // are.
        return !(
                (instance.material.has(BlendingAttribute.Type) && instance.userData == null)
                        || instance.material.has(FloatAttribute.AlphaTest));
    }

    @Override
    public int compareTo(Shader other) {
        // Any non-null shader compares equal to this one.
        return other == null ? -1 : 0;
    }
}
