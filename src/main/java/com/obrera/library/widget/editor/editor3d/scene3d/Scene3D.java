/*
 * Keeps the 3D editor's scene as one Scene3DRenderData snapshot (model instances plus project),
 * together with the selection, the target-line helper, the shadowed environment and the batch, and
 * draws that snapshot in several passes. A single lock guards the snapshot and the flags. Writers
 * such as set, removeAndAdd, modifyLayout and unloadAll replace or change the snapshot under the
 * lock. render copies the snapshot reference under the lock and then draws outside it, and set
 * waits for any draw in progress to finish. The rebuild methods collect items and queue them on
 * Model3DLoaderTask, and removeAndAdd drops calls whose iteration no longer matches
 * sceneSetIteration.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.content.Context;
import android.graphics.PointF;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ScreenUtils;
import com.obrera.common.walls.Wall;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemEarth;
import com.obrera.library.model.item.ItemGrid;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.manager.GlobalSettingsManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.rx.RxObservableOneAtATime;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;
import com.obrera.library.widget.editor.editor3d.model.Model3DWall;
import com.obrera.library.widget.editor.editor3d.model.ModelRepeatLoader;
import com.obrera.library.widget.editor.editor3d.model.asset.AssetManager3D;
import com.obrera.library.widget.editor.editor3d.model.builder.Model3DBuilderInstance;
import com.obrera.library.widget.editor.editor3d.model.builder.WallSideDrawInfo;
import com.obrera.library.widget.editor.editor3d.shadows.ShadowMapBatch;
import com.obrera.library.widget.editor.event.EditorWarningEvent;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

public class Scene3D {

    /**
     * Horizontal plane through the origin with an upward normal, exposed as a public constant.
     */
    public final static Plane PLANE_GROUND = new Plane(Vector3.Y, 0);
    /**
     * Static, so every Scene3D instance submits its hole-rebuild scans to this same object.
     */
    private final static RxObservableOneAtATime<Void> tasksHoles = new RxObservableOneAtATime<>();

    /**
     * Guards renderData, the selection helper, disposed, rendering, sceneSetIteration, movingItem,
     * movingItemStarted and globalSettingChanged. Java monitors are reentrant, so locked methods
     * can call each other.
     */
    private final Object lock = new Object();
    /**
     * Holds a glClear bitmask of buffer bits, not a colour; the constructor computes it.
     */
    private final int clearColor;
    private final LogRecordManager logRecordManager;
    private final Scene3DEnvironmentWithShadow environment;
    private final Scene3DBatch batch;
    private final ModelRepeatLoader loaderRepeat;
    private final Context context;
    private final GlobalSettingsManager globalSettingsManager;
    private final Bus bus;
    private final HelperTargetLines helperTargetLines;
    private final DirectionalLight light = new DirectionalLight();
    private final HelperRenderTransparentWalls helperRenderTransparentWalls;
    private Model3DBuilderInstance builderPlaceholder = null;
    private AssetManager3D modelLoader;
    /**
     * Starts out empty with a null project until set or setListAndProject replaces it.
     */
    private Scene3DRenderData renderData = new Scene3DRenderData(null);
    private SelectionHelper helper;
    private boolean disposed = false;
    private boolean globalSettingChanged = false;
    /**
     * True while render draws outside the lock. set spins until it is false, so the snapshot is
     * never swapped during a draw.
     */
    private boolean rendering = false;
    /**
     * Incremented by each set. removeAndAdd compares its iteration argument against this value and
     * ignores calls from an earlier scene.
     */
    private long sceneSetIteration = 0;
    private boolean movingItem = false;
    /**
     * The item that target lines were last started for, or null when none are active. render
     * compares it with the current selection.
     */
    private Item movingItemStarted = null;

    /**
     * Creates the placeholder builder lazily. After clearBuilderPlaceholder, the next call builds
     * a fresh one.
     */
    public Model3DBuilderInstance getBuilderPlaceholder() {
        if (builderPlaceholder == null) {
            builderPlaceholder = Model3DBuilderInstance.createBuilderPlaceholder();
        }
        return builderPlaceholder;
    }

    public void clearBuilderPlaceholder() {
        builderPlaceholder = null;
    }

    /**
     * The light follows the camera only when this is called. Until then it keeps the +Y direction
     * set in the constructor.
     */
    public void resetLight(Camera camera) {
        light.direction.set(camera.direction);
    }

    /**
     * Busy-waits for render. On each pass it takes the lock, and if a draw is running it yields
     * and continues, which leaves the synchronized block and releases the lock before retrying.
     */
    public void set(Model3DInstance[] list, ItemProject project) {
        //noinspection InfiniteLoopStatement
        while (true) //wait for render
        {
            synchronized (lock) {
                if (rendering) {
                    Thread.yield();
                    continue;
                }
                setListAndProject(list, project);
                sceneSetIteration++;
                // Clears the selection against the new list, so nothing stays selected from the
                // old scene.
                helper.clearSelect(list);
                break;
            }
        }
        // Runs after the lock is released, so the next render redraws shadows for the new
        // instances.
        invalidateShadowMap();
    }

    public ItemProject getItemProject() {
        synchronized (lock) {
            return renderData.itemProject;
        }
    }

    /**
     * Turns on depth testing and sets a white clear colour. renderToImage calls it before drawing
     * offscreen.
     */
    public void renderSetup() {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glClearColor(1, 1, 1, 1);
    }

    /**
     * Reads the snapshot and the selection under the lock, then draws outside it. Example: while
     * moving, if lines were started for item A and B is now selected, A's lines are disposed and
     * new ones start for B. If nothing is selected, the lines are only disposed. When not moving,
     * any active lines are disposed.
     */
    public void render(Camera camera, ViewOptions options) {
        final Scene3DRenderData renderData;
        final Model3DInstance selection;
        synchronized (lock) {
            if (disposed) {
                return;
            }
            rendering = true;
            renderData = this.renderData;
            selection = helper.getSelection();

            if (movingItem) {
                if (movingItemStarted != null) {
                    if (selection == null || movingItemStarted != selection.item) {
                        helperTargetLines.dispose();
                        movingItemStarted = null;
                    }
                }
                if (selection != null && movingItemStarted != selection.item) {
                    movingItemStarted = selection.item;
                    // Needs a project to be set, because its earth is read whenever moving starts
                    // with a selection.
                    helperTargetLines.start(movingItemStarted, renderData.itemProject.getEarth());
                }
            } else {
                if (movingItemStarted != null) {
                    helperTargetLines.dispose();
                    movingItemStarted = null;
                }
            }
        }

        // Applies a pending settings change on the rendering thread, before drawing.
        resetGlobalSettingsChanged();

        try {
            renderInternal(camera, options, renderData, selection);
        } catch (Throwable e) {
            synchronized (lock) {
                throw new GdxRuntimeException("Rendering failed, selection is " + (selection == null ? "null" : "not empty") + ", " + (disposed ? "disposed" : "undisposed"), e);
            }
        } finally {
            // Clears the flag even when drawing fails, otherwise set would spin forever.
            synchronized (lock) {
                rendering = false;
            }
        }
    }

    /**
     * Tests and clears the flag under the lock, so only one render applies a change. Errors from
     * setShadow are posted on the bus as warnings instead of thrown, and the shader provider is
     * disposed in either case.
     */
    private void resetGlobalSettingsChanged() {
        synchronized (lock) {
            if (!globalSettingChanged) {
                return;
            } else {
                globalSettingChanged = false;
            }
        }
        try {
            environment.setShadow(context, globalSettingsManager.getShadowType());
        } catch (ErrorMessageException e) {
            bus.post(new EditorWarningEvent(e));
        }
        batch.getShaderProvider().dispose();
    }

    /**
     * Holds the lock for the whole offscreen draw; render takes the same lock again, which the
     * reentrant monitor allows. The RGB888 framebuffer has a depth buffer. ScreenUtils reads RGBA
     * pixels flipped vertically, so a 100 by 50 image returns 100*50*4 = 20000 bytes.
     */
    public byte[] renderToImage(Camera camera, ViewOptions options, int width, int height) {
        synchronized (lock) {
            final FrameBuffer frameBuffer = new FrameBuffer(Pixmap.Format.RGB888, width, height, true);
            frameBuffer.begin();
            renderSetup();
            Gdx.gl.glClear(clearColor);
            render(camera, options);
            byte[] bytes = ScreenUtils.getFrameBufferPixels(0, 0, width, height, true);
            frameBuffer.end();
            frameBuffer.dispose();
            return bytes;
        }
    }

    /**
     * Assumes the instance's item is an ItemGrid and that the first material's diffuse attribute
     * is a TextureAttributeExtended. The scale is gridSize / 10, so gridSize 5 gives 0.5. The
     * attribute is rebuilt only when the scale changes, so frames with an unchanged grid size
     * allocate nothing.
     */
    private void resetGridScale(ViewOptions options, Model3DInstance item) {
        final Material material = item.instance.materials.first();
        if (material == null) {
            return;
        }
        final TextureAttributeExtended attribute = (TextureAttributeExtended) material.get(TextureAttribute.Diffuse);
        final float scale = options.gridSize / 10f;
        if (attribute != null && scale != attribute.scale) {
            material.set(new TextureAttributeExtended(attribute.textureDescription.texture, null,
                    new Texture(((ItemGrid) item.item).getMaterial().texture, scale, null)));
        }
    }

    /**
     * The shadow map is drawn first because it uses its own target and clears it. The screen is
     * then cleared, the transparent-wall helper draws, and three batch passes follow with sort
     * types 1, 0 and 2: opaque generic models, coplanar layers, and transparent generic models.
     */
    private void renderInternal(Camera camera, ViewOptions options, Scene3DRenderData renderData, Model3DInstance selection) {
        renderShadowMap(environment.getShadowMapRenderer(), camera, options, renderData.list);
        Gdx.gl.glClear(clearColor);

        helperRenderTransparentWalls.render(options, camera, renderData);

        batch.begin(camera);
        try {
            batch.setSortType(1);
            if (selection != null) {//drawn before everything else
                batch.render(selection.instance, (Environment) null);
            }
            Model3DInstance modelInstance;
            // Target lines are drawn only when the helper has an instance and the view options
            // enable them.
            if ((modelInstance = helperTargetLines.getModelInstance()) != null && options.targetLines) {
                batch.render(modelInstance.instance, (Environment) null);
            }
            renderGeneric(camera, options, renderData, false);
        } finally {
            batch.end();
        }

        batch.begin(camera);
        try {
            batch.setSortType(0);
            renderCoplanar(camera, options, renderData);
        } finally {
            batch.end();
        }

        batch.begin(camera);
        try {
            batch.setSortType(2);
            renderGeneric(camera, options, renderData, true);
        } finally {
            batch.end();
        }
    }

    /**
     * Uses the same instance list for both passes and picks the transparent or opaque provider by
     * the flag.
     */
    private void renderGeneric(Camera camera, ViewOptions options, Scene3DRenderData renderData, boolean transparent) {
        for (Model3DInstance instance : renderData.renderGeneric) {
            renderInstance(camera, options, instance, transparent ? instance.providerTransparent : instance.providerOpaque, environment);
        }
    }

    private void renderInstance(Camera camera, ViewOptions options, Model3DInstance instance, RenderableProvider renderableProvider, Environment environment) {
        // Grids skip the frustum and object-visibility checks. Any other instance is drawn only if
        // its bounds are in the frustum and it is not an object, or objects are shown.
        if (((options.objects || !instance.isObject) && camera.frustum.boundsInFrustum(instance.bounds)) || instance.isGrid) {
            // The earth grid is always drawn. Other grids are skipped when grid rendering is off,
            // and otherwise rescaled before drawing.
            if (instance.isGrid && !(instance.item instanceof ItemEarth)) {
                if (!options.gridRender) {
                    return;
                }
                resetGridScale(options, instance);
            }
            batch.render(renderableProvider, environment);
        }
    }

    /**
     * getRenderLayers supplies groups of plane indices. Each index selects one entry in both
     * coplanar arrays.
     */
    private void renderCoplanar(Camera camera, ViewOptions options, Scene3DRenderData renderData) {
        for (int[] layers : renderData.getRenderLayers()) {
            for (int y : layers) {
                renderCoplanarPlane(camera, options, renderData, y);
            }
        }
    }

    private void renderCoplanarPlane(Camera camera, ViewOptions options, Scene3DRenderData renderData, int y) {
        // On each plane, the no-depth-write group is drawn first with the environment, then the
        // regular coplanar group with a null environment.
        renderCoplanarLayer(camera, options, renderData.renderCoplanarNoDepthWrite[y], environment);
        renderCoplanarLayer(camera, options, renderData.renderCoplanar[y], null);
    }

    /**
     * Needs a non-empty array, because the plane is read from the first instance. When the plane
     * normal is exactly +Y and the camera is lower than ItemLayout.to3DScale(plane.d), the
     * instances are drawn in reverse order, so the stacking order flips when viewed from below.
     */
    private void renderCoplanarLayer(Camera camera, ViewOptions options, Model3DInstance[] instances, Environment environment) {
        Plane plane = instances[0].model.plane.getPlane();
        if (plane.normal.x == 0 && plane.normal.y == 1 && plane.normal.z == 0 && camera.position.y < ItemLayout.to3DScale(plane.d)) {
            for (int i = instances.length - 1; i >= 0; i--) {
                Model3DInstance instance = instances[i];
                renderInstance(camera, options, instance, instance.provider, environment);
            }
        } else {
            for (Model3DInstance instance : instances) {
                renderInstance(camera, options, instance, instance.provider, environment);
            }
        }
    }

    private void renderShadowMap(ShadowMapBatch shadowRenderer, Camera camera, ViewOptions options, Model3DInstance[] list) {
        // A null renderer means shadows are off.
        if (shadowRenderer == null) {
            return;
        }
        // Stops when invalidate(camera) returns false, leaving the existing map in use.
        if (!shadowRenderer.invalidate(camera)) {
            return;
        }
        batch.invalidate(shadowRenderer);
        shadowRenderer.begin(camera);
        Gdx.gl.glClear(clearColor);
        for (Model3DInstance instance : list) {
            // Walls always cast shadows. NS and PR items cast them only while objects are shown.
            if (instance.item instanceof ItemWall ||
                    (options.objects && (instance.item instanceof ItemNs || instance.item instanceof ItemPr))) {
                shadowRenderer.render(instance.instance, (Environment) null);
            }
        }
        shadowRenderer.end();
    }

    /**
     * Makes the next render redraw the shadow map. Does nothing when shadows are off.
     */
    public void invalidateShadowMap() {
        final ShadowMapBatch shadowMapRenderer = environment.getShadowMapRenderer();
        if (shadowMapRenderer != null) {
            shadowMapRenderer.invalidate();
        }
    }

    public boolean getIsOnSelected(Ray ray) {
        synchronized (lock) {
            return helper.getIsOnSelected(ray);
        }
    }

    /**
     * Returns false without selecting while models are still loading. A GdxRuntimeException from
     * the helper is logged under "3d_model_select" and also gives false.
     */
    public boolean select(PointF point, Ray ray) {
        if (!modelLoader.isLoadingFinished()) {
            return false;
        }
        try {
            synchronized (lock) {
                return helper.requestSelect(point, ray, renderData, helperRenderTransparentWalls);
            }
        } catch (GdxRuntimeException e) {
            logRecordManager.saveAndPost(new LogRecord("3d_model_select", null, e));
        }
        return false;
    }

    public Model3DInstance[] getSelected() {
        synchronized (lock) {
            return helper.getSelected();
        }
    }

    /**
     * Returns the item of the first selected instance, or null when getSelected returns null.
     */
    public Item getSelectedItem() {
        Model3DInstance[] instances = getSelected();
        return instances == null ? null : instances[0].item;
    }

    public boolean setSelected(Item item) {
        synchronized (lock) {
            return helper.setSelected(item, renderData.list);
        }
    }

    public Model3DInstance getSelection() {
        synchronized (lock) {
            return helper.getSelection();
        }
    }

    public void clearSelect() {
        synchronized (lock) {
            helper.clearSelect(renderData.list);
        }
    }

    public boolean isDisposed() {
        synchronized (lock) {
            return disposed;
        }
    }

    /**
     * Passes this scene and the model loader to the repeat loader.
     */
    public void repeatLoaderStart() {
        loaderRepeat.start(context, this, modelLoader);
    }

    public void repeatLoaderStop() {
        loaderRepeat.stop(context);
    }

    public void repeatLoaderRestart() {
        loaderRepeat.restart(context, this, modelLoader);
    }

    /**
     * Only the first call does the work; later calls return at once. Shadows are switched to
     * "NONE", ignoring errors, and the target lines and batch are disposed under the lock.
     */
    public void dispose(Context context) {
        synchronized (lock) {
            if (isDisposed()) {
                return;
            }
            disposed = true;
        }

        try {
            environment.setShadow(context, "NONE");
        } catch (ErrorMessageException ignored) {
        }
        loaderRepeat.dispose(context);

        synchronized (lock) {
            helperTargetLines.dispose();
            batch.dispose();
        }
    }

    /**
     * Keeps the project and empties the instance list. sceneSetIteration is not changed.
     */
    public void unloadAll() {
        synchronized (lock) {
            clearSelect();
            clearBuilderPlaceholder();
            setListAndProject(new Model3DInstance[0], renderData.itemProject);
        }
    }

    /**
     * Ignores calls whose iteration differs from sceneSetIteration. An instance is removed when
     * its item appears in the getTreeList of any item in toRemove. Survivors keep their order and
     * toAdd is appended after them. Removed models that are not placeholders are unregistered only
     * after the new list is installed, and item, if given, is selected again.
     */
    public void removeAndAdd(Item[] toRemove, Model3DInstance[] toAdd, Item item, long iteration) {
        synchronized (lock) {
            if (iteration != sceneSetIteration) {
                return;
            }

            clearSelect();

            List<Item> listRemoveItems = new ArrayList<>();
            List<Model3DInstance> listRemove = new ArrayList<>();
            List<Model3DInstance> listNotRemove = new ArrayList<>();

            for (Item removeItem : toRemove) {
                listRemoveItems.addAll(removeItem.getTreeList());
            }

            for (Model3DInstance instance : renderData.list) {
                if (listRemoveItems.contains(instance.item)) {
                    listRemove.add(instance);
                } else {
                    listNotRemove.add(instance);
                }
            }

            if (toAdd != null && toAdd.length > 0) {
                Collections.addAll(listNotRemove, toAdd);
            }

            setListAndProject(listNotRemove.toArray(new Model3DInstance[0]), renderData.itemProject);

            for (Model3DInstance instance : listRemove) {
                if (!instance.placeholder) {
                    modelLoader.unregisterModel(instance.model);
                }
            }

            if (item != null) {
                setSelected(item);
            }
        }

        invalidateShadowMap();
    }

    /**
     * Once disposed, only the project is kept and the instances are dropped.
     */
    private void setListAndProject(Model3DInstance[] list, ItemProject project) {
        synchronized (lock) {
            if (disposed) {
                renderData = new Scene3DRenderData(project);
            } else {
                renderData = new Scene3DRenderData(project, list);
            }
        }
    }

    /**
     * Runs the callback under the scene lock, so it cannot interleave with the other locked
     * methods or with render's snapshot step.
     */
    public void modify(Runnable runnable) {
        synchronized (lock) {
            runnable.run();
        }
    }

    /**
     * Searches the list without taking the lock and acts only on the first instance of the item.
     * If asked, it selects the item first, then reapplies the layout read from the item. The
     * shadow map is invalidated even when the item is not found.
     */
    public void modifyLayout(Item item, boolean selected) {
        for (Model3DInstance instance : renderData.list) {
            if (instance.item == item) {
                if (selected) {
                    setSelected(item);
                }
                modifyLayout(item);
                break;
            }
        }
        invalidateShadowMap();
    }

    private void modifyLayout(Item item) {
        modifyLayout(item, null);
    }

    /**
     * A null layout is read from the item into a new ItemLayout. Every matching instance gets the
     * layout, and so does the selection instance when the item is selected, since it is a separate
     * instance. Bounds are then recalculated for the item.
     */
    public void modifyLayout(Item item, ItemLayout layout) {
        if (item == null) {
            return;
        }
        synchronized (lock) {
            if (layout == null) {
                layout = item.getLayout(new ItemLayout());
            }

            for (Model3DInstance instance : renderData.list) {
                if (instance.item == item) {
                    instance.setLayout(layout);
                }
            }

            Item selectedItem = getSelectedItem();
            if (selectedItem != null && item == selectedItem) {
                Model3DInstance selection = getSelection();
                if (selection != null) {
                    selection.setLayout(layout);
                }
            }

            renderData.recalculateBounds(item);
        }

        invalidateShadowMap();
    }

    /**
     * Collects the walls of every ground plus standalone walls, without duplicates. When
     * removeModelInsteadOfRebuild is set, non-room grounds are added themselves and each wall is
     * replaced by its parent ground, with room walls reset from the room's children. Example: room
     * R with walls W1 and W2, and plain ground G with wall W3. With the flag the result is [R, G];
     * without it, [W1, W2, W3].
     */
    public void rebuildWalls(boolean removeModelInsteadOfRebuild) {
        synchronized (lock) {
            List<Item> list = new ArrayList<>();
            for (Item item : renderData.listItems) {
                if (item instanceof ItemGround) {
                    if (removeModelInsteadOfRebuild && !(item instanceof ItemRoom) && !list.contains(item)) {
                        list.add(item);
                    }
                    for (ItemWall wall : ((ItemGround) item).getChildren()) {
                        if (!list.contains(wall)) {
                            list.add(wall);
                        }
                    }
                } else if (item instanceof ItemWall) {
                    if (!list.contains(item)) {
                        list.add(item);
                    }
                }
            }
            if (removeModelInsteadOfRebuild) {
                List<Item> listItems = new ArrayList<>();
                for (Item item : list) {
                    if (item instanceof ItemWall) {
                        ItemGround newItem = (ItemGround) ((ItemWall) item).getParentItem();
                        if (!listItems.contains(newItem)) {
                            listItems.add(newItem);
                            if (newItem instanceof ItemRoom) {
                                ((ItemRoom) newItem).setWalls(newItem.getChildren());
                            }
                        }
                    } else if (!listItems.contains(item)) {
                        listItems.add(item);
                    }
                }
                list = listItems;
            }
            rebuildItems(list, null);
        }
    }

    public void rebuildWallsHoles() {
        // Runs on the thread pool. The snapshot reference is taken under the lock, then scanned
        // without it.
        tasksHoles.submit(Observable.<Void>create(subscriber -> {

            List<Item> list = new ArrayList<>();

            Scene3DRenderData renderData;
            synchronized (lock) {
                renderData = this.renderData;
            }

            for (Model3DInstance instance : renderData.list) {
                if (instance.model instanceof Model3DWall && instance.item instanceof ItemWall) {
                    Item ground = instance.item.getParentItem();
                    if (ground instanceof ItemRoom) {
                        final WallsInfo walls = ((ItemRoom) ground).getWallsInfo();
                        if (walls != null) {
                            WallsInfoWall wall = walls.get(((Wall) instance.item));
                            WallSideDrawInfo model = ((Model3DWall) instance.model).info;
                            // Queues a wall when the room has no info for it, the model has no
                            // draw info, or freshly computed draw info differs from the model's.
                            if (wall == null || model == null || !new WallSideDrawInfo(walls, wall).equals(model)) {
                                list.add(instance.item);
                            }
                        }
                    }
                }
            }

            rebuildItems(list, "rebuild_holes");

            subscriber.onCompleted();
        }).subscribeOn(RxSchedulers.threadPool()))
                .subscribe(new RxSubscriberEmpty<Void>() {
                    @Override
                    public void onError(Throwable e) {
                        // Failures are logged under "editor3d_holes" and not rethrown.
                        logRecordManager.saveAndPost(new LogRecord("editor3d_holes", null, e)).subscribe();
                    }
                });
    }

    /**
     * Skips queueing when the list is empty, so no task is made for nothing.
     */
    private void rebuildItems(List<Item> list, String reason) {
        if (!list.isEmpty()) {
            Model3DLoaderTask.queue(list.toArray(new Item[0]), modelLoader, this, false, reason);
        }
    }

    /**
     * Lists NS items whose instances are still placeholders.
     */
    public ItemNs[] getNotLoadedNs() {
        List<ItemNs> list = new ArrayList<>();
        synchronized (lock) {
            for (Model3DInstance instance : renderData.list) {
                if (instance.placeholder && instance.item instanceof ItemNs) {
                    list.add(((ItemNs) instance.item));
                }
            }
        }
        return list.toArray(new ItemNs[0]);
    }

    /**
     * Divides the smaller screen side in dp by 320, so a 360 dp screen gives 1.125.
     */
    public static float getCameraDistanceScale(Context context) {
        return com.obrera.library.services.utility.System.getScreenSizeDpMin(context) / (float) 320;
    }

    /**
     * Only sets the flag. The next render applies the new shadow type.
     */
    public void globalSettingChanged() {
        synchronized (lock) {
            globalSettingChanged = true;
        }
    }

    /**
     * The value that removeAndAdd compares its iteration argument against.
     */
    public long getSceneSetIteration() {
        synchronized (lock) {
            return sceneSetIteration;
        }
    }

    /**
     * render reads this under the lock to start or dispose target lines.
     */
    public void setMoving(boolean moving) {
        synchronized (lock) {
            this.movingItem = moving;
        }
    }

    public Scene3DRenderData.NavigationObstacle[] getNavigationObstacles() {
        synchronized (lock) {
            return renderData.getNavigationObstacles();
        }
    }

    /**
     * Keeps the application context, sets a 0.5 grey ambient light and a 0.5 grey directional
     * light pointing along +Y. The Gdx null checks let a scene be built when no graphics context
     * exists.
     */
    public Scene3D(AssetManager3D modelLoader, Context context, GlobalSettingsManager globalSettingsManager, LogRecordManager logRecordManager, boolean frustumCullingEnabled, Bus bus, HelperEditor editor) {
        this.loaderRepeat = new ModelRepeatLoader();
        this.helperTargetLines = new HelperTargetLines();
        this.helperRenderTransparentWalls = new HelperRenderTransparentWalls();
        this.helper = new SelectionHelper(() -> editor, logRecordManager);
        this.bus = bus;
        this.context = context.getApplicationContext();
        this.modelLoader = modelLoader;
        this.globalSettingsManager = globalSettingsManager;
        this.logRecordManager = logRecordManager;
        this.batch = new Scene3DBatch(this.context, logRecordManager);
        this.environment = new Scene3DEnvironmentWithShadow(frustumCullingEnabled);

        this.environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f));
        this.environment.add(light.set(0.5f, 0.5f, 0.5f, 0, 1, 0));

        Graphics.BufferFormat bufferFormat = Gdx.graphics != null ? Gdx.graphics.getBufferFormat() : null;
        // Adds the coverage buffer bit only when the buffer format uses coverage sampling.
        int clearColor = GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT;
        if (bufferFormat != null && bufferFormat.coverageSampling) {
            clearColor |= GL20.GL_COVERAGE_BUFFER_BIT_NV;
        }
        this.clearColor = clearColor;
        if (Gdx.gl != null) {
            Gdx.gl.glEnable(GL20.GL_POLYGON_OFFSET_FILL);
        }

        try {
            // A shadow setup error does not stop construction; it is posted on the bus as a
            // warning.
            this.environment.setShadow(this.context, globalSettingsManager.getShadowType());
        } catch (ErrorMessageException e) {
            bus.post(new EditorWarningEvent(e));
        }
    }
}
