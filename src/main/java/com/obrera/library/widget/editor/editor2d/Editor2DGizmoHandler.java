/*
 * Handles touches on the resize and rotate gizmo of the selected item. On down, a hit on a gizmo
 * part opens a painter modification for that part and tells the helper whether rotation or
 * resizing begins. Moves then modify the item, and up or cancel closes the modification and sends
 * the matching end call. state is the open modification, and Editor2D reads it through
 * isInProgress to keep pinch zoom out while it is open.
 */
package com.obrera.library.widget.editor.editor2d;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.obrera.library.model.item.Item;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorUI;
import com.obrera.library.widget.editor.editor2d.drawable.gizmo.DrawableUIGizmo;
import com.obrera.library.widget.editor.editor2d.painter.Data;
import com.obrera.library.widget.editor.helper.HelperEditor;

class Editor2DGizmoHandler {

    /**
     * Index of the gizmo part under the down point, as returned by pointOnPart; 10 means rotation.
     */
    private Integer activeModification = null;
    private Data.ModifyingSelectedState state = null;

    boolean isInProgress() {

        return state != null;
    }

    boolean handle(Scene2D scene, Data painterData, int action, PointF pointEventOnScene, HelperEditor helper) {
        {
            final Item item = scene == null ? null : scene.getSelected();
            if (item == null) {
                return false;
            }
            final DrawableUIGizmo gizmo = getGizmo(scene);
            if (gizmo == null) {
                return false;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                activeModification = gizmo.pointOnPart(pointEventOnScene);
                // A down that misses every part falls through; with no open state it returns
                // false, so Editor2D treats it as an item drag or pan.
                if (activeModification != null) {
                    gizmo.setActiveModification(activeModification);
                    state = painterData.startModifyingSelected(pointEventOnScene, activeModification);
                    // modification 10 is the rotation handle
                    if (activeModification == 10) {
                        helper.rotateStart(true);
                    } else {
                        helper.resizeStart();
                    }
                    return true;
                }
            }

            // Later events are consumed only while a modification is open.
            if (state == null) {
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    gizmo.setActiveModification(null);
                    painterData.stopModifyingSelected(state);
                    if (activeModification != null) {
                        if (activeModification == 10) {
                            helper.rotateEnd();
                        } else {
                            helper.resizeEnd();
                        }
                    }
                    activeModification = null;
                    state = null;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    painterData.modifySelected(state, pointEventOnScene);
                    return true;
            }

            return false;
        }
    }

    /**
     * Returns the first gizmo among the scene's UI drawables, or null if there is none.
     */
    private DrawableUIGizmo getGizmo(Scene2D scene) {

        final DrawableEditorUI[] ui = scene == null ? null : scene.getDrawablesUI();
        if (ui != null) {
            for (DrawableEditorUI t : ui) {
                if (t instanceof DrawableUIGizmo) {
                    return (DrawableUIGizmo) t;
                }
            }
        }
        return null;
    }
}
