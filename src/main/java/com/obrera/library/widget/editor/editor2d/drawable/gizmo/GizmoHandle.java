/*
 * Base for the gizmo's handles, each with a part number, a path, hit bounds and a disabled flag.
 * setup calls setupInternal only when the GizmoState version differs from the one last seen, which
 * starts at -1.
 */
package com.obrera.library.widget.editor.editor2d.drawable.gizmo;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;

abstract class GizmoHandle {

    static final int ICON_ARROW = 0;
    static final int ICON_ROTATE = 1;

    protected final int part;
    protected final Path path = new Path();
    protected final RectF bounds = new RectF();

    private boolean disabled = false;
    private long stateVersion = -1;

    GizmoHandle(final int part) {
        this.part = part;
    }

    GizmoHandle setup(final GizmoState state, final Vector2 position) {

        if (stateVersion != state.getVersion()) {
            stateVersion = state.getVersion();
            setupInternal(state, position);
        }

        return this;
    }

    void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    boolean isDisabled() {
        return disabled;
    }

    abstract protected void draw(final Canvas canvas, final boolean active);

    abstract protected void setupInternal(final GizmoState state, final Vector2 position);

    int getAngleForUser(float rotation) {

        // Negates the rotation and wraps it into 0..359: 30 gives 330, -90 gives 90, and 0, 360 or
        // 359.6 give 0.
        rotation %= 360;

        final float angle = Math.round((rotation >= 0 ? 360 : 0) - rotation);

        return angle == 360 || angle == 0 ? 0 : (int) angle;
    }
}
