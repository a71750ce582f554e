/*
 * Hosts the VR view inside an activity's container. createApplication builds a libGDX application
 * whose graphics create a GvrView rather than a plain GL surface. A StereoRenderer forwards that
 * view's callbacks: the frame start to the editor, each eye as one draw of the graphics, and
 * surface and shutdown calls to the graphics. The activity is held weakly, and createApplication
 * does nothing once it is gone.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.app.Activity;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import com.obrera.library.activity.MainCardboard;
import com.obrera.library.application.Application;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidGraphicsCompatible;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;

import javax.inject.Inject;

/**
 * Hosts the VR view in the cardboard activity's content: makes it on resume, drops it when its GL
 * context goes, and passes the cardboard trigger to the controller that moves the viewer.
 */
public class Editor3DCardboardController extends AndroidApplicationCompatibleController {

    /**
     * A weak reference, so this controller does not keep a finished activity reachable;
     * getActivity may return null.
     */
    private final WeakReference<MainCardboard> activity;
    private final ViewGroup container;
    /**
     * Shared between the two sides: the trigger is fed in through onCardboardTrigger, and the
     * editor reads its moves each frame.
     */
    private final CardboardController cardboardController = new CardboardController();

    public Editor3DCardboardController(MainCardboard activity, ViewGroup container) {
        Application.inject(this);
        this.activity = new WeakReference<>(activity);
        this.container = container;
    }

    @Override
    protected Activity getActivity() {
        return activity.get();
    }

    /**
     * A GvrView whose stereo renderer draws an Editor3DCardboard, added to the container.
     */
    @Override
    protected void createApplication() {
        final MainCardboard activity = this.activity.get();
        if (activity == null) {
            return;
        }
        final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // A 16-bit depth buffer is requested for the 3D scene.
        config.depth = 16;
        // The intent extras may be null; Editor3DCardboard then uses an empty Bundle.
        final Editor3DCardboard editor = new Editor3DCardboard(activity, cardboardController, activity.getIntent().getExtras());
        final AndroidApplicationCompatible application = new AndroidApplicationCompatible(activity, editor, config,
                (app, configuration, resolutionStrategy) -> new AndroidGraphicsCompatible(app, configuration, resolutionStrategy,
                        (context, resolution, c, configChooser, graphics, contextFactory) -> {
                            // Called by the graphics when it needs its view: it gets a GvrView
                            // with the graphics' config chooser and a stereo renderer that draws
                            // this editor.
                            final GvrView view = new GvrView(context);
                            view.setEGLConfigChooser(configChooser);
                            view.setRenderer(new StereoRenderer(graphics, editor));
                            return view;
                        }));
        container.addView(application.getView());
        // The cast holds because the view factory above always returns a GvrView.
        activity.setGvrView((GvrView) application.getView());
    }

    /**
     * The device's frames drive the GL host: the surface calls go to the graphics as a
     * GLSurfaceView's would, and each eye is one frame of the editor.
     */
    private static class StereoRenderer implements GvrView.StereoRenderer {
        private final DummyGl gl = new DummyGl();
        private final AndroidGraphicsCompatible graphics;
        private final Editor3DCardboard editor;

        private StereoRenderer(AndroidGraphicsCompatible graphics, Editor3DCardboard editor) {
            this.graphics = graphics;
            this.editor = editor;
        }

        @Override
        public void onNewFrame(HeadTransform headTransform) {
            // Called once per head frame, before the eyes, so the walk and head turn are applied
            // once per frame rather than once per eye.
            editor.onNewFrame(headTransform);
        }

        @Override
        public void onDrawEye(Eye eye) {
            editor.setEye(eye);
            // The eye is set just before each draw, so the editor's render runs twice per head
            // frame, once for each eye.
            graphics.onDrawFrame(gl);
        }

        @Override
        public void onFinishFrame(Viewport viewport) {
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            graphics.onSurfaceChanged(gl, width, height);
        }

        @Override
        public void onSurfaceCreated(EGLConfig config) {
            graphics.onSurfaceCreated(gl, config);
        }

        @Override
        public void onRendererShutdown() {
            // The graphics are disposed when the GvrView's renderer shuts down.
            graphics.dispose();
        }
    }

    @Override
    protected void disposeApplication(AndroidApplicationCompatible application) {
        // Only the view is removed here.
        container.removeView(application.getView());
    }

    public void onDestroy() {
        // Pauses through the base controller before clearing the container, so the application is
        // torn down before its view leaves.
        onPause();
        container.removeAllViews();
    }

    public void onCardboardTrigger() {
        cardboardController.onCardboardTrigger();
    }
}
