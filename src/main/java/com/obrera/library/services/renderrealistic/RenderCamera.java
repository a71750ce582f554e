package com.obrera.library.services.renderrealistic;

import com.badlogic.gdx.math.Vector3;

/**
 * Camera of a realistic render in plan units, with y up: the eye position, the point it looks at
 * and the field of view in degrees. The vectors are copied.
 */
public class RenderCamera {
    public final Vector3 position;
    public final Vector3 direction;
    public final float fov;

    public RenderCamera(Vector3 position, Vector3 direction, float fov) {
        // Copied so later changes to the caller's vectors do not move this camera; the fields are
        // final but the vectors stay mutable.
        this.position = new Vector3(position);
        this.direction = new Vector3(direction);
        this.fov = fov;
    }

    /**
     * The camera as seven floats (position, direction, field of view), as it travels in a Bundle.
     */
    public float[] toArray() {
        // Order matters: 0 to 2 position, 3 to 5 direction, 6 field of view; fromArray reads the
        // same order.
        return new float[]{position.x, position.y, position.z, direction.x, direction.y, direction.z, fov};
    }

    /**
     * Null for an array that holds no camera.
     */
    public static RenderCamera fromArray(float[] values) {
        // Values after the seventh are ignored.
        if (values == null || values.length < 7) {
            return null;
        }
        return new RenderCamera(new Vector3(values[0], values[1], values[2]), new Vector3(values[3], values[4], values[5]), values[6]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RenderCamera)) return false;
        RenderCamera that = (RenderCamera) o;
        // Exact float comparison, no tolerance.
        return fov == that.fov && position.equals(that.position) && direction.equals(that.direction);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares.
        return 31 * (31 * position.hashCode() + direction.hashCode()) + Float.floatToIntBits(fov);
    }

    @Override
    public String toString() {
        return "RenderCamera(" + position + ", " + direction + ", " + fov + ")";
    }
}
