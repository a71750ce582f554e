/*
 * Hosts a libGDX application inside a FrameLayout and serves as both the editor surface and the
 * render-loop listener. The controller creates and removes the GL view with the activity
 * lifecycle. On the render thread, create builds the Scene3D and publishes it through a behaviour
 * subject, so setItemProject can hold project loading until a scene exists. Each frame reads the
 * helper's view options, switches navigation if they changed, applies a pending default position,
 * then moves the camera and draws. The scene, helper and project fields are volatile and read into
 * locals before use; editor calls skip the scene work when there is no scene.
 */
package com.obrera.library.widget.editor.editor3d;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.EditActionProvider;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatible;
import com.obrera.library.widget.editor.editor3d.compatibility.AndroidApplicationCompatibleController;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigation;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationFirstPerson;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationIsometric;
import com.obrera.library.widget.editor.editor3d.controller.navigation.Editor3DNavigationSimple;
import com.obrera.library.widget.editor.editor3d.controller.navigation.NavigationState;
import com.obrera.library.widget.editor.editor3d.model.ItemProjectLoader;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.squareup.otto.Bus;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The 3D editor: a libGDX view showing the project's scene, moved by the navigation chosen in the
 * view options (0 orbit, 2 walk, 3 isometric). The scene is made on the render thread once the
 * surface exists; a project set before waits for it.
 */
public class Editor3D extends FrameLayout implements Editor, ApplicationListener {
    /**
     * Values of ViewOptions.navigation3D; any other value, 1 included, falls back to the simple
     * navigation.
     */
    public static final int NAVIGATION_SIMPLE = 0;
    public static final int NAVIGATION_FIRST_PERSON = 2;
    public static final int NAVIGATION_ISOMETRIC = 3;

    /**
     * Key of the navigation bundle inside the state returned by getState.
     */
    private static final String KEY_NAVIGATION = "navigation";
    /**
     * Screen pixels one finger may move before the touch counts as a drag instead of a tap.
     */
    private static final float TAP_DISTANCE = 10;

    private final GlobalSettingsManager globalSettingsManager;
    private final LogRecordManager logRecordManager;
    private final Bus bus;
    private final AssetManager3D assets;
    private final NavigationState navigationState;
    private final PerspectiveCamera camera = new PerspectiveCamera();
    /**
     * Replays the latest scene, so subscribers made before or after create both receive it.
     */
    private final BehaviorSubject<Scene3D> sceneSubject = BehaviorSubject.create();
    private final ApplicationController controller = new ApplicationController();

    /**
     * Null before create and after dispose; the render loop and editor calls check for this.
     */
    private volatile Scene3D scene = null;
    private volatile HelperEditor helper = null;
    private volatile ItemProject itemProject = null;
    private Editor3DNavigation navigation = null;
    /**
     * A newly set project is looked at from its default position, unless a saved view was restored.
     */
    private volatile boolean positionPending = false;
    /**
     * Set by setState and consumed by the next setItemProject.
     */
    private boolean positionRestored = false;
    /**
     * Starts at -1, which matches no type, so the first frame always builds a navigation.
     */
    private int navigationType = -1;
    private AndroidApplicationCompatible application = null;

    public Editor3D(Context context, GlobalSettingsManager globalSettingsManager, LogRecordManager logRecordManager, Bus bus) {
        super(context);
        this.globalSettingsManager = globalSettingsManager;
        this.logRecordManager = logRecordManager;
        this.bus = bus;
        this.assets = new AssetManager3D(context, bus);
        this.navigationState = new NavigationState(context);
        // Near and far clip planes in 3D scene units: geometry closer than 0.1 or beyond 300 is
        // clipped.
        camera.near = 0.1f;
        camera.far = 300f;
    }

    //region Lifecycle

    public void onResume() {
        controller.onResume();
    }

    public void onPause() {
        controller.onPause();
    }

    private class ApplicationController extends AndroidApplicationCompatibleController {
        @Override
        protected Activity getActivity() {
            Context context = getContext();
            // Unwraps context wrappers until an activity is found; returns null if the chain ends
            // anywhere else.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            return context instanceof Activity ? (Activity) context : null;
        }

        @Override
        protected void createApplication() {
            final AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
            // 16-bit depth buffer and 2 samples per pixel for multisampling.
            config.depth = 16;
            config.numSamples = 2;
            application = new AndroidApplicationCompatible(getContext(), Editor3D.this, config);
            addView(application.getView());
        }

        @Override
        protected void disposeApplication(AndroidApplicationCompatible application) {
            removeView(application.getView());
            // The field is cleared only if it still points at this application, so a newer one
            // made in the meantime is kept.
            if (Editor3D.this.application == application) {
                Editor3D.this.application = null;
            }
        }
    }

