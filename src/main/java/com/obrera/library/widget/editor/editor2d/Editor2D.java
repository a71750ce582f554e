/*
 * Shows a Scene2D as an editable 2D plan: a Painter draws it from a shared Data object that holds
 * the view transform and the state of any edit in progress. Each touch goes first to pinch zoom,
 * then to the gizmo handler that resizes or rotates the selected item, then to drag logic that
 * either moves the selected item or pans the view. A tap ends in a selection request to the
 * helper. Joystick events also pan, and activeNavigation keeps touch and joystick from steering at
 * the same time. Loading a scene reports progress through an Observable, centres the view once and
 * applies any saved state, while surface callbacks rebuild the Painter under painterLock.
 */
package com.obrera.library.widget.editor.editor2d;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.R;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.ReflectionSupport;
import com.obrera.library.services.renderrealistic.RenderCamera;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.EditActionProvider;
import com.obrera.library.widget.editor.editor2d.painter.Data;
import com.obrera.library.widget.editor.editor2d.painter.Painter;
import com.obrera.library.widget.editor.editor2d.painter.PainterResources;
import com.obrera.library.widget.editor.helper.HelperEditor;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@SuppressLint({"ClickableViewAccessibility"})
@SuppressWarnings("UnusedReturnValue")
public class Editor2D extends Editor2DTextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener, Editor, SurfaceHolder.Callback {

    // Shared with the painter and the gizmo handler; it maps view points to scene points in place,
    // owns the moving flag and hands out tokens for modifying the selected item.
    private final Data painterData;
    private final ScaleGestureDetector scaleGestureDetector;
    // Created, replaced and cleared only inside painterLock by the surface callbacks.
    private Painter painter = null;
    private final Object painterLock = new Object();

    Scene2D scene = null;
    // Once true, positionScene does nothing; setState also sets it, so a restored view is not
    // overwritten by automatic centring.
    private boolean scenePositioned = false;
    // Raw screen coordinates of the last pan step; raw values keep the delta independent of the
    // view's own transform.
    private final PointF mouseLast = new PointF();
    private HelperEditor helper = null;

    private boolean laidOut = false;
    private final Vector2 vectorMoveStart = new Vector2();
    private final Vector2 vectorTemp = new Vector2();

    // State passed to setState before a scene existed, kept until setScene(Scene2D) applies it.
    private Bundle restoreState = null;

    // Says which input currently owns navigation; touch and joystick each give up if the other
    // holds it.
    private int activeNavigation = NAVIGATION_NONE;
    private static final int NAVIGATION_NONE = 0;
    private static final int NAVIGATION_TOUCH = 1;
    private static final int NAVIGATION_JOYSTICK = 2;

    private boolean painterInitiallyCreated = false;

    // View coordinates at which the selected-item drag last updated.
    private PointF lastPoint = new PointF();
    // pointEvent and pointEventOnScene are reused for every event: the first in view pixels, the
    // second the same point mapped into the scene.
    private PointF pointEvent = new PointF();
    private PointF pointEventOnScene = new PointF();
    // Set when a pinch begins so that lifting the fingers afterwards is consumed without selecting
    // anything.
    private boolean sceneZoomed = false;
    // True once a pan has passed the 4 dp threshold; after that, moves keep panning and never drag
    // the item.
    private boolean sceneMoved = false;
    // Stays false for a touch that never got past the drag thresholds, which onUpOnItem treats as
    // a tap.
    private boolean selectedItemMoved = false;
    // Records that helper.moveStart was called, so helper.moveEnd is paired with it exactly once.
    private boolean selectedItemMoveStarted = false;

    private final Editor2DGizmoHandler handlerGizmo = new Editor2DGizmoHandler();
    // Token for dragging the whole selected item (part 0); null when no such drag is open.
    private Data.ModifyingSelectedState modifyingSelectedState = null;

    public Editor2D(Context context) {
        this(context, null);
    }

