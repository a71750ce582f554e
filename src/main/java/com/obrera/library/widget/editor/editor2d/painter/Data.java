/*
 * Holds the state shared between the editor's input side and a rendering loop that waits on
 * renderingLock. That state covers pan and zoom gestures, the view matrix, the item being moved,
 * rotated or resized, and a snapshot of the scene's drawables. Input methods update fields under
 * lock and then call renderingRequest, which sets a flag and wakes the waiter unless rendering is
 * paused. Loading a scene pauses rendering, waits for loadable drawables, rebuilds the snapshot in
 * resetPicture and resumes. map and unmap convert between screen and scene coordinates through the
 * matrix and a halved display density, and setupCanvas applies the same transform for drawing.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorCanvas;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorLoadable;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class Data {
    boolean renderingInProgress = false;
    boolean renderingRequest = false; //set when a repaint is requested
    boolean renderingRequestStop = false;
    boolean renderingThreadOnline = false;
    boolean renderingThreadInitialized = false;
    final Object renderingLock = new Object();
    /**
     * While true, renderingRequest drops requests, so a repaint asked for during a scene load is
     * lost unless it is requested again after renderingResume.
     */
    private boolean renderingDisabled = false;//paused temporary
    boolean invalidated = true;
    private boolean moving = false;
    PointF zoomCenter = new PointF();
    /**
     * Within this class it goes from 0 to 1 only in startZooming and from 1 to 2 only in
     * endZooming.
     */
    int zooming = 0;// 1 - zooming, 2 - zooming off
    final Object lock = new Object();
    private final Matrix matrix;
    Scene2D scene = null;
    boolean renderToImage = false;
    Bitmap renderedImage = null;
    private final Matrix matrixTemp = new Matrix();
    private final float[] pointsTemp = {0, 0};
    private boolean disposed = false;
    /**
     * Accumulated pan offset in whole pixels; move adds to it, and setMoving and startZooming
     * clear it.
     */
    final Point pointMove = new Point();
    private ModifyingSelectedState modifyingState = null;
    private final Object lockSceneLoading = new Object();
    final PointF zoomLimits = new PointF(0.5f, 4.0f);
    float zoom = 1;
    float zoomingStart = zoom;
    ViewOptions viewOptions = new ViewOptions.Builder().build();
    private final Vector2 tempVector = new Vector2();
    private final float[] tempMatrixValues = new float[9];
    private final PointF[] tempPoints = new PointF[]{new PointF(), new PointF()};
    private final DrawableEditorCanvas drawableEditorCanvas = new DrawableEditorCanvas();
    Item itemSelected = null;
    /**
     * Snapshot built by resetPicture, with one row per drawable holding the DrawableEditor, a
     * Boolean telling whether it belongs to the selected item, and its bounds as a RectF.
     */
    Object[][] drawables = new Object[][]{};
    final Rect sceneBounds = new Rect();
    public final float density;
    public final float dpInPixels;
    final CanvasProvider canvasProvider;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemModification {
    }
    public static final int MODIFY_ITEM_MOVE = 0;
    public static final int MODIFY_ITEM_ROTATE = 10;
    public static final int MODIFY_ITEM_RESIZE_X_FROM_LEFT = 20;
    public static final int MODIFY_ITEM_RESIZE_X_FROM_RIGHT = 21;
    public static final int MODIFY_ITEM_RESIZE_Y_FROM_TOP = 30;
    public static final int MODIFY_ITEM_RESIZE_Y_FROM_BOTTOM = 31;
    public static final int MODIFY_ITEM_RESIZE_XY_FROM_TOP_LEFT = 40;

    public Data(Context context, CanvasProvider canvasProvider) {
        this.canvasProvider = canvasProvider;
        this.matrix = new Matrix();
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Half the display density, so a device reporting 3.0 gives 1.5; map, unmap, move and
        // setCanvasMatrix all scale by this value.
        this.density = displayMetrics.density / 2;
        // One dp in pixels, which equals the full display density, for example 3.0 on that same
        // device.
        dpInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
    }

    /**
     * Maps the screen points (0,0) and (1,0) into scene units and returns their distance times
     * dpInPixels. With an identity matrix, density 1.5 and dpInPixels 3, the second point maps to
     * about (0.667, 0), which gives 2. Zooming in shrinks the mapped distance and therefore the
     * result.
     */
    public float getPixelSize() {
        // tempMatrixValues acts as the lock for the temp points and vector that are reused on
        // every call.
        synchronized (tempMatrixValues) {
            getMatrix().getValues(tempMatrixValues);
            tempPoints[0].set(0, 0);
            tempPoints[1].set(1, 0);
            // map overwrites its argument, so tempPoints[n].y already holds the mapped y when it
            // is read here.
            return tempVector.set(map(tempPoints[0]).x, tempPoints[0].y).sub(
                    map(tempPoints[1]).x, tempPoints[1].y).len() * dpInPixels;
        }
    }

    /**
     * Sets the flag and wakes one thread waiting on renderingLock, but only while rendering is not
     * paused.
     */
    private void renderingRequest() {
        synchronized (renderingLock) {
            if (!renderingDisabled) {
                renderingRequest = true;
                renderingLock.notify();
            }
        }
    }

    public boolean isRenderingOnline() {
        synchronized (renderingLock) {
            return renderingThreadOnline;
        }
    }

    public boolean isRenderingInitialized() {
        synchronized (renderingLock) {
            // Both flags must be set, and startModifyingSelected refuses to begin a gesture
            // otherwise.
            return renderingThreadOnline && renderingThreadInitialized;
        }
    }

    /**
     * Blocks the caller, spinning with Thread.yield, until renderingThreadOnline reads false; the
     * stop flag is set and notified at most once per call.
     */
    public void renderingStop() {
        do {
            synchronized (renderingLock) {
                if (!renderingThreadOnline) {
                    break;
                }
                if (!renderingRequestStop) {
                    renderingRequestStop = true;
                    renderingLock.notify();
                }
            }
            Thread.yield();
        } while (true);
    }

    /**
     * Disables requests first, then waits up to about two seconds for a frame already in progress.
     * The request inside waitForRepaintBlocking is dropped because rendering is already disabled.
     */
    private void renderingPause() {
        stopModifyingSelected(null);
        synchronized (renderingLock) {
            renderingDisabled = true;
        }
        waitForRepaintBlocking();
    }

    private void renderingResume() {
        synchronized (renderingLock) {
            renderingDisabled = false;
        }
    }

    public void invalidate() {
        synchronized (lock) {
            invalidated = true;
        }
        renderingRequest();
    }

    /**
     * Starts a pinch only from the idle state 0, capturing the starting scale and focus point and
     * discarding any pending pan. Repeated calls during a gesture change nothing but still request
     * a repaint.
     */
    public void startZooming(float scalePrev, float x, float y) {
        synchronized (lock) {
            moving = false;
            pointMove.set(0, 0);
            if (zooming == 0) {
                zooming = 1;
                this.zoomingStart = scalePrev;
                this.zoom = zoomingStart;
                this.zoomCenter.set(x, y);
            }
        }
        renderingRequest();
    }

    public void zoom(float factor) {
        synchronized (lock) {
            // Factors compound, so starting at 1.0 and applying 1.2 then 1.1 gives 1.32; no
            // clamping to zoomLimits happens here.
            zoom *= factor;
        }
        renderingRequest();
    }

    public void endZooming() {
        synchronized (lock) {
            // Only an active zoom is marked as ending, so calling this without startZooming leaves
            // zooming at 0.
            if (zooming == 1) {
                zooming = 2;
            }
        }
        renderingRequest();
    }

    public void setMoving(boolean moving) {
        synchronized (lock) {
            this.moving = moving;
            pointMove.set(0, 0);
        }
        renderingRequest();
    }

    public boolean getMoving() {
        return moving;
    }

    /**
     * When update is false the raw delta is scaled by density first. The sum is then truncated to
     * int, so with density 1.5 a delta of 3.3 becomes 4.95 and then 4, and fractions are lost on
     * each call.
     */
    public void move(float x, float y, boolean update) {
        synchronized (lock) {
            if (!update) {
                x *= density;
                y *= density;
            }
            pointMove.offset((int) x, (int) y);
        }
        renderingRequest();
    }


    private void waitForNextRepaintInternal() {
        // Sampled before the repaint request, so it reflects a frame that began before the
        // caller's change, such as setting renderToImage.
        final boolean renderingInProgress;
        synchronized (lock) {
            renderingInProgress = this.renderingInProgress;
        }
        waitForRepaintBlocking();
        if (renderingInProgress) {
            //if rendering was in progress, have to rerender now - might contain invalid image
            waitForRepaintBlocking();
        }
    }

    private void waitForRepaintBlocking() {
        renderingRequest();
        waitForRepaintComplete();
        return;
    }

    /**
     * Polls every 100 ms up to 20 times, so it returns after at least 100 ms and at most about two
     * seconds even if rendering never finishes. Interrupts are swallowed and polling continues.
     */
    public void waitForRepaintComplete() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            synchronized (renderingLock) {
                if (!renderingInProgress) {
                    break;
                }
            }
        }
    }

    /**
     * Runs the blocking wait on the RxSchedulers thread pool, then emits a single null and
     * completes.
     */
    public Observable<Void> waitForRepaint() {
        return Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
            Data.this.waitForRepaintBlocking();
            subscriber.onNext(null);
            subscriber.onCompleted();
        }).subscribeOn(RxSchedulers.threadPool());
    }

    /**
     * Returns null while rendering is paused or not yet initialized, or while another gesture is
     * active. The returned state is the token that modifySelected and stopModifyingSelected must
     * receive. renderingLock is taken inside lock here, the same nesting resetPicture causes
     * through invalidate.
     */
    public ModifyingSelectedState startModifyingSelected(PointF point, @ItemModification int modifyType) {
        final ModifyingSelectedState state;
        synchronized (lock) {
            if (renderingDisabled || !isRenderingInitialized() || modifyingState != null) {
                return null;
            }
            state = modifyingState = new ModifyingSelectedState(scene.getSelected(), point, modifyType);
        }
        renderingRequest();
        return state;
    }

    /**
     * Clears the active state without requesting a repaint or rebuilding the picture.
     */
    void forceStopModifyingSelected() {
        synchronized (lock) {
            modifyingState = null;
        }
    }

    public void stopModifyingSelected() {
        stopModifyingSelected(true, null);
    }

    public void stopModifyingSelected(ModifyingSelectedState state) {
        stopModifyingSelected(false, state);
    }

    /**
     * Returns quietly when nothing is active. Otherwise the state is cleared only when forced or
     * when the token matches, yet the repaint request and resetPicture run in both cases. A
     * mismatched token therefore rebuilds the picture and leaves the active state in place.
     */
    private void stopModifyingSelected(boolean force, ModifyingSelectedState state) {
        synchronized (lock) {
            if (modifyingState == null) {
                return;
            }
            if (force || modifyingState == state) {
                modifyingState = null;
            }
        }
        renderingRequest();
        Data.this.resetPicture();
    }

    public ModifyingSelectedState getModifyingSelectedState() {
        synchronized (lock) {
            return modifyingState;
        }
    }

    boolean isModifyingSelected() {
        synchronized (lock) {
            return modifyingState != null;
        }
    }

    public boolean isModifyingSelected(ModifyingSelectedState state) {
        synchronized (lock) {
            return isModifyingSelected() && modifyingState == state;
        }
    }

    /**
     * Ignores null and stale tokens, and setPoint marks the state changed only when the point
     * actually differs.
     */
    public void modifySelected(ModifyingSelectedState state, PointF point) {
        synchronized (lock) {
            if (modifyingState != state || state == null) {
                return;
            }
            state.setPoint(point);
        }
        renderingRequest();
    }

    /**
     * Reloads the current scene, for example to apply new view options.
     */
    public Observable<Integer> setScene(ViewOptions viewOptions) {
        return setScene(scene, viewOptions);
    }

    /**
     * scene and viewOptions are assigned on the caller's thread before subscription. The load
     * itself runs in the background and reports progress 50, 60 and 100.
     */
    public Observable<Integer> setScene(Scene2D scene, ViewOptions viewOptions) {
        this.scene = scene;
        this.viewOptions = viewOptions;
        return RxUtils.<Integer>background(subscriber -> {
            // Serializes concurrent loads, so the pauses and resumes of two calls cannot
            // interleave.
            synchronized (lockSceneLoading) {
                renderingPause();
                subscriber.onNext(50);
                Data.this.waitForDrawablesLoad();
                subscriber.onNext(60);
                Data.this.resetPicture();
                renderingResume();
                // Needed because the invalidate inside resetPicture ran while rendering was
                // disabled, and its request was dropped.
                renderingRequest();
                subscriber.onNext(100);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Polls the first loadable drawable every 10 ms and drops each one once it is loaded. There is
     * no timeout, so a drawable that never loads keeps this thread and lockSceneLoading held. A
     * null scene gives an empty list and returns at once.
     */
    private void waitForDrawablesLoad() {
        final Scene2D scene = this.scene;
        final java.util.List<DrawableEditor> drawables = scene == null ? new ArrayList<>() : scene.getDrawables();
        final List<DrawableEditorLoadable> drawablesLoadable = new ArrayList<>();
        for (DrawableEditor drawableEditor : drawables) {
            if (drawableEditor instanceof DrawableEditorLoadable) {
                drawablesLoadable.add((DrawableEditorLoadable) drawableEditor);
            }
        }

        while (!drawablesLoadable.isEmpty()) {
            if (drawablesLoadable.get(0).getIsLoaded()) {
                drawablesLoadable.remove(0);
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Builds the new rows outside lock and swaps them in under lock, so a frame sees either the
     * old snapshot or the new one in full. Without a scene, the bounds default to 0,0,800,8000 and
     * nothing is selected.
     */
    private void resetPicture() {
        final Scene2D scene = this.scene;
        final java.util.List<DrawableEditor> drawables = scene == null ? new ArrayList<>() : scene.getDrawables();
        final RectF boundsF = scene == null ? new RectF(0, 0, 800, 8000) : scene.getBounds();
        final Item itemSelected = scene == null ? null : scene.getSelected();

        final List<DrawableEditor> drawablesSelected = new ArrayList<>();
        if (itemSelected != null) {
            drawablesSelected.addAll(itemSelected.getDrawableInstanceTreeList());
        }

        final Object[][] drawableSources = new Object[drawables.size()][];
        for (int i = 0; i < drawables.size(); i++) {
            final DrawableEditor drawableEditor = drawables.get(i);
            drawableSources[i] = new Object[]{
                    drawableEditor,
                    drawablesSelected.contains(drawableEditor),
                    drawableEditor.getBounds(new RectF())
            };
        }

        synchronized (lock) {
            this.drawables = drawableSources;
            this.itemSelected = itemSelected;
            // roundOut widens the bounds to whole pixels, so 0.2 to 10.7 becomes 0 to 11.
            boundsF.roundOut(sceneBounds);
            invalidate();
        }
    }

    /**
     * Saves the current view matrix into a bundle.
     */
    public Bundle saveInstanceState() {
        final float[] values = new float[9];
        matrix.getValues(values);
        final Bundle data = new Bundle();
        data.putFloatArray("matrix", values);
        return data;
    }

    /**
     * Expects a bundle from saveInstanceState with nine floats under the key matrix; only the
     * matrix comes back, not zoom or pan state.
     */
    public void restoreInstanceState(Bundle data) {
        matrix.setValues(data.getFloatArray("matrix"));
    }

    /**
     * Converts a screen point to scene units by applying the inverse view matrix and then dividing
     * by density; the given point is overwritten and returned. With an identity matrix and density
     * 1.5, (15, 6) becomes (10, 4).
     */
    public PointF map(PointF pointF) {
        synchronized (matrixTemp) {
            pointsTemp[0] = pointF.x;
            pointsTemp[1] = pointF.y;
            matrix.invert(matrixTemp);
            matrixTemp.mapPoints(pointsTemp);
            pointF.set(pointsTemp[0] / density, pointsTemp[1] / density);
        }
        return pointF;
    }

    /**
     * Reverses map by scaling by density and then applying the matrix, so with the same values
     * (10, 4) becomes (15, 6). The given vector is overwritten and returned.
     */
    public Vector2 unmap(Vector2 vector) {
        synchronized (matrixTemp) {
            pointsTemp[0] = vector.x * density;
            pointsTemp[1] = vector.y * density;
            matrix.mapPoints(pointsTemp);
            vector.set(pointsTemp[0], pointsTemp[1]);
        }
        return vector;
    }

    /**
     * Requires a loaded scene, and rebuilds the snapshot only when the scene reports that the
     * selection changed.
     */
    public void setSelected(Item item) {
        if (scene.setSelected(item)) {
            resetPicture();
        }
    }

    /**
     * Has no scheduler of its own, so it blocks the subscribing thread through two repaint waits
     * of up to about two seconds each. It emits null if no frame stored an image in the meantime.
     */
    public Observable<Bitmap> renderToImage() {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                synchronized (lock) {
                    renderToImage = true;
                    Data.this.renderedImage = null;
                }
                waitForNextRepaintInternal();
                final Bitmap image;
                synchronized (lock) {
                    image = Data.this.renderedImage;
                    renderToImage = false;
                    Data.this.renderedImage = null;
                }
                subscriber.onNext(image);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns the held matrix itself, so a caller that changes it changes the view; the lock
     * guards only the read of the reference.
     */
    public Matrix getMatrix() {
        synchronized (lock) {
            return matrix;
        }
    }

    /**
     * Copies the values into the held matrix instead of keeping the caller's instance.
     */
    public void setMatrix(Matrix matrix) {
        synchronized (lock) {
            this.matrix.set(matrix);
        }
    }

    /**
     * A null matrix means the view's own matrix. The canvas gets that matrix followed by a density
     * scale, so drawables draw in the same scene units that map produces.
     */
    DrawableEditorCanvas setupCanvas(Canvas canvas, Matrix matrix) {
        synchronized (lock) {
            return drawableEditorCanvas.setup(canvas, setCanvasMatrix(canvas, matrix == null ? this.matrix : matrix), viewOptions, getPixelSize());
        }
    }

    private Matrix setCanvasMatrix(Canvas canvas, Matrix matrix) {
        synchronized (lock) {
            canvas.setMatrix(matrix);
            canvas.scale(density, density);
        }
        return matrix;
    }

    /**
     * Waits for the rendering loop to go offline before emptying the snapshot and marking the
     * object disposed.
     */
    public void dispose() {
        renderingStop();
        synchronized (lock) {
            this.drawables = new DrawableEditor[0][0];
            disposed = true;
        }
        scene = null;
    }

    public boolean isDisposed() {
        synchronized (lock) {
            return disposed;
        }
    }

    /**
     * Hands out a canvas to draw on and takes it back; HelperModify's render step reaches it
     * through canvasProvider.
     */
    public interface CanvasProvider {
        Canvas lock();

        void unlock(Canvas canvas);
    }

    /**
     * Token for one gesture: the item and starting point stay fixed, modifySelected updates point,
     * and changed is set at the first differing point.
     */
    public static class ModifyingSelectedState {
        final Item item;
        final PointF point;
        final PointF pointInitial;
        private final int modifyType;
        public final Integer initialRotation;
        boolean changed = false;

        private ModifyingSelectedState(Item item, PointF point, int modifyType) {
            this.item = item;
            this.point = new PointF(point.x, point.y);
            pointInitial = new PointF(point.x, point.y);
            this.modifyType = modifyType;
            // Captured only for rotation with a non-null item; the cast truncates, so a rotation
            // of 45.9 is stored as 45.
            initialRotation = item == null || !isRotating() ? null : (int) item.getLayout(new ItemLayout()).getRotationY();
        }

        private void setPoint(PointF pointSelectedMove) {
            if (!this.point.equals(pointSelectedMove)) {
                this.point.set(pointSelectedMove);
                this.changed = true;
            }
        }

        public boolean isMoving() {
            return modifyType == MODIFY_ITEM_MOVE;
        }

        public boolean isRotating() {
            return modifyType == MODIFY_ITEM_ROTATE;
        }

        /**
         * True for the five resize codes; move and rotate fall outside it.
         */
        public boolean isResizing() {
            return modifyType == MODIFY_ITEM_RESIZE_X_FROM_RIGHT || modifyType == MODIFY_ITEM_RESIZE_X_FROM_LEFT || modifyType == MODIFY_ITEM_RESIZE_Y_FROM_TOP || modifyType == MODIFY_ITEM_RESIZE_Y_FROM_BOTTOM || modifyType == MODIFY_ITEM_RESIZE_XY_FROM_TOP_LEFT;
        }

        @ItemModification
        public int getModifyType() {
            return modifyType;
        }

        boolean isChanged() {
            return changed;
        }
    }
}
