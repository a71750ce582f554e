/*
 * Android graphics backend that keeps GL state alive across pauses and tears the whole application
 * down when the EGL context is destroyed. The constructor registers the application in a static
 * weak list and builds the surface view through a factory, with a custom context factory and
 * config chooser. Disposal is allowed only after a surface change. It disposes the base graphics,
 * runs the application's lifecycle dispose, then clears the managed meshes, textures, cubemaps,
 * shaders and framebuffers of every registered application still alive. Rendering requests caused
 * by posted runnables are suppressed while paused.
 */
package com.obrera.library.widget.editor.editor3d.compatibility;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class AndroidGraphicsCompatible extends AndroidGraphics {
    /**
     * Shared by all instances and guarded by lock; entries whose application was collected are
     * pruned when caches are cleared.
     */
    private static List<WeakReference<AndroidApplicationCompatible>> list = new ArrayList<>();
    private static final Object lock = new Object();

    /**
     * Set when a surface exists and cleared after dispose, so dispose does its work at most once
     * per surface.
     */
    private volatile boolean canDispose = false;
    private volatile boolean paused = false;
    private final AndroidApplicationCompatible application;
    /**
     * Skips the resume() call on the very first resume, when nothing was paused yet.
     */
    private boolean firstResume = true;

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private final WeakReference<AndroidGraphicsCompatible> graphics;

        ContextFactory(AndroidGraphicsCompatible graphics){
            this.graphics = new WeakReference<>(graphics);
        }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            // Requests an OpenGL ES 2 context.
            int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // If the graphics object was already collected, only the EGL context is destroyed.
            AndroidGraphicsCompatible app = graphics.get();
            if (app != null) {
                // The graphics and its application are disposed before the EGL context is
                // destroyed.
                app.dispose();
            }
            egl.eglDestroyContext(display, context);
        }
    }

    public interface GlSurfaceViewFactory<T extends View> {
        T create(Context context,
                 ResolutionStrategy resolutionStrategy,
                 AndroidApplicationConfiguration config,
                 GLSurfaceView.EGLConfigChooser configChooser,
                 AndroidGraphicsCompatible graphics,
                 GLSurfaceView.EGLContextFactory contextFactory);
    }

    public AndroidGraphicsCompatible(AndroidApplicationCompatible application, AndroidApplicationConfiguration config, ResolutionStrategy resolutionStrategy){
        this(application, config, resolutionStrategy, (context, resolutionStrategy1, config1, configChooser, graphics, contextFactory) -> {
            GLSurfaceView20 view = new GLSurfaceView20(context, resolutionStrategy1);
            // With no chooser, the view picks a config from the bit depths in the configuration.
            if(configChooser == null)
                view.setEGLConfigChooser(config1.r, config1.g, config1.b, config1.a, config1.depth, config1.stencil);
            else
                view.setEGLConfigChooser(configChooser);
            view.setEGLContextFactory(contextFactory);
            // Keeping the context on pause means onPause does not take the blocking destroy path
            // for views built here.
            view.setPreserveEGLContextOnPause(true);
            view.setRenderer(graphics);
            return view;
        });
    }

    public AndroidGraphicsCompatible(
        AndroidApplicationCompatible application,
        AndroidApplicationConfiguration config,
        ResolutionStrategy resolutionStrategy,
        GlSurfaceViewFactory glSurfaceViewFactory
    ){
        super(application, config);

        synchronized (lock) {
            // Also assigns the application field, which super's constructor does not set.
            list.add(new WeakReference<>(this.application = application));
        }

        // Calls the overridden method, so the view receives the wrapping
        // EglConfigChooserCompatible.
        GLSurfaceView.EGLConfigChooser configChooser = this.getEglConfigChooser();
        this.view = glSurfaceViewFactory.create(application.getContext(), resolutionStrategy, config, configChooser, this, new ContextFactory(this));

        this.view.setFocusable(true);
        this.view.setFocusableInTouchMode(true);
    }

    @Override
    protected GLSurfaceView.EGLConfigChooser getEglConfigChooser(){
        return new EglConfigChooserCompatible(super.getEglConfigChooser(), this.config);
    }

    @Override
    protected GL20 createGl() {
        return new AndroidGL20Compatible();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // A surface now exists, so a later dispose has GL resources to release.
        canDispose = true;
        super.onSurfaceChanged(gl, width, height);
    }

    protected void onPause() {
        paused = true;
        pause();
        // After pausing, the context is destroyed on the spot only if the view does not preserve
        // it.
        onPauseGLSurfaceView();
        View view = getView();
        if (view instanceof GLSurfaceView20) {
            if (!((GLSurfaceView20) view).getPreserveEGLContextOnPause()) {
                onDestroyContextBlocking();
            }
        }
    }

    // intentionally does nothing
    @Override
    protected void preserveEGLContextOnPause() {
    }

    @Override
    public void onResumeGLSurfaceView() {
        super.onResumeGLSurfaceView();
        // The first resume only clears the flag; later resumes also call resume().
        if (!firstResume) {
            resume();
        } else {
            firstResume = false;
        }
        paused = false;
    }

    private void onDestroyContextBlocking() {
        if (!canDispose) {
            return;
        }
        // Two parties: the caller waits until the render thread has run dispose; if the post
        // fails, it returns immediately.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        boolean posted = Gdx.post(() -> {
            dispose();
            try {
                barrier.await();
            } catch (Exception ignored) {
            }
        });

        if (posted) {
            try {
                barrier.await();
            } catch (Exception ignored) {
            }
        }
    }

    void postedRunnable() {
        // While paused, posted runnables wait for the next frame after resume.
        if (!paused) {
            requestRendering();
        }
    }

    @Override
    public void dispose() {
        if (!canDispose) {
            return;
        }

        super.dispose();

        // Cleared after super.dispose, so a second call, such as from destroyContext, returns
        // early.
        canDispose = false;

        application.lifecycleDispose();
        // Resets the base class's created flag before the application itself is disposed.
        created = false;
        application.dispose();
        clearManagedCaches();
    }

    private void clearManagedCaches() {
        for (Application app : consumeApplications()) {
            Mesh.clearAllMeshes(app);
            Texture.clearAllTextures(app);
            Cubemap.clearAllCubemaps(app);
            ShaderProgram.clearAllShaderPrograms(app);
            FrameBuffer.clearAllFrameBuffers(app);
        }
    }

    private List<Application> consumeApplications() {
        // Returns live registered applications, removing collected entries under the lock, plus
        // this instance's application if not already listed.
        final List<Application> list = new LinkedList<>();
        synchronized (lock) {
            for (Iterator<WeakReference<AndroidApplicationCompatible>> it = AndroidGraphicsCompatible.list.iterator(); it.hasNext();) {
                AndroidApplicationCompatible app = it.next().get();
                if (app == null) {
                    it.remove();
                    continue;
                }
                list.add(app);
            }
        }

        if (application != null && !list.contains(application)) {
            list.add(application);
        }

        return list;
    }
}
