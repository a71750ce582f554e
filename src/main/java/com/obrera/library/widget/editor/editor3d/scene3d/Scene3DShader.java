package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * The default shader with the scene's extras: the texture scale and rotation of
 * TextureAttributeExtended (u_diffuseTextureTransform: scale, rotation in radians), the direction
 * of the shadow light (u_shadowCameraDirection), and line width and colour mask kept in the
 * provider so they are set only when they change.
 */
class Scene3DShader extends DefaultShader {
    private static final float LINE_WIDTH = 2f;

    /**
     * This uniform has TextureAttribute.Diffuse as its material mask, so it is only set for
     * materials with a diffuse texture.
     */
    static final Uniform diffuseTextureTransform = new Uniform("u_diffuseTextureTransform", TextureAttribute.Diffuse);
    static final Uniform shadowCameraDirection = new Uniform("u_shadowCameraDirection");

    private final Scene3DShaderProvider provider;

    Scene3DShader(Renderable renderable, Config config, ShaderProgram program, Scene3DShaderProvider provider) {
        super(renderable, config, program);
        this.provider = provider;
        register(diffuseTextureTransform, new SetterTextureAttributeExtended());
        register(shadowCameraDirection, new BaseShader.GlobalSetter() {
            @Override
            public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
                // A global setter runs once per shader begin, not per renderable, so the direction
                // must be in place before the pass.
                shader.set(inputID, Scene3DShader.this.provider.shadowCameraDirection);
            }
        });
    }

    @Override
    public void render(Renderable renderable, Attributes combinedAttributes) {
        provider.clearColorMask();
        // Lines are 2 pixels wide and everything else 1. The current width lives in the provider,
        // shared by all shaders, so glLineWidth is only called when the width really changes, even
        // across shader switches.
        final float lineWidth = renderable.meshPart.primitiveType == GL20.GL_LINES ? LINE_WIDTH : 1f;
        if (provider.currentLineWidth != lineWidth) {
            provider.currentLineWidth = lineWidth;
            Gdx.gl.glLineWidth(lineWidth);
        }
        super.render(renderable, combinedAttributes);
    }
}