    public Editor2D(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("SameParameterValue")
    public Editor2D(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        painterData = new Data(context, this);
        setOnTouchListener(this);

        scaleGestureDetector = new ScaleGestureDetector(context, this);

        try {
            // A minimum span of 0 lets scaling begin even when the two fingers are very close
            // together.
            ReflectionSupport.INSTANCE.setFieldValue(scaleGestureDetector, scaleGestureDetector.getClass(), "mMinSpan", 0);
        } catch (Throwable e) {
            // The field may be unavailable; the default minimum span is kept then.
        }
    }

    // requestedReload and reloadInProgress are read and written only inside lock.
    private boolean requestedReload = false;
    private boolean reloadInProgress = false;
    private final Object lock = new Object();

    // Reloads the painter data with the helper's view options. While a reload runs, further calls
    // only set requestedReload, and completion starts one more reload, so a burst of calls
    // collapses into at most one extra reload; onError only clears the in-progress flag.
    public void setScene() {
        synchronized (lock) {
            if (reloadInProgress) {
                requestedReload = true;
                return;
            } else if (helper == null) {
                return;
            }
            reloadInProgress = true;
            painterData.setScene(helper.getViewOptions()).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                    synchronized (lock) {
                        reloadInProgress = false;

                        if (requestedReload) {
                            requestedReload = false;
                            // Calling back in while lock is held works because Java monitors are
                            // reentrant.
                            setScene();
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    synchronized (lock) {
                        reloadInProgress = false;
                    }
                }

                @Override
                public void onNext(Integer integer) {
                }
            });
        }
    }

    public Scene2D getScene() {
        return scene;
    }

