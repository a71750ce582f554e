/*
 * Drives one selected-item gesture from the drawing side, one frame at a time. execute takes the
 * active state from Data and keeps it. On the first frame it starts the move, resize or rotate
 * helper chosen by the state's type, and passes that helper's items to the render helper. Later
 * frames feed each new pointer position to that helper and redraw through the canvas provider.
 * isFinishing notices when Data no longer holds the kept state, stops all four helpers and drops
 * it, so the next gesture starts fresh.
 */
package com.obrera.library.widget.editor.editor2d.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.obrera.library.model.item.Item;

class HelperModify {
    private HelperModifyMove helperMove = new HelperModifyMove();
    private HelperModifyRender helperRender = new HelperModifyRender();
    private HelperModifyRotate helperRotate = new HelperModifyRotate();
    private HelperModifyResize helperResize = new HelperModifyResize();
    /**
     * Copy of the pointer taken under data.lock, so the helpers work on a point that input cannot
     * change during a frame.
     */
    private PointF dataPoint = new PointF();
    private Data.ModifyingSelectedState modifyingState = null;

    boolean canExecute(Data data) {
        return modifyingState != null || data.isModifyingSelected();
    }

    boolean isFinishing(Data data) {
        if (modifyingState != null && !data.isModifyingSelected(modifyingState)) {
            helperRender.stop();
            helperMove.stop();
            helperRotate.stop();
            helperResize.stop();
            modifyingState = null;
            return true;
        }
        return false;
    }

    void execute(Data data, Canvas canvas, Bitmap image, Painter painter) {
        synchronized (data.lock) {
            if (modifyingState == null) {
                modifyingState = data.getModifyingSelectedState();
            }
            if (modifyingState == null) {
                return;
            }
        }
        if (!getHelperInitialized(modifyingState)) {
            // Runs while the chosen helper reports itself uninitialized, normally once per
            // gesture.
            helperRender.start(modifyingState.item, canvas, data, helperStart(modifyingState, data));
            if (modifyingState.isMoving()) {
                // Seeds a move with its starting position.
                dataPoint.set(modifyingState.pointInitial);
            }
        }

        //Update the point location
        synchronized (data.lock) {
            if (!dataPoint.equals(modifyingState.point)) {
                dataPoint.set(modifyingState.point);
            }
        }
        // Redraws only after the pointer has moved at least once, as recorded by isChanged.
        if (getHelperInitialized(modifyingState)) {
            if (modifyingState.isChanged()) {
                helperExecute(modifyingState);
                helperRender.move(image, data.canvasProvider, data, painter);
            }
        }

    }

    private boolean getHelperInitialized(Data.ModifyingSelectedState modifyingState) {
        return modifyingState.isRotating() ? helperRotate.getInitialized() :
                modifyingState.isResizing() ? helperResize.getInitialized() :
                helperMove.getInitialized();
    }

    private void helperExecute(Data.ModifyingSelectedState modifyingState) {
        if (modifyingState.isMoving()) {
            helperMove.execute(dataPoint);
        } else if (modifyingState.isRotating()) {
            helperRotate.execute(dataPoint);
        } else if (modifyingState.isResizing()) {
            helperResize.execute(dataPoint);
        }
    }

    /**
     * Any type that is neither move nor resize falls through to rotation.
     */
    private Item[] helperStart(Data.ModifyingSelectedState modifyingState, Data data) {
        if (modifyingState.isMoving()) {
            return helperMove.start(data.scene, modifyingState.item, modifyingState.pointInitial, data.viewOptions);
        }
        if (modifyingState.isResizing()) {
            return helperResize.start(modifyingState.item, modifyingState.pointInitial, modifyingState.getModifyType(), data.viewOptions);
        }
        return helperRotate.start(modifyingState.item, modifyingState.pointInitial);
    }
}
