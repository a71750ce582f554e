/*
 * Holds an item's transform: scale, position and rotation as 3D vectors plus a flip mode, with
 * setters that return this for chaining and getters that write into a caller-supplied vector.
 * Two-component setters change only x and y, leaving z as it was. Static helpers convert values to
 * and from 3D scale by a factor of 100.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ItemLayout {

    /**
     * Horizontal and vertical each have their own value, and both together use a fourth value that
     * both isFlipped checks accept.
     */
    private static final int FLIP_NONE = 0;
    private static final int FLIP_HORIZONTAL = 1;
    private static final int FLIP_VERTICAL = 2;
    private static final int FLIP_HORIZONTAL_VERTICAL = 3;

    /**
     * to3DScale divides by this factor and from3DScale multiplies by it, so 250 becomes 2.5 and
     * back again.
     */
    private static final float SCALE_3D = 100;

    /**
     * Scale starts at identity; position and rotation start as separate zero vectors copied from
     * Vector3.Zero.
     */
    private final Vector3 scale = new Vector3(1, 1, 1);
    private final Vector3 position = new Vector3(Vector3.Zero);
    private final Vector3 rotation = new Vector3(Vector3.Zero);

    private @Flip
    int flip = FLIP_NONE;

    /**
     * Copies component values and flip from another layout; no vectors are shared afterwards.
     */
    public ItemLayout set(ItemLayout layout) {
        scale.set(layout.scale);
        position.set(layout.position);
        rotation.set(layout.rotation);
        flip = layout.flip;
        return this;
    }

    public ItemLayout setPosition(Vector2 position) {
        this.position.x = position.x;
        this.position.y = position.y;
        return this;
    }

    public ItemLayout setPosition(float x, float y) {
        this.position.x = x;
        this.position.y = y;
        return this;
    }

    public ItemLayout setPosition(float x, float y, float z) {
        position.set(x, y, z);
        return this;
    }

    public ItemLayout setPositionZ(float z) {
        position.z = z;
        return this;
    }

    /**
     * Keeps the current z scale.
     */
    public ItemLayout setScale(float x, float y) {
        return setScale(x, y, scale.z);
    }

    public ItemLayout setScale(float x, float y, float z) {
        scale.set(x, y, z);
        return this;
    }

    public ItemLayout setRotation(float x, float y, float z) {
        rotation.set(x, y, z);
        return this;
    }

    public ItemLayout setRotationX(float rotation) {
        this.rotation.x = rotation;
        return this;
    }

    public ItemLayout setRotationY(float rotation) {
        this.rotation.y = rotation;
        return this;
    }

    public ItemLayout setFlip(@Flip int flip) {
        this.flip = flip;
        return this;
    }

    /**
     * Maps the two booleans onto the four flip values; false, false resets to none.
     */
    public ItemLayout setFlip(boolean horizontal, boolean vertical) {
        if (horizontal && vertical) {
            flip = FLIP_HORIZONTAL_VERTICAL;
        } else if (horizontal) {
            flip = FLIP_HORIZONTAL;
        } else if (vertical) {
            flip = FLIP_VERTICAL;
        } else {
            flip = FLIP_NONE;
        }
        return this;
    }

    /**
     * Writes x and y into out and returns it, so one vector can be reused across calls.
     */
    public Vector2 getPosition(Vector2 out) {
        return out.set(position.x, position.y);
    }

    public Vector3 getPosition(Vector3 out) {
        return out.set(position);
    }

    public float getPositionX() {
        return position.x;
    }

    public float getPositionY() {
        return position.y;
    }

    public float getPositionZ() {
        return position.z;
    }

    public Vector2 getScale(Vector2 out) {
        return out.set(scale.x, scale.y);
    }

    public Vector3 getScale(Vector3 out) {
        return out.set(scale);
    }

    public float getScaleX() {
        return scale.x;
    }

    public float getScaleY() {
        return scale.y;
    }

    public float getScaleZ() {
        return scale.z;
    }

    public float getRotationY() {
        return rotation.y;
    }

    public Vector3 getRotation(Vector3 out) {
        return out.set(rotation);
    }

    @Flip
    public int getFlip() {
        return flip;
    }

    /**
     * True for horizontal-only and for both; vertical-only and none give false.
     */
    public boolean isFlippedHorizontally() {
        return flip == FLIP_HORIZONTAL || flip == FLIP_HORIZONTAL_VERTICAL;
    }

    public boolean isFlippedVertically() {
        return flip == FLIP_VERTICAL || flip == FLIP_HORIZONTAL_VERTICAL;
    }

    /**
     * Scales the given vector in place and returns that same instance, as libGDX scl does; the
     * float overloads leave their argument alone.
     */
    public static Vector3 from3DScale(Vector3 position) {
        return position.scl(SCALE_3D);
    }

    public static Vector3 to3DScale(Vector3 position) {
        return position.scl(1f / SCALE_3D);
    }

    public static Vector2 to3DScale(Vector2 scale) {
        return scale.scl(1f / SCALE_3D);
    }

    public static float from3DScale(float scale) {
        return scale * SCALE_3D;
    }

    public static float to3DScale(float scale) {
        return scale / SCALE_3D;
    }

    /**
     * Marker annotation kept only in source, applied to flip values and parameters.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Flip {
    }

    public static enum FieldScale {
        WIDTH,
        HEIGHT,
        DEPTH
    }
}
