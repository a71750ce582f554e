/*
 * Owns an off-screen GL frame buffer whose colour target is an RGBA texture of the given size and
 * whose depth target is a 16-bit renderbuffer, so the shadow pass writes into a texture that other
 * shaders can sample. begin binds it and sizes the viewport to the texture; end rebinds the
 * default frame buffer and restores the screen viewport. The constructor checks completeness and,
 * if the driver rejects the setup, releases everything and throws.
 */
package com.obrera.library.widget.editor.editor3d.shadows;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;
import com.badlogic.gdx.utils.Disposable;
import com.obrera.library.R;
import com.obrera.library.services.exceptions.ErrorMessageException;

class ShadowMapFrameBuffer implements Disposable {

    /**
     * Handed out by ShadowMapBatch.getDepthMap; the shadow result lives in this colour texture,
     * not in the depth renderbuffer.
     */
    private final TextureDescriptor<GLTexture> textureDescriptor;
    private final int frameBuffer;
    private final int depthBuffer;
    private final int width;
    private final int height;

    ShadowMapFrameBuffer(final int width, final int height) throws ErrorMessageException {
        textureDescriptor = new TextureDescriptor<>(new Texture(width, height));
        frameBuffer = Gdx.gl.glGenFramebuffer();
        this.width = width;
        this.height = height;

        // The attach calls act on whichever frame buffer is bound, so binding must come first.
        begin();
        Gdx.gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D, textureDescriptor.texture.getTextureObjectHandle(), 0);
        {
            // Provides depth testing during the shadow pass and is never sampled.
            depthBuffer = Gdx.gl.glGenRenderbuffer();
            Gdx.gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, depthBuffer);
            Gdx.gl.glRenderbufferStorage(GL20.GL_RENDERBUFFER, GL20.GL_DEPTH_COMPONENT16, width, height);
            Gdx.gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL20.GL_RENDERBUFFER, depthBuffer);
        }

        // Status is read while still bound; end() then runs before the throw so the default frame
        // buffer is restored on failure too.
        final boolean isError = Gdx.gl.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER) != GL20.GL_FRAMEBUFFER_COMPLETE;
        end();
        if (isError) {
            dispose();
            throw new ErrorMessageException(R.string.error_shadows_does_not_work);
        }
    }

    void begin() {
        Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, frameBuffer);
        Gdx.gl.glViewport(0, 0, width, height);
    }

    void end() {
        Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
        Graphics g = Gdx.graphics;
        // When Gdx.graphics is null only the binding is reset, and the viewport stays at the map
        // size.
        if (g != null) {
            Gdx.gl.glViewport(0, 0, g.getWidth(), g.getHeight());
        }
    }

    TextureDescriptor<GLTexture> getTextureDescriptor() {
        return textureDescriptor;
    }

    @Override
    public void dispose() {
        // Also called by a failed constructor, which is possible because all three GL objects
        // exist before the status check.
        textureDescriptor.texture.dispose();
        Gdx.gl.glDeleteRenderbuffer(depthBuffer);
        Gdx.gl.glDeleteFramebuffer(frameBuffer);
    }

    /**
     * Minimal unmanaged GLTexture: storage is allocated with null data and filled only by
     * rendering, so reload has nothing to restore.
     */
    private static class Texture extends GLTexture {

        private final int width;
        private final int height;

        private Texture(final int width, final int height) {
            super(GL20.GL_TEXTURE_2D, Gdx.gl.glGenTexture());
            this.width = width;
            this.height = height;
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, glHandle);
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
            // Clamping makes lookups outside the map repeat the border texels instead of wrapping
            // round.
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
            Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
            Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, width, height, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, null);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        }
        @Override public int getWidth() {return width;}
        @Override public int getHeight() {return height;}
        @Override public int getDepth() {return 0;}
        @Override public boolean isManaged() {return false;}
        @Override protected void reload() {}
    }
}
