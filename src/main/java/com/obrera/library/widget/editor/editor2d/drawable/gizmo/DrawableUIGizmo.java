/*
 * Draws the selection gizmo around the selected item and hit-tests its handles. setup rebuilds the
 * outline path and the handle geometry only when the shared GizmoState reports a change, then
 * stores the union of path and handle bounds, which contains and pointOnPart use.
 * setActiveModification records the part being dragged. That choice changes the outline, which
 * gains dimension markers on the sides being resized, and limits what draw shows.
 */
package com.obrera.library.widget.editor.editor2d.drawable.gizmo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.Rectangle;
import com.obrera.library.widget.editor.editor2d.Scene2D;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorCanvas;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditorUI;
import com.obrera.library.widget.editor.editor2d.painter.Data;

public class DrawableUIGizmo implements DrawableEditorUI {

    private final Vector2 temp = new Vector2();
    private final Vector2 tempLine = new Vector2();
    private final Vector2 tempInnerStart = new Vector2();
    private final Vector2 tempInnerEnd = new Vector2();
    private final Vector2 tempLineStart = new Vector2();
    private final Vector2 tempLineEnd = new Vector2();
    private final Vector2 tempBorder = new Vector2();

    private final RectF bounds = new RectF();
    private final GizmoState state = new GizmoState();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    // part ids: 20/21 resize horizontally, 30/31 resize vertically, 40 resizes both, 10 rotates
    private final GizmoHandle[] handles = new GizmoHandle[]{
            new GizmoHandleResize(20, null),
            new GizmoHandleResize(21, null),
            new GizmoHandleResize(30, null),
            new GizmoHandleResize(31, null),
            new GizmoHandleResize(40, 0),
            new GizmoHandleRotate(10, 1)};

