package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.common.math.LineSegment;

/**
 * The plane a model's faces lie in, in plan units, with a sublayer that orders coplanar faces.
 * Horizontal planes face up and their d is the height; a wall segment gives the vertical plane
 * through it, its normal turned to a fixed side so both directions of one line give the same
 * plane, and d the offset along that normal. Equal planes are compared to 0.001.
 */
public class RenderPlane {
    /**
     * Values are compared in thousandths: 0.0004 rounds to 0 and matches 0.0, while 0.0006 rounds
     * to 1 and does not.
     */
    private static final float PRECISION = 1000f;

    public final int sublayer;
    private final Plane plane;

    public RenderPlane(float height, int sublayer) {
        this.sublayer = sublayer;
        // The normal is straight up and d is the height.
        this.plane = new Plane(new Vector3(0, 1, 0), height);
    }

    public RenderPlane(LineSegment segment, Vector2 origin, int sublayer) {
        this.sublayer = sublayer;
        final Vector2 direction = segment.getDirection();
        // (-dy, 0, dx) turns the direction a quarter in the plan, with plan y on 3D z. Direction
        // (1, 0) gives normal (0, 0, 1).
        final Vector3 normal = new Vector3(-direction.y, 0, direction.x).nor();
        // Flipped so that x ≥ 0, and z > 0 when x is 0. Directions (1, 0) and (-1, 0) both end
        // with normal (0, 0, 1).
        if (normal.x < 0 || normal.x == 0 && normal.z < 0) {
            normal.scl(-1);
        }
        // d is the normal dotted with the segment start moved by origin.
        final float d = normal.x * (segment.getStart().x + origin.x) + normal.z * (segment.getStart().y + origin.y);
        this.plane = new Plane(normal, d);
    }

    public Plane getPlane() {
        return plane;
    }

    /**
     * equals and hashCode round the same way, so equal planes hash alike.
     */
    private static int round(float value) {
        return Math.round(value * PRECISION);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RenderPlane)) return false;
        final RenderPlane that = (RenderPlane) o;
        return sublayer == that.sublayer
                && round(plane.normal.x) == round(that.plane.normal.x)
                && round(plane.normal.y) == round(that.plane.normal.y)
                && round(plane.normal.z) == round(that.plane.normal.z)
                && round(plane.d) == round(that.plane.d);
    }

    @Override
    public int hashCode() {
        int result = sublayer;
        result = 31 * result + round(plane.normal.x);
        result = 31 * result + round(plane.normal.y);
        result = 31 * result + round(plane.normal.z);
        result = 31 * result + round(plane.d);
        return result;
    }
}