    //endregion

    //region Render thread

    @Override
    public void create() {
        // The scene receives whatever helper is set at this moment, possibly null.
        final HelperEditor helper = this.helper;
        final Scene3D scene = new Scene3D(assets, getContext(), globalSettingsManager, logRecordManager, true, bus, helper);
        scene.renderSetup();
        Gdx.input.setInputProcessor(new TouchProcessor());
        // The field and the subject are set only after renderSetup, so nothing sees the scene
        // before it is set up.
        this.scene = scene;
        sceneSubject.onNext(scene);
    }

    @Override
    public void resize(int width, int height) {
        // The viewport follows the GL surface size in pixels.
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
    }

    @Override
    public void render() {
        final Scene3D scene = this.scene;
        final HelperEditor helper = this.helper;
        // Nothing is drawn until both the scene and the helper are set.
        if (scene == null || helper == null) {
            return;
        }
        final ViewOptions options = helper.getViewOptions();
        final Editor3DNavigation navigation = getNavigation(options);
        // Cleared before it is used, so the default position is applied once per project.
        if (positionPending && itemProject != null) {
            positionPending = false;
            final PointF position = helper.getDefaultPosition();
            navigation.setPosition(position.x, position.y);
        }
        navigation.tick();
        // The camera is placed relative to the active floor's height.
        navigation.resetCamera(getFloorZ(), camera);
        scene.resetLight(camera);
        scene.render(camera, options);
    }

    @Override
    public void pause() {
        final Scene3D scene = this.scene;
        // Stops the scene's repeating loader while the GL application is paused; resume starts it
        // again.
        if (scene != null) {
            scene.repeatLoaderStop();
        }
    }

    @Override
    public void resume() {
        final Scene3D scene = this.scene;
        if (scene != null) {
            scene.repeatLoaderStart();
        }
    }

    /**
     * The GL context is gone: the scene goes with it and is made again on the next create.
     */
    @Override
    public void dispose() {
        final Scene3D scene = this.scene;
        this.scene = null;
        if (scene != null) {
            scene.dispose(getContext());
        }
        assets.dispose();
    }

    /**
     * Follows the view options' navigation; a change brings the camera to the new navigation's
     * starting pose.
     */
    private Editor3DNavigation getNavigation(ViewOptions options) {
        // Null options select the simple navigation.
        final int type = options == null ? NAVIGATION_SIMPLE : options.navigation3D;
        if (navigation == null || navigationType != type) {
            // initial is true only when no navigation existed, so initialize gets false for the
            // first build and true for each later switch.
            final boolean initial = navigation == null;
            if (navigation != null) {
                // The old navigation's motion is cancelled before it is replaced.
                navigation.cancel();
            }
            switch (type) {
                case NAVIGATION_FIRST_PERSON:
                    // The walker reads obstacles from the current scene on demand and gets null
                    // when there is no scene.
                    navigation = new Editor3DNavigationFirstPerson(navigationState, getContext(), () -> {
                        final Scene3D scene = this.scene;
                        return scene == null ? null : scene.getNavigationObstacles();
                    });
                    break;
                case NAVIGATION_ISOMETRIC:
                    // Supplies the helper's default position, or (0, 0) when no helper is set.
                    navigation = new Editor3DNavigationIsometric(navigationState, getContext(), () -> {
                        final HelperEditor helper = this.helper;
                        return helper == null ? new PointF() : helper.getDefaultPosition();
                    });
                    break;
                default:
                    navigation = new Editor3DNavigationSimple(navigationState, getContext());
            }
            navigationType = type;
            navigation.initialize(getFloorZ(), !initial);
        }
        return navigation;
    }

    private float getFloorZ() {
        final ItemProject itemProject = this.itemProject;
        // 0 until a project is set.
        return itemProject == null ? 0 : itemProject.getActiveFloorZ();
    }

