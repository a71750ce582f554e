/*
 * Renders the open project in a stereo view and walks a first-person camera through it. create
 * builds the scene and the navigation and starts loading the project. onNewFrame runs once per
 * frame: it places the walker on the first frame after the project arrives, turns the walk with
 * the head and applies the controller's move. setEye and render then run once per eye, and the
 * eye's view and perspective replace the navigation camera's matrices. itemProject and scene are
 * volatile because the load callback and dispose write them while frames read them.
 */
package com.obrera.library.widget.editor.editor3dcardboard;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.HeadTransform;
import com.obrera.library.application.Application;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.helper.ItemProjectPosition;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationFirstPerson;
import com.obrera.library.widget.editor.editor3d.controller.navigation.NavigationState;
import com.obrera.library.widget.editor.editor3d.model.ItemProjectLoader;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperProjectPersistence;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.squareup.otto.Bus;

import javax.inject.Inject;

import rx.Subscription;

/**
 * The VR view of the open project: the 3D scene drawn for both eyes, walked through with the
 * cardboard controller's moves. The project is the one the editor named in the arguments (it is
 * the active one, so it comes from the editor's cache). Everything but the construction runs on
 * the render thread.
 */
public class Editor3DCardboard implements ApplicationListener {
    /**
     * The same near and far values go to the camera and to the eye's perspective in render, so the
     * two projections clip alike.
     */
    private static final float NEAR = 0.1f;
    private static final float FAR = 300f;
    /**
     * Plan units walked per frame at speed 1.
     */
    private static final float STEP = 10;

    @Inject protected GlobalSettingsManager globalSettingsManager;
    @Inject protected LogRecordManager logRecordManager;
    @Inject protected Bus bus;
    @Inject protected ProjectManager projectManager;
    @Inject protected UserManager userManager;

    private final Context context;
    private final CardboardController controller;
    private final Bundle arguments;
    private final AssetManager3D assets;
    private final NavigationState navigationState;
    private final PerspectiveCamera camera = new PerspectiveCamera();
    private final CardboardController.MovingState moving = new CardboardController.MovingState();
    private final ViewOptions viewOptions = new ViewOptions.Builder().build();
    /**
     * Reused buffer that the head transform fills with its forward vector as x, y, z.
     */
    private final float[] forward = new float[3];
    /**
     * Reused each render to shift the world by minus the camera position before the eye's view is
     * applied.
     */
    private final Matrix4 translation = new Matrix4();

    private volatile Scene3D scene = null;
    private volatile ItemProject itemProject = null;
    private Editor3DNavigationFirstPerson navigation = null;
    /**
     * Set once the walker has been put at the default position. It is never reset, so later frames
     * keep walking from wherever the walker is.
     */
    private boolean positioned = false;
    private Eye eye = null;
    /**
     * Kept so that dispose can stop a project load that is still running.
     */
    private Subscription loading = null;

    public Editor3DCardboard(Context context, CardboardController controller, Bundle arguments) {
        Application.inject(this);
        this.context = context.getApplicationContext();
        this.controller = controller;
        // A null Bundle becomes an empty one, so the persistence load always gets a bundle.
        this.arguments = arguments == null ? new Bundle() : arguments;
        this.assets = new AssetManager3D(context, bus);
        this.navigationState = new NavigationState(context);
        camera.near = NEAR;
        camera.far = FAR;
    }

    /**
     * Makes the scene, takes the controller's input and loads the project into the scene.
     */
    @Override
    public void create() {
        // Built in a local first. The field is assigned only after setup and input wiring, and
        // render returns early while the field is null.
        final Scene3D scene = new Scene3D(assets, context, globalSettingsManager, logRecordManager, true, bus, null);
        scene.renderSetup();
        // The obstacles are fetched from the scene through a method reference, so walls that the
        // load adds later still stop the walker.
        navigation = new Editor3DNavigationFirstPerson(navigationState, context, scene::getNavigationObstacles);
        Gdx.input.setInputProcessor(controller);
        // The generic motion listener can be added only when the host is an
        // AndroidApplicationBase; other hosts get only the input processor.
        if (Gdx.app instanceof AndroidApplicationBase) {
            ((AndroidApplicationBase) Gdx.app).getInput().addGenericMotionListener(controller);
        }
        this.scene = scene;

        loading = new HelperProjectPersistence().load(projectManager, userManager, arguments)
                .flatMap(info -> {
                    // itemProject is set before the scene load starts, so onNewFrame may place the
                    // walker while the scene is still filling.
                    itemProject = info.getItem();
                    return ItemProjectLoader.load(info.getItem(), scene, assets);
                })
                .subscribe(new RxSubscriberEmpty<Editor.LoadingData>());
    }