    public DrawableUIGizmo() {
        paint.setColor(0xFF00B368);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void setup(final Data painterData, final Scene2D scene, final Item selected, final boolean moving) {

        // When update returns false, the path, bounds and handles from the previous setup stay in
        // use.
        if (state.update(painterData, selected)) {

            paint.setStrokeWidth(state.pixelSize * 2);

            path.reset();
            // The outline starts at the end point of the bottom side; the five calls then add the
            // sides in the order bottom, left, top, right, bottom.
            path.moveTo(state.box.getSideEnd(Rectangle.Side.Bottom, temp).x, temp.y);

            setupSidePath(
                    Rectangle.Side.Bottom,
                    true,
                    null);

            // While a vertical resize (30, 31 or 40) is active the left side carries a marker as
            // long as the item height on canvas; a horizontal resize puts the width marker on the
            // top side.
            setupSidePath(
                    Rectangle.Side.Left,
                    false,
                    isResizingY() ? state.sizeOnCanvas.y : null);

            setupSidePath(
                    Rectangle.Side.Top,
                    false,
                    isResizingX() ? state.sizeOnCanvas.x : null);

            setupSidePath(
                    Rectangle.Side.Right,
                    true,
                    null);

            setupSidePath(
                    Rectangle.Side.Bottom,
                    true,
                    null);

            path.computeBounds(bounds, true);

            final boolean isWindow = selected instanceof ItemWindow;

            // Handles only recompute when the state version changed since their last setup, so
            // these positions take effect once per change.
            getHandleResize(31).setup(state, state.box.getSideCenter(Rectangle.Side.Top, temp));
            getHandleResize(30).setup(state, state.box.getSideCenter(Rectangle.Side.Bottom, temp));
            // Windows get no horizontal or corner resize handle and doors get no rotate handle;
            // disabled handles are neither drawn nor hit-tested.
            getHandleResize(21).setup(state, state.box.getSideCenter(Rectangle.Side.Left, temp)).setDisabled(isWindow);
            getHandleResize(20).setup(state, state.box.getSideCenter(Rectangle.Side.Right, temp)).setDisabled(isWindow);
            getHandleResize(40).setup(state, state.box.getSideStart(Rectangle.Side.Right, temp)).setDisabled(isWindow);
            getHandleResize(10).setup(state, state.box.getSideEnd(Rectangle.Side.Right, temp)).setDisabled(state.item instanceof ItemDoor);

            for (final GizmoHandle handle : handles)
                bounds.union(handle.bounds);
        }
    }

    private boolean isResizingX() {
        // activeModification is a boxed Integer, so equals compares values, and null means no
        // handle is being dragged.
        return state.activeModification != null && (
                state.activeModification.equals(20) ||
                        state.activeModification.equals(21) ||
                        state.activeModification.equals(40));
    }

    private boolean isResizingY() {
        return state.activeModification != null && (
                state.activeModification.equals(31) ||
                        state.activeModification.equals(30) ||
                        state.activeModification.equals(40));
    }

    private void setupSidePath(final Rectangle.Side side, final boolean staticSize, final Float customSize) {

        if (staticSize) {
            state.box.getSideEnd(side, tempLineStart);
            state.box.getSideStart(side, tempLineEnd);
        }
        else {
            state.box.getSideEnd(side, tempLineEnd);
            state.box.getSideStart(side, tempLineStart);
        }

        if (customSize == null) {
            path.lineTo(tempLineEnd.x, tempLineEnd.y);
        }
        else {

            // With a marker, the side becomes a line up to a gap before the marker, a tick at each
            // marker end, the marker itself, then a line from a gap after it to the side's end.
            tempLine.set(tempLineEnd).sub(tempLineStart);

            // At pixelSize 2 the gap is 12 units and each tick is 24 units long, 12 on each side
            // of the line.
            final float gap = state.pixelSize * 6;
            final float borderSize = state.pixelSize * 12;

            // The marker starts at the side midpoint minus half its length along the side; a side
            // from (0,0) to (100,0) with size 40 gives a marker from (30,0) to (70,0).
            tempInnerStart.set(tempLine).scl(0.5f)
                    .sub(temp.set(tempLine).nor().scl(customSize / 2))
                    .add(tempLineStart);

            tempInnerEnd.set(tempInnerStart).add(temp.set(tempLine).nor().scl(customSize));

            path.lineTo(temp.set(tempLine).nor().scl(-gap).add(tempInnerStart).x, temp.y);
            // rotate90 turns half the tick length perpendicular to the side, so subtracting and
            // adding it gives both ends of a tick.
            tempBorder.set(tempLine).nor().scl(borderSize / 2).rotate90(1);
            path.moveTo(temp.set(tempInnerStart).sub(tempBorder).x, temp.y);
            path.lineTo(temp.set(tempInnerStart).add(tempBorder).x, temp.y);
            path.moveTo(temp.set(tempInnerEnd).sub(tempBorder).x, temp.y);
            path.lineTo(temp.set(tempInnerEnd).add(tempBorder).x, temp.y);
            path.moveTo(tempInnerStart.x, tempInnerStart.y);
            path.lineTo(tempInnerEnd.x, tempInnerEnd.y);
            // Starting with moveTo leaves the gap after the marker empty; the gap before it comes
            // from stopping the line short of the marker.
            path.moveTo(temp.set(tempLine).nor().scl(gap).add(tempInnerEnd).x, temp.y);
            path.lineTo(tempLineEnd.x, tempLineEnd.y);
        }
    }

    private GizmoHandleResize getHandleResize(final int part) {
        return (GizmoHandleResize) getHandle(part);
    }

    private GizmoHandle getHandle(final int part) {
        for (final GizmoHandle handle : handles)
            if (handle.part == part)
                return handle;
        throw new RuntimeException("GizmoHandle missing: " + part);
    }

    private void drawBox(final Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void draw(final DrawableEditorCanvas editorCanvas, final boolean moving, final Item item) {

        if (state.item != null) {

            final Integer active = state.activeModification;
            final Canvas canvas = editorCanvas.canvas;

            // the box is hidden while rotating
            if (active == null || !active.equals(10))
                drawBox(canvas);

            // While a part is active only that handle is drawn, marked active; otherwise every
            // enabled handle is drawn idle.
            for (final GizmoHandle handle : handles)
                if (!handle.isDisabled() && (active == null || active.equals(handle.part)))
                    handle.draw(canvas, active != null && active.equals(handle.part));
        }
    }

    @Override
    public RectF getBounds(final RectF rect) {

        rect.set(bounds);

        return rect;
    }

    @Override
    public boolean contains(final PointF point) {
        // Before the first successful update there is no item, so nothing is hit.
        return state.item != null && bounds.contains(point.x, point.y);
    }

    public Integer pointOnPart(final PointF point) {

        // The overall bounds are checked first; among enabled handles whose bounds hold the point,
        // the one earliest in the handles array wins.
        if (contains(point))
            for (final GizmoHandle handle : handles)
                if (!handle.isDisabled() && handle.bounds.contains(point.x, point.y))
                    return handle.part;

        return null;
    }

    public void setActiveModification(final Integer activeModification) {
        this.state.setActiveModification(activeModification);
    }

    @Override
    public void layout(final ItemLayout layout) {
    }

    public static Rectangle getItemBox(
            final Rectangle box, final float pixelSizeScalar, final Vector2 position,
            final Vector2 size, final float rotation) {

        // Padding is twice the larger of 10 and 20 times the scalar, and each side is at least 75
        // times the scalar: with scalar 1 and size (20, 100) the box is 75 by 140 before rotation
        // and translation.
        final float padding = Math.max(10f, 20f * pixelSizeScalar) * 2;
        final float width = 75f * pixelSizeScalar;

        box.set(
                Math.max(width, size.x + padding),
                Math.max(width, size.y + padding)
        );

        box.rotate(rotation);
        box.translate(position);

        return box;
    }

    public static Vector2 getItemSize(final Item item, final ItemLayout layout, final Vector2 out) {

        // For a window the size is read again with the flag false and its y is scaled by the
        // layout's X scale, overwriting the first result.
        item.getSize(out, true);

        if (item instanceof ItemWindow)
            item.getSize(out, false).y *= layout.getScaleX();

        return out;
    }

    @Override
    public int getLevel() {
        return 665;
    }
}