    // Stores the scene and applies pending state, then returns a cold Observable. On subscription
    // it forwards load progress capped at 99, then waits for positionScene and emits 100 before
    // completing, so 100 always means the view is placed.
    public Observable<Editor.LoadingData> setScene(Scene2D scene) {

        this.scene = scene;
        // setState has already set scenePositioned, so the positionScene call below leaves the
        // restored view alone.
        if (restoreState != null) {
            setState(restoreState);
        }

        return Observable.create(subscriber -> {

            // The helper is read at subscription time, not when setScene was called.
            final ViewOptions viewOptions = helper == null ? null : helper.getViewOptions();
            painterData.setScene(Editor2D.this.scene, viewOptions).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                    // When positionScene has nothing to do it emits a single null and completes,
                    // so 100 is still reported.
                    positionScene(getMeasuredWidth(), getMeasuredHeight()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {

                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {

                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(Void aVoid) {

                            subscriber.onNext(new Editor.LoadingData(100));
                        }
                    });
                }

                @Override
                public void onError(Throwable e) {

                    subscriber.onError(e);
                }

                @Override
                public void onNext(Integer percent) {

                    // A painter report of 100 is forwarded as 99, for example; only the positioned
                    // path emits 100.
                    subscriber.onNext(new Editor.LoadingData(Math.min(percent, 99)));
                }
            });
        });
    }

    // Centres the view on the helper's default position once per scene. It does nothing until
    // size, scene with its project and helper are all known.
    final Observable<Void> positionScene(int width, int height) {

        // A local copy keeps the null check and the later use on the same object even if
        // disposeObserve clears the field meanwhile.
        HelperEditor helper = this.helper;
        if (scene == null || scene.getItemProject() == null || scenePositioned || width <= 0 || height <= 0 || helper == null) {
            return Observable.just(null);
        } else {
            scenePositioned = true;
        }

        final PointF position = helper.getDefaultPosition();
        // Half the view size is converted with density. For width 1080, height 1920, density 3 and
        // default (500, 300), this passes (500 − 180, 300 − 320) = (320, −20). width / 2 is
        // integer division, so width 1081 also gives 540.
        painterData.move(position.x - (width / 2) / painterData.density, position.y - (height / 2) / painterData.density, false);
        // Callers complete only after the moved view has been repainted.
        return painterData.waitForRepaint();
    }

    // Polls every 10 ms on a new background thread until rendering is initialised or the data is
    // disposed, then completes without emitting. Interrupts are ignored and polling goes on.
    public Observable<Void> waitForInitialization() {

        return RxUtils.backgroundNewThread(subscriber -> {
            while (!painterData.isRenderingInitialized() && !painterData.isDisposed()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
            subscriber.onCompleted();
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first layout tries to centre. If scene or helper are not ready yet,
        // scenePositioned stays false and the later setScene(Scene2D) call does the centring.
        if (!laidOut) {
            laidOut = true;
            positionScene(right - left, bottom - top).observeOn(AndroidSchedulers.mainThread()).subscribe();
        }
    }

    private long timeDown = 0;
    // Pixel distance a drag of the selected item must exceed before it moves.
    private final int minimumMove = getResources().getDimensionPixelSize(R.dimen.item_minimum_move);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a scene the event is not consumed, so the view passes it on.
        if (scene == null) {
            return false;
        }

        boolean used = false;
        // Touch is ignored while the joystick owns navigation.
        boolean navigationValid = activeNavigation == NAVIGATION_NONE || activeNavigation == NAVIGATION_TOUCH;

        if (navigationValid) {
            // A zoom gesture consumes the event before any point mapping or dragging happens.
            if (onTouchSceneZoom(event)) {
                return true;
            }

            pointEvent.set(event.getX(), event.getY());
            pointEventOnScene.set(pointEvent);
            // map converts pointEventOnScene in place from view pixels to scene coordinates.
            painterData.map(pointEventOnScene);

            // The gizmo gets the first chance, so a touch on a resize or rotate handle never drags
            // or pans.
            used = onTouchGizmo(event) || onTouchMove(event);
        }
        return used;
    }

    // Starts a whole-item drag when the touch hits the currently selected item. It returns false
    // when nothing selected is hit, or when a drag token is already open; onTouchMove then closes
    // that token and starts panning instead.
    private boolean handleDownOnScene(PointF pointEvent, PointF pointEventOnScene) {

        if (scene == null) return false;

        Item selectedItem = scene.getSelected();
        if (scene.isItemAtPoint(selectedItem, pointEventOnScene)) {
            lastPoint.set(pointEvent);
            selectedItemMoved = false;

            if (modifyingSelectedState != null) {
                return false;
            }
            if (helper != null) {
                selectedItemMoveStarted = true;
                helper.moveStart();
            }
            modifyingSelectedState = painterData.startModifyingSelected(pointEventOnScene, 0);

            return true;
        }
        return false;
    }

    // Returns false when no item drag is open, which makes onTouchMove try panning. The first step
    // must exceed minimumMove pixels and come at least 250 ms after the touch went down. With
    // minimumMove 10, a 6 px move is ignored, a 15 px move at 100 ms is ignored and a 15 px move
    // at 300 ms drags; after that every new point moves the item.
    private boolean onMoveItem(PointF pointEvent, PointF pointEventOnScene) {

        if (!painterData.isModifyingSelected(modifyingSelectedState)) {
            return false;
        }
        if (!lastPoint.equals(pointEvent)) {
            if (!selectedItemMoved) {
                if (new Vector2(lastPoint.x, lastPoint.y).sub(pointEvent.x, pointEvent.y).len() <= minimumMove)
                    return false;
                if (System.currentTimeMillis() - timeDown < 250) return false;
            }
            lastPoint.set(pointEvent);
            selectedItemMoved = true;
            painterData.modifySelected(modifyingSelectedState, pointEventOnScene);
        }
        return true;
    }

    // Ends a touch that did not pan. An open item drag is closed, and if it never moved, the
    // helper gets every item under the point so it can choose. Otherwise the topmost item at the
    // point is selected.
    private void onUpOnItem(PointF pointEvent, PointF pointEventOnScene) {

        ViewOptions viewOptions = helper.getViewOptions();
        PointF pointGlobal = new PointF(pointEvent.x, pointEvent.y);
        int[] location = new int[2];
        getLocationInWindow(location);
        // Converts to window coordinates for the helper. For example, a view at (0, 200) in the
        // window turns a touch at (50, 60) into (50, 260).
        pointGlobal.offset(location[0], location[1]);

        if (painterData.isModifyingSelected(modifyingSelectedState)) {
            painterData.stopModifyingSelected(modifyingSelectedState);
            modifyingSelectedState = null;
            if (helper != null) {
                selectedItemMoveEnd();
                if (!selectedItemMoved) {
                    helper.selectItemRequest(pointGlobal, scene.getItemsAtPoint(pointEventOnScene, viewOptions)).subscribe();
                }
            }
        } else {
            if (helper != null) {
                selectedItemMoveEnd();
                Item selectItem = scene.getTopItemAtPoint(pointEventOnScene, viewOptions);
                helper.selectItem(selectItem, true);
            }
        }
        selectedItemMoved = false;
    }

    private void selectedItemMoveEnd() {

        if (!selectedItemMoveStarted || helper == null) return;

        selectedItemMoveStarted = false;
        helper.moveEnd();
    }

    @Override
    public Observable<Void> setSelected(Item item) {
        // The selection change runs on the main thread because of subscribeOn.
        return Observable.<Void>create(subscriber -> {
            painterData.setSelected(item);
            subscriber.onCompleted();
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Item getSelectedItem() {

        return scene == null ? null : scene.getSelected();
    }

    private boolean onTouchSceneZoom(MotionEvent event) {

        // && binds tighter than ||, so zoom is skipped when there are not two pointers and no
        // gesture running, or when an item drag or gizmo edit is open.
        if (!scaleGestureDetector.isInProgress() && event.getPointerCount() != 2 ||
                painterData.isModifyingSelected(modifyingSelectedState) || handlerGizmo.isInProgress()) {
            return false;
        }

        try {
            return scaleGestureDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean onTouchGizmo(MotionEvent event) {

        return handlerGizmo.handle(scene, painterData, event.getActionMasked(), pointEventOnScene, helper);
    }

    private boolean onTouchMove(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Read by onMoveItem for its 250 ms rule.
                timeDown = System.currentTimeMillis();
                sceneZoomed = false;
                activeNavigation = NAVIGATION_TOUCH;
                vectorMoveStart.set(pointEvent.x, pointEvent.y);
                // When the down is not on the selected item, any open drag token is closed and
                // panning starts from the raw screen position.
                if (!handleDownOnScene(pointEvent, pointEventOnScene)) {
                    painterData.stopModifyingSelected(modifyingSelectedState);
                    modifyingSelectedState = null;
                    painterData.setMoving(true);
                    mouseLast.set(event.getRawX(), event.getRawY());
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Once a pan has started, item dragging is skipped; otherwise a move the item drag
                // consumes is returned as used.
                if (sceneMoved || !onMoveItem(pointEvent, pointEventOnScene)) {
                    if (painterData.getMoving()) {
                        if (mouseLast.x != event.getRawX() || mouseLast.y != event.getRawY()) {
                            if (!sceneMoved) {
                                // The pan threshold is measured from the down point in view
                                // pixels. At density 3, a 12 px move is 4 dp and passes, while 9
                                // px (3 dp) is swallowed.
                                float lengthDP = vectorTemp.set(vectorMoveStart).sub(event.getX(), event.getY()).len() / getContext().getResources().getDisplayMetrics().density;
                                if (lengthDP < 4) {
                                    return true;
                                }
                                sceneMoved = true;
                            }
                            if (this.scene != null && this.scene.getSelected() != null) {
                                // Panning drops the current selection through the helper.
                                helper.select(null);
                            }

                            // The delta is previous minus current, so a finger going from raw x
                            // 100 to 120 passes −20.
                            painterData.move(Math.round(mouseLast.x - event.getRawX()), Math.round(mouseLast.y - event.getRawY()), true);
                            mouseLast.set(event.getRawX(), event.getRawY());
                        }
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Up and cancel always release touch navigation, even when the lift only ends a
                // pinch.
                activeNavigation = NAVIGATION_NONE;
                if (sceneZoomed) {
                    sceneZoomed = false;
                    return true;
                }
                if (!sceneMoved) {
                    // Only touches that did not pan can end in selection.
                    onUpOnItem(pointEvent, pointEventOnScene);
                }
                if (painterData.getMoving()) {
                    painterData.setMoving(false);
                    sceneMoved = false;
                    return true;
                }
                break;
            }
        }

        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each callback passes the detector's factor for that step to the painter data.
        painterData.zoom(detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        activeNavigation = NAVIGATION_TOUCH;
        sceneZoomed = true;
        // Focus coordinates are in view pixels, as the detector reports them.
        painterData.startZooming(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        activeNavigation = NAVIGATION_NONE;
        painterData.endZooming();
    }

    @Override
    public void moveStart() {

    }

    @Override
    public void moveUpDown(float value) {

    }

    @Override
    public void moveEnd() {
        // Waits on painterData for the repaint after an item move to complete.
        painterData.waitForRepaintComplete();
    }

    @Override
    public void rotateStart(float step, boolean add) {

    }

    @Override
    public void rotate(float step, boolean add) {

    }

    @Override
    public void rotateEnd(Item item) {

    }

    public void repaint() {

        painterData.invalidate();
    }

    @Override
    public PointF project(PointF position) {

        // Works on a copy, so the caller's point is not changed; the mapping is the one used for
        // touch points.
        position = new PointF(position.x, position.y);
        painterData.map(position);
        return position;
    }

    @Override
    public PointF unproject(Vector3 position) {

        // Only x and y are mapped; z is ignored.
        Vector2 positionMapped = painterData.unmap(new Vector2(position.x, position.y));
        return new PointF(positionMapped.x, positionMapped.y);
    }

    @Override
    public void setHelper(HelperEditor helper) {

        this.helper = helper;
    }

    @Override
    public void execute(EditAction action, ItemProject itemProject, BuiltInDataManager builtInDataManager) {

        EditActionProvider provider = new EditActionProvider(itemProject, builtInDataManager, scene, helper);

        // The action runs only when the provider's helper is set, with execute before update.
        if (provider.helper != null) {
            action.execute(provider);
            action.update(provider);
        }
    }

    @Override
    public Observable<Editor.LoadingData> setItemProject(ItemProject itemProject) {

        // Sets the project on the scene and, on each onNext, reloads the scene with
        // setScene(scene), whose progress and completion go to the subscriber. With no scene,
        // nothing is emitted.
        return Observable.create(subscriber -> {

            if (scene != null) {
                scene.setProject(itemProject, helper.getRulers(), helper.isReadOnly(), false).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onNext(Void aVoid) {

                        setScene(scene).subscribe(subscriber);
                    }
                });
            }
        });
    }

    @Override
    public Bundle getState() {

        Bundle outState = new Bundle();
        // Painter data goes under "painter", and the scene writes its own keys into the same
        // bundle.
        outState.putBundle("painter", painterData.saveInstanceState());
        if (scene != null) scene.saveState(outState);
        return outState;
    }

    @Override
    public void setState(Bundle state) {

        scenePositioned = true; // don't do automatic position before restore is called
        // Without a scene the state is kept and applied later by setScene(Scene2D).
        if (scene == null) {
            restoreState = state;
            return;
        } else {
            restoreState = null;
        }

        Bundle painterState = state.getBundle("painter");
        if (painterState != null) {
            painterData.restoreInstanceState(painterState);
            if (painter != null) {
                // The painter rebuilds its drawing matrix from the restored data.
                painter.resetMatrixFromData();
            }
        }

        if (scene != null) scene.restoreState(state);
    }

    @Override
    public Observable<Void> disposeObserve() {

        return Observable.<Void>create(subscriber -> {

            // Runs on the thread pool. It clears the shared PainterResources and disposes the
            // data, which also ends any waitForInitialization loop.
            PainterResources.INSTANCE.clear();
            painterData.dispose();
            scene = null;
            helper = null;
            subscriber.onNext(null);
            subscriber.onCompleted();

        }).subscribeOn(RxSchedulers.threadPool());
    }

    @Override
    public Observable<Bitmap> renderToImage() {

        return painterData.renderToImage();
    }

    // Builds a 3D camera above the centre of the visible area. It maps the view centre and two
    // corners into the scene and takes the smaller visible extent. Height above the floor is
    // (sizeMin/2)/tan(37.5°), so a 75° cone spans that extent; for sizeMin 1000 this is 500/0.767
    // ≈ 652. Scene x and y become 3D x and z.
    @Override
    public RenderCamera getRenderCamera() {

        final Scene2D scene = this.scene;

        final Vector3 up = Vector3.X;
        final PointF pointF = new PointF(getMeasuredWidth(), getMeasuredHeight());
        final PointF point1 = new PointF(pointF.x / 2, pointF.y / 2);
        final PointF point0 = new PointF(0, 0);
        final float floorZ = scene == null ? 0 : scene.getItemProject() == null ? 0 : scene.getItemProject().getActiveFloorZ();

        painterData.map(point1);
        painterData.map(point0);
        painterData.map(pointF);

        final float sizeMin = Math.min(Math.abs(pointF.x - point0.x), Math.abs(pointF.y - point0.y));
        final Vector3 position = new Vector3(point1.x, floorZ + (float) ((sizeMin / 2) / Math.tan(Math.toRadians(37.5))), point1.y);
        // The second vector is a point on the floor one unit past the centre toward −z.
        final Vector3 direction = new Vector3(point1.x, floorZ, point1.y - 1);

        return new RenderCamera(position, direction, 50);
    }

    // Pans while no touch navigation is active. The first non-zero vector claims navigation, stops
    // any item modification and turns on moving, and a zero vector releases both. directionNow is
    // scaled in place, so (0.5, −1) becomes a move of (5, −10).
    @Override
    public void onDirectionalEvent(Vector2 directionNow, Vector2 velocity) {

        if (activeNavigation != NAVIGATION_NONE && activeNavigation != NAVIGATION_JOYSTICK) {
            return;
        }

        if (activeNavigation == NAVIGATION_NONE) {
            activeNavigation = NAVIGATION_JOYSTICK;
            painterData.stopModifyingSelected();
            painterData.setMoving(true);
        }

        if (directionNow.isZero()) {
            activeNavigation = NAVIGATION_NONE;
            painterData.setMoving(false);
        } else {
            directionNow.scl(10);
            painterData.move(directionNow.x, directionNow.y, false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        // the surface holder callbacks are driven from the texture callbacks
        surfaceCreated(null);
        onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        surfaceChanged(null, 0, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Uses the same reset as surfaceCreated: rendering stops and the painter is dropped.
        // Returning true lets TextureView release the texture itself.
        surfaceCreated(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    // Makes a new Painter when none has been made since the last reset, or when the size differs;
    // for example a 1080x1920 painter is replaced for 1920x1080 but kept for an equal size.
    // Rendering is stopped first.
    @Override
    public void surfaceChanged(SurfaceHolder holder, @SuppressWarnings("UnusedParameters") int format, int width, int height) {
        synchronized (painterLock) {
            if (!painterInitiallyCreated && painter == null
                    || painter != null && (painter.getWidth() != width || painter.getHeight() != height)) {
                painterInitiallyCreated = true;
                painterData.renderingStop();
                painter = new Painter(painterData, width, height);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (painterLock) {
            // Clearing the flag lets the next surfaceChanged create a painter.
            painterInitiallyCreated = false;
            if (painter != null) {
                painterData.renderingStop();
                painter = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (painterLock) {
            painterData.renderingStop();
            painter = null;
        }
    }
}