    @Override
    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
    }

    /**
     * Once per frame, before the eyes are drawn: the walk follows where the head looks, and the
     * controller's move of this frame is made, stopped by walls.
     */
    public void onNewFrame(HeadTransform headTransform) {
        // Both fields are read once into locals, so the null checks and the uses below see the
        // same values.
        final ItemProject itemProject = this.itemProject;
        final Editor3DNavigationFirstPerson navigation = this.navigation;
        if (navigation == null || itemProject == null) {
            return;
        }
        if (!positioned) {
            final PointF position = ItemProjectPosition.getDefault(itemProject);
            // On the first frame with a project, the walker starts on the active floor's height at
            // ItemProjectPosition's default point.
            navigation.initialize(itemProject.getActiveFloorZ(), false);
            navigation.setPosition(position.x, position.y);
            positioned = true;
        }

        headTransform.getForwardVector(forward, 0);
        // The vertical part of the head's forward vector is dropped, so looking up or down turns
        // the walk but never tilts it.
        navigation.setDirection(new Vector3(forward[0], 0, forward[2]));

        // consumeMoving fills moving. A null direction means no move this frame, and nothing below
        // runs.
        controller.consumeMoving(moving);
        if (moving.direction != null) {
            final Vector2 movement = new Vector2();
            switch (moving.direction) {
                case CardboardController.MovingState.MOVING_FORWARD:
                    // Forward is negative y and backward positive y, left negative x and right
                    // positive x. For example, speed 0.5 forward gives (0, -0.5).
                    movement.set(0, -moving.speed);
                    break;
                case CardboardController.MovingState.MOVING_BACKWARD:
                    movement.set(0, moving.speed);
                    break;
                case CardboardController.MovingState.MOVING_LEFT:
                    movement.set(-moving.speed, 0);
                    break;
                case CardboardController.MovingState.MOVING_RIGHT:
                    movement.set(moving.speed, 0);
                    break;
            }
            // The movement is scaled by STEP / 10, and a fresh zero vector goes as the third
            // argument.
            navigation.onDirectionalEvent(itemProject.getActiveFloorZ(), movement.scl(STEP / 10), new Vector2());
        }
    }

    /**
     * The eye the next render draws for.
     */
    public void setEye(Eye eye) {
        this.eye = eye;
    }

    /**
     * Draws the scene for the current eye: from the walker's place, turned by the eye's view.
     */
    @Override
    public void render() {
        final Scene3D scene = this.scene;
        final ItemProject itemProject = this.itemProject;
        if (scene == null || navigation == null) {
            return;
        }
        // tick and resetCamera bring the camera to the walker's place. Floor height 0 is used
        // while no project is loaded.
        navigation.tick();
        navigation.resetCamera(itemProject == null ? 0 : itemProject.getActiveFloorZ(), camera);

        final Eye eye = this.eye;
        if (eye != null) {
            // The world is first moved so that the walker sits at the origin, then turned by the
            // eye's view. This replaces the view that resetCamera set.
            camera.view.set(eye.getEyeView()).mul(translation.setToTranslation(-camera.position.x, -camera.position.y, -camera.position.z));
            camera.projection.set(eye.getPerspective(NEAR, FAR));
            // combined, its inverse and the frustum are recomputed here because the camera's
            // update() would rebuild view and projection from its position and direction, undoing
            // the eye's matrices.
            camera.combined.set(camera.projection).mul(camera.view);
            camera.invProjectionView.set(camera.combined).inv();
            camera.frustum.update(camera.invProjectionView);
            // Each eye draws only into its own viewport of the shared surface.
            Gdx.gl.glViewport(eye.getViewport().x, eye.getViewport().y, eye.getViewport().width, eye.getViewport().height);
        }
        // The light is reset from the final per-eye camera, before the scene is drawn with it.
        scene.resetLight(camera);
        scene.render(camera, viewOptions);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    /**
     * The GL context is gone: the scene and its textures go with it.
     */
    @Override
    public void dispose() {
        // The load is stopped first, so it cannot keep filling a scene that is being disposed.
        if (loading != null) {
            loading.unsubscribe();
            loading = null;
        }
        final Scene3D scene = this.scene;
        // The field is cleared before the scene is disposed, so any later render reads null and
        // returns.
        this.scene = null;
        if (scene != null) {
            scene.dispose(context);
        }
        // The assets go last, after the scene that used them.
        assets.dispose();
    }
}