    /**
     * One finger turns the view, two fingers pinch, and a tap selects what is under it.
     */
    private class TouchProcessor extends InputAdapter {
        /**
         * Positions of pointers 0 and 1; higher pointer ids are ignored by every handler.
         */
        private final Vector2[] pointers = {new Vector2(), new Vector2()};
        private final Vector2[] pointersOld = {new Vector2(), new Vector2()};
        /**
         * Both pointer positions at the moment the second finger went down; pinch measures against
         * these.
         */
        private final Vector2[] pointersPinchStart = {new Vector2(), new Vector2()};
        private final Vector2 down = new Vector2();
        /**
         * Number of fingers currently down among pointers 0 and 1.
         */
        private int count = 0;
        /**
         * Set once a touch drags past TAP_DISTANCE or a second finger lands; a moved gesture never
         * selects.
         */
        private boolean moved = false;

        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            if (pointer > 1) return false;
            count++;
            pointers[pointer].set(screenX, screenY);
            if (count == 1) {
                down.set(screenX, screenY);
                moved = false;
            } else {
                moved = true;
                // A second finger stops any running navigation motion before the pinch starts.
                if (navigation != null) navigation.cancel();
                pointersPinchStart[0].set(pointers[0]);
                pointersPinchStart[1].set(pointers[1]);
            }
            return true;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            if (pointer > 1 || navigation == null) return false;
            pointersOld[0].set(pointers[0]);
            pointersOld[1].set(pointers[1]);
            pointers[pointer].set(screenX, screenY);
            if (count >= 2) {
                // Pinch compares the current positions with those at pinch start, not with the
                // previous event.
                navigation.pinch(pointersPinchStart[0], pointersPinchStart[1], pointers[0], pointers[1]);
            } else if (moved || down.dst(screenX, screenY) > TAP_DISTANCE) {
                // Once moved is set, every further drag pans, even back within TAP_DISTANCE: after
                // a 12-pixel move, a 3-pixel jitter still pans.
                moved = true;
                // Pans by the step from the previous position, with the sign reversed: dragging
                // right by 5 pixels passes dx = -5.
                navigation.pan(getFloorZ(), pointersOld[pointer].x - screenX, pointersOld[pointer].y - screenY);
            }
            return true;
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            if (pointer > 1) return false;
            // Clamped at 0 so an unmatched touchUp cannot make the count negative.
            count = Math.max(0, count - 1);
            if (count == 0) {
                if (navigation != null) {
                    navigation.cancel();
                }
                final Scene3D scene = Editor3D.this.scene;
                if (!moved && scene != null) {
                    // Only a single-finger gesture that stayed a tap selects, using the pick ray
                    // through the point where the finger lifted.
                    scene.select(new PointF(screenX, screenY), camera.getPickRay(screenX, screenY));
                }
            }
            return true;
        }
    }

    //endregion

    //region Editor

    @Override
    public Observable<Void> setSelected(Item item) {
        // The selection happens on subscribe, and the observable completes even when there is no
        // scene.
        return Observable.create(subscriber -> {
            final Scene3D scene = this.scene;
            if (scene != null) {
                scene.setSelected(item);
            }
            subscriber.onCompleted();
        });
    }

    @Override
    public Item getSelectedItem() {
        final Scene3D scene = this.scene;
        return scene == null ? null : scene.getSelectedItem();
    }

    @Override
    public void moveStart() {
        final Scene3D scene = this.scene;
        if (scene != null) {
            scene.setMoving(true);
        }
    }

    /**
     * Lifts or lowers the selected item by the value in plan units, never below the floor.
     */
    @Override
    public void moveUpDown(float value) {
        final Scene3D scene = this.scene;
        final Item item = getSelectedItem();
        if (scene == null || item == null) return;
        final ItemLayout layout = item.getLayout(new ItemLayout());
        // For example, a height of 10 with value -25 gives 0 instead of -15.
        layout.setPositionZ(Math.max(0, layout.getPositionZ() + value));
        scene.modifyLayout(item, layout);
    }

    @Override
    public void moveEnd() {
        final Scene3D scene = this.scene;
        if (scene != null) {
            scene.setMoving(false);
        }
    }

    @Override
    public void rotateStart(float step, boolean add) {
        // Rotation uses the same moving flag as a move; step and add are not used here.
        moveStart();
    }

    /**
     * Turns the selected item around the vertical axis: by step when adding, otherwise to step.
     */
    @Override
    public void rotate(float step, boolean add) {
        final Scene3D scene = this.scene;
        final Item item = getSelectedItem();
        if (scene == null || item == null) return;
        final ItemLayout layout = item.getLayout(new ItemLayout());
        // For example, with rotation 30 and step 15, adding gives 45 and setting gives 15.
        layout.setRotationY(add ? layout.getRotationY() + step : step);
        scene.modifyLayout(item, layout);
    }

    /**
     * Snaps the final angle to the nearest step when it is close to one.
     */
    @Override
    public void rotateEnd(Item item) {
        final Scene3D scene = this.scene;
        // Moving ends before the snap, so the snapped layout is the last change made.
        moveEnd();
        if (scene == null || item == null) return;
        final ItemLayout layout = item.getLayout(new ItemLayout());
        layout.setRotationY(HelperEditor.angleSnap(layout.getRotationY()));
        scene.modifyLayout(item, layout);
    }

    /**
     * The point of the active floor's plane under a screen point, in plan units, or null when the
     * view does not meet the floor there.
     */
    @Override
    public PointF project(PointF position) {
        final Ray ray = camera.getPickRay(position.x, position.y);
        final Vector3 intersection = new Vector3();
        // A horizontal plane at the floor height in scene units; the distance is negated because
        // libGDX's Plane satisfies normal·p + d = 0.
        final Plane plane = new Plane(Vector3.Y, -ItemLayout.to3DScale(getFloorZ()));
        if (!Intersector.intersectRayPlane(ray, plane, intersection)) {
            return null;
        }
        ItemLayout.from3DScale(intersection);
        // Scene z maps back to plan y.
        return new PointF(intersection.x, intersection.z);
    }

    /**
     * The screen point of a plan position (x, y, height), on the active floor.
     */
    @Override
    public PointF unproject(Vector3 position) {
        // Plan y becomes scene z, and plan height plus floor height becomes scene y.
        final Vector3 scene = ItemLayout.to3DScale(new Vector3(position.x, position.z + getFloorZ(), position.y));
        camera.project(scene);
        // Y is flipped because camera.project returns y measured from the bottom, while screen
        // points count from the top.
        return new PointF(scene.x, camera.viewportHeight - scene.y);
    }

    @Override
    public void setHelper(HelperEditor helper) {
        this.helper = helper;
    }

    @Override
    public void execute(EditAction action, ItemProject itemProject, BuiltInDataManager builtInDataManager) {
        final Scene3D scene = this.scene;
        if (scene == null) return;

        final EditActionProvider provider = new EditActionProvider(itemProject, builtInDataManager, scene, assets, helper);

        // The action runs only when a helper is set; execute and update share one provider.
        if (provider.helper != null) {
            action.execute(provider);
            action.update(provider);
        }
    }

    @Override
    public Observable<LoadingData> setItemProject(ItemProject itemProject) {
        this.itemProject = itemProject;
        // A restored state suppresses the default position once, and the flag is then cleared for
        // later projects.
        positionPending = !positionRestored;
        positionRestored = false;
        // first() waits for the scene made by create, so loading starts only once a scene exists.
        return sceneSubject.first().flatMap(scene -> ItemProjectLoader.load(itemProject, scene, assets));
    }

    @Override
    public Bundle getState() {
        final Bundle state = new Bundle();
        state.putBundle(KEY_NAVIGATION, navigationState.toBundle());
        return state;
    }

    @Override
    public void setState(Bundle state) {
        if (state != null && state.getBundle(KEY_NAVIGATION) != null) {
            navigationState.fromBundle(state.getBundle(KEY_NAVIGATION));
            // Marks the next project as restored, so render keeps this pose instead of moving to
            // the default position.
            positionRestored = true;
        }
    }

    @Override
    public Observable<Void> disposeObserve() {
        return Observable.create(subscriber -> {
            controller.onPause();
            final AndroidApplicationCompatible application = this.application;
            // Disposal runs right here when there is no application or Gdx.post returns false;
            // otherwise it is handed to Gdx.post.
            if (application == null || !Gdx.post(this::dispose)) {
                dispose();
            }
            // With the helper cleared, render and renderToImage stop drawing.
            helper = null;
            subscriber.onNext(null);
            subscriber.onCompleted();
        });
    }

    @Override
    public Observable<Bitmap> renderToImage() {
        return RenderToImageHelper.render(getWidth(), getHeight(), (width, height, camera) -> {
            final Scene3D scene = this.scene;
            final HelperEditor helper = this.helper;
            if (scene == null || helper == null) {
                // The render fails with this error when there is nothing to draw.
                throw new IllegalStateException("No scene to render");
            }
            // A null camera from the helper means the live camera is used.
            return scene.renderToImage(camera == null ? this.camera : camera, helper.getViewOptions(), width, height);
        });
    }

    /**
     * The current view in plan units (x, height, y), looking one metre ahead.
     */
    @Override
    public RenderCamera getRenderCamera() {
        final Vector3 position = ItemLayout.from3DScale(new Vector3(camera.position));
        // The target is 100 plan units along the camera direction: looking straight along x from
        // (0, 150, 0) gives a target of (100, 150, 0).
        final Vector3 target = new Vector3(camera.direction).nor().scl(100).add(position);
        return new RenderCamera(position, target, camera.fieldOfView);
    }

    @Override
    public void onDirectionalEvent(Vector2 directionNow, Vector2 velocity) {
        final Editor3DNavigation navigation = this.navigation;
        if (navigation != null) {
            navigation.onDirectionalEvent(getFloorZ(), new Vector2(directionNow), new Vector2());
        }
    }

    //endregion
}
