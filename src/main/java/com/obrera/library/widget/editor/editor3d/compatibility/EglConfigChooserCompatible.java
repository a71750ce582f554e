/*
 * Picks an EGL config for a GLSurfaceView by trying one chooser after another until one gives a
 * result. chooseConfig first asks the wrapped chooser, then falls back to two EGL queries with
 * fewer attributes each time. It throws only when all three attempts give nothing.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.opengl.GLSurfaceView;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Asks the backend's chooser first; when it fails or finds nothing, as on devices that lack the
 * configured sizes, it takes the first ES 2 config with at least the configured depth, then any ES
 * 2 config.
 */
public class EglConfigChooserCompatible implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final GLSurfaceView.EGLConfigChooser base;
    private final AndroidApplicationConfiguration config;

    public EglConfigChooserCompatible(GLSurfaceView.EGLConfigChooser base, AndroidApplicationConfiguration config) {
        this.base = base;
        this.config = config;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig result = null;
        // A null base skips straight to the fallbacks. An IllegalArgumentException from base is
        // treated the same as a null result.
        if (base != null) {
            try {
                result = base.chooseConfig(egl, display);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (result == null) {
            // Dereferences config, so config must be non-null whenever base fails or is absent.
            result = choose(egl, display, new int[]{EGL10.EGL_DEPTH_SIZE, config.depth, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE});
        }
        if (result == null) {
            result = choose(egl, display, new int[]{EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE});
        }
        if (result == null) {
            throw new IllegalArgumentException("No EGL config matches");
        }
        return result;
    }

    private static EGLConfig choose(EGL10 egl, EGLDisplay display, int[] attributes) {
        // Arrays of length one ask EGL only for the first config it ranks best.
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        // A successful call can still report zero matches, so count is checked too.
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] <= 0) {
            return null;
        }
        return configs[0];
    }
}
