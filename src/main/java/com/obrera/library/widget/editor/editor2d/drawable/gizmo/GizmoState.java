/*
 * Keeps the selected item's rotation, scale, position and sizes from its layout, with the values
 * derived from them, so the gizmo handles can share them. update recomputes only when something
 * changed and then bumps a version number that callers can compare. Only ItemNs and ItemPr items
 * are accepted.
 */
package com.obrera.library.widget.editor.editor2d.drawable.gizmo;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.Rectangle;
import com.obrera.library.widget.editor.editor2d.painter.Data;

// Cached layout data of the selected item, shared by the gizmo handles
class GizmoState {

    Item item = null;
    float rotation = 0;
    int rotationInitial = 0;
    Vector2 position = new Vector2(), size = new Vector2(), sizeOnCanvas = new Vector2(), sizeForUser = new Vector2();
    float pixelSize = 1;
    final Rectangle box = new Rectangle();

    private final Vector2 scale = new Vector2(1, 1);
    private final Vector2 tempVector = new Vector2();
    private final ItemLayout layout = new ItemLayout();
    private final Vector3 tempVector3 = new Vector3();

    Integer activeModification = null;

    private long version = 0;
    private boolean dirty = true;

    private Integer nextActiveModification = null;

    /**
     * The new mode is stored and only takes effect at the next update, which is forced to
     * recompute.
     */
    void setActiveModification(Integer activeModification) {
        nextActiveModification = activeModification;
        dirty = true;
    }

    long getVersion() {
        return version;
    }

    /**
     * Returns true only when the cached values were recomputed; for other item types it clears
     * item and returns false.
     */
    boolean update(Data data, Item item) {

        if (!(item instanceof ItemNs) && !(item instanceof ItemPr)) {
            this.item = null;
            return false;
        }

        float pixelSize = data.getPixelSize();

        // Skips the work when not dirty, the item and pixel size are the same and the layout's
        // rotation, scale and position all equal the cached ones.
        if (!dirty && this.item == item && pixelSize == this.pixelSize) {

            getLayout(item);

            if (layout.getRotationY() == rotation && layout.getScale(tempVector).equals(scale) && layout.getPosition(tempVector).equals(position)) {
                return false;
            }
        }

        activeModification = nextActiveModification;

        final Data.ModifyingSelectedState modifyingSelectedState = data.getModifyingSelectedState();

        // The start angle comes from the editor's modifying state only during a rotation,
        // otherwise 0.
        rotationInitial = modifyingSelectedState != null && modifyingSelectedState.isRotating() ? modifyingSelectedState.initialRotation.intValue() : 0;
        this.pixelSize = pixelSize;
        this.item = item;

        getLayout(item);

        rotation = layout.getRotationY();
        layout.getScale(scale);
        layout.getPosition(position);

        DrawableUIGizmo.getItemSize(item, layout, sizeOnCanvas);
        DrawableUIGizmo.getItemSize(item, layout, size);

        sizeForUser.set(size);

        // For ItemNs the size shown to the user is the item's own x and y size scaled by the
        // layout, not the canvas size.
        if (item instanceof ItemNs) {
            sizeForUser.set(((ItemNs) item).getSize(tempVector3).x, tempVector3.y);
            // For a window, y is set to x times the x scale.
            if (item instanceof ItemWindow) {
                sizeForUser.y = sizeForUser.x * layout.getScaleX();
            } else {
                sizeForUser.scl(layout.getScaleX(), layout.getScaleY());
            }
        }

        DrawableUIGizmo.getItemBox(box, pixelSize, position, size, rotation);

        dirty = false;
        // The counter grows once per recompute, so a changed version means new data.
        version++;

        return true;
    }

    private void getLayout(Item item) {
        if (item instanceof ItemDoor) {
            ((ItemDoor) item).getLayoutWithOffset(layout, false);
        } else {
            item.getLayout(layout);
        }
    }
}
