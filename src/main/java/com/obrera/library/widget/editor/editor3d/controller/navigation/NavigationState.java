/*
 * Holds a camera orbit as a position and a target point, guarded by one lock, and keeps the
 * distance between them clamped to per-device limits. Callers rotate, pan, zoom or set values
 * through package methods. Most moves first read the current distance and direction, then rebuild
 * the position or the target from them. Spherical angles (latitude from straight down, heading in
 * the horizontal plane) convert to and from the direction, so the view can orbit within latitude
 * bounds. setToCamera copies the state to a libGDX Camera, and the state is saved to or restored
 * from an Android Bundle as six floats.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;
import android.os.Bundle;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3D;

/**
 * Stores state of the navigation:
 * - position of the camera<br>
 * - target of the camera (the direction is the normalized difference between target and position)
 *
 * <p>Manages movement(take into account all the possible limiters):
 * - set exact position/target<br>
 * - set change through delta<br>
 *
 * <p>Store any state details:
 * - bundle support
 */
public class NavigationState {

    private static final Vector2 AXIS2_X = new Vector2(1, 0);
    private static final Vector2 AXIS2_Y = new Vector2(0, 1);
    /**
     * Used with the X axis in getDirectionMoveForward: a direction perpendicular to both has zero
     * x and zero z, so it points straight up or down.
     */
    private static final Vector3 VECTOR_101 = new Vector3(1, 0, 1);
    private static final Vector3 DEFAULT_TARGET = new Vector3(0, 180, 0);

    /**
     * One monitor guards every read and write; Java monitors are reentrant, so locked methods can
     * call each other freely.
     */
    private final Object lock = new Object();

    private final Vector3 position = new Vector3();
    private final Vector3 target = new Vector3();
    private final Vector3 defaultPosition;
    /**
     * Minimum and maximum distance from the target; getDistanceFromTarget and
     * setDistanceFromTarget clamp to this range.
     */
    private final float[] distanceLimits;

    public NavigationState(Context context) {

        final float scale = Scene3D.getCameraDistanceScale(context);

        // With scale 1 the offset (-500, 707, 500) is about 1000 long, so the default camera sits
        // roughly 1000 units from the target, inside the 30 to 2500 range.
        defaultPosition = new Vector3(-500, 707, 500).scl(scale).add(DEFAULT_TARGET);
        distanceLimits = new float[] {
            30 * scale,
            2500 * scale
        };

        reset();
    }

    public NavigationState(NavigationState navigationState) {

        position.set(navigationState.position);
        target.set(navigationState.target);
        // Shares the same default position and limits objects rather than copying them; neither is
        // changed after construction.
        defaultPosition = navigationState.defaultPosition;
        distanceLimits = navigationState.distanceLimits;
    }

    public Bundle toBundle() {

        final Bundle state = new Bundle();

        synchronized (lock) {
            // Order is position x, y, z, then target x, y, z; fromBundle reads them back in the
            // same order.
            state.putFloatArray(KEY_DATA, new float[] {
                position.x,
                position.y,
                position.z,
                target.x,
                target.y,
                target.z
            });
        }

        return state;
    }

    public void fromBundle(Bundle state) {

        if (state == null || !state.containsKey(KEY_DATA)) {
            return;
        }

        final float[] state_data = state.getFloatArray(KEY_DATA);

        // Missing or wrongly sized data leaves the current state untouched.
        if (state_data == null || state_data.length != 6) {
            return;
        }

        synchronized (lock) {
            position.set(state_data[0], state_data[1], state_data[2]);
            target.set(state_data[3], state_data[4], state_data[5]);
        }
    }

    public void reset() {

        synchronized (lock) {
            target.set(DEFAULT_TARGET);
            position.set(defaultPosition);
        }
    }

    // make rotation around target, where angle (degrees) and axis define the rotation
    void rotateAroundTarget(float angle, Vector3 axis) {
        synchronized (lock) {
            // The offset from position to target is rotated and the position is placed behind the
            // fixed target. The offset uses the clamped distance, so a camera closer than the
            // minimum is also pushed out to it.
            getDirection(temp2).scl(getDistanceFromTarget()).rotate(axis, angle);
            position.set(target).sub(temp2);
        }
    }

    // make rotation around position, where angle (degrees) and axis define the rotation
    void rotateAroundPosition(float angle, Vector3 axis) {
        synchronized (lock) {
            // Same rotation, but here the position stays fixed and the target moves.
            getDirection(temp2).scl(getDistanceFromTarget()).rotate(axis, angle);
            target.set(position).add(temp2);
        }
    }

    /** Return the current position without taking the distance from the target into the equation. */
    void getRawPositionAndTarget(Vector3 position, Vector3 target) {
        synchronized (lock) {
            position.set(this.position);
            target.set(this.target);
        }
    }

    /** Set the current position without taking limits in the equation. */
    void setRawPositionAndTarget(Vector3 position, Vector3 target) {
        synchronized (lock) {
            this.position.set(position);
            this.target.set(target);
        }
    }

    void setPosition(Vector3 position) {
        synchronized (lock) {
            // The distance must be read before getDirection(temp), because getDistanceFromTarget
            // also writes temp.
            float distance = getDistanceFromTarget();
            getDirection(temp);
            // The target is carried along with the same direction and distance, so this pans
            // without changing the view angle.
            target.set(this.position.set(position)).add(temp.scl(distance));
        }
    }

    void setTarget(float x, float y) {
        synchronized (lock) {
            // The y argument sets world z; the target's height is kept.
            temp2.set(target).x = x;
            temp2.z = y;
            setTarget(temp2);
        }
    }

    void setY(float y) {
        synchronized (lock) {
            // Putting both points at one height makes the direction horizontal.
            target.y = position.y = y;
        }
    }

    void setTarget(Vector3 target) {
        synchronized (lock) {
            float distanceFromTarget = getDistanceFromTarget();
            getDirection(temp);
            // Clamps the caller's vector in place: x and z stay within 0 to 8000, and y is not
            // limited.
            target.x = (float) limit(target.x, 0, 8000);
            target.z = (float) limit(target.z, 0, 8000);
            position.set(this.target.set(target)).sub(temp.scl(distanceFromTarget));
        }
    }

    void setDirection(Vector3 direction) {
        synchronized (lock) {
            float distanceFromTarget = getDistanceFromTarget();
            // The direction need not be unit length; it is normalized in temp, so the caller's
            // vector is left unchanged.
            position.set(target).sub(temp.set(direction).nor().scl(distanceFromTarget));
        }
    }

    void set(NavigationState navigationState) {
        setRawPositionAndTarget(navigationState.position, navigationState.target);
    }

    private float getLimitedDistance(float distance) {
        return (float) limit(distance, distanceLimits[0], distanceLimits[1]);
    }

    void setDistanceFromTarget(float distance) {
        synchronized (lock) {
            getDirection(temp2);
            position.set(target).sub(temp2.scl(getLimitedDistance(distance)));
        }
    }

    float getDistanceFromTarget() {
        synchronized (lock) {
            // Returns the clamped distance, not the raw one: a raw gap of 10 is reported as the
            // minimum, 30 times the scale.
            return getLimitedDistance(temp.set(target).sub(position).len());
        }
    }

    // getter & update

    Vector2 getDirectionMoveForward(Vector2 out) {
        synchronized (lock) {
            getDirection(temp2);
            // Looking straight up or down, the direction has no horizontal part, so the horizontal
            // part of the up vector serves as forward.
            if (temp2.isPerpendicular(Vector3.X) && temp2.isPerpendicular(VECTOR_101)) {
                getUp(temp2);
            }
            return out.set(temp2.x, temp2.z).nor();
        }
    }

    Vector3 getTarget(Vector3 output) {
        synchronized (lock) {
            return output.set(target);
        }
    }

    Vector3 getDirection(Vector3 output) {
        synchronized (lock) {
            return output.set(target).sub(position).nor();
        }
    }

    private double limit(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * @return spherical coordinates for current direction [x=latitude, y=longitude]
     */
    public Vector2 getSphericalAngles(Vector2 output) {
        synchronized (lock) {
            getDirection(temp2);
            // x is the angle of the direction from straight down, in radians; y is the heading in
            // the horizontal plane measured from the x axis. libGDX (1.11) gives a.angleRad(b) the
            // sign that b.angleRad(a) had in the version this was written for, so the axis leads.
            output.set(AXIS2_Y.angleRad(temp30.set((float) Math.sqrt(1 - temp2.y * temp2.y), -temp2.y)),
                    -AXIS2_X.angleRad(temp30.set(-temp2.x, -temp2.z)));
            return output;
        }
    }

    Vector3 getUp(Vector3 output) {
        synchronized (lock) {
            getDirection(temp);
            // When the direction is parallel to world Y, the cross product is zero; nudging x
            // breaks the parallel so the result can be normalized.
            if (output.set(temp).crs(Vector3.Y).isZero()) {
                temp.x += 0.0001f;
            }
            // Direction × Y gives the right vector; right × direction then gives an up vector
            // perpendicular to the view.
            return output.set(temp).crs(Vector3.Y).nor().crs(temp).nor();
        }
    }

    Vector3 getRight(Vector3 output) {
        synchronized (lock) {
            return getUp(output).crs(getDirection(temp2)).nor();
        }
    }

    void setToCamera(Camera camera, float zScale) {
        synchronized (lock) {

            getDirection(camera.direction);
            camera.position.set(target).sub(camera.direction.scl(getDistanceFromTarget()));
            // The camera height is floored at 25 before zScale is added; only the camera copy is
            // raised, and the stored position is not.
            camera.position.y = zScale + Math.max(25, camera.position.y);
            // Restores unit length, because the subtraction above scaled camera.direction by the
            // distance.
            camera.direction.nor();
            ItemLayout.to3DScale(camera.position);

            getUp(camera.up);

            camera.update();
        }
    }

    void movePosition(double x, double y) {
        synchronized (lock) {
            getDirectionMoveForward(temp3);
            temp20.set(position);
            // A positive y moves against the forward vector; the 2D y of temp31 maps to world z.
            temp20.x += temp31.set(temp3).scl(-(float) y).x;
            temp20.z += temp31.y;
            // rotate90(-1) turns forward clockwise, which gives the sideways axis for x.
            temp20.x += temp31.set(temp3).rotate90(-1).scl((float) x).x;
            temp20.z += temp31.y;
            setPosition(temp20);
        }
    }

    void movePositionZ(double delta) {
        synchronized (lock) {
            // If the new gap falls outside the limits, the rebuild below slides the position along
            // the ray from the target to the nearest limit; otherwise the position stays where the
            // height change put it.
            position.y = (float) Math.max(0, (position.y + delta));
            float distanceFromTarget = getDistanceFromTarget();
            getDirection(temp).scl(distanceFromTarget);
            position.set(target).sub(temp);
        }
    }

    Vector3 getPosition(Vector3 output) {
        // Reports target minus direction times the clamped distance, which can differ from the
        // stored position field.
        return output.set(target).sub(getDirection(temp2).scl(getDistanceFromTarget()));
    }

    void moveTarget(double x, double y) {
        synchronized (lock) {
            // Holds the y angle from getSphericalAngles, the heading, which rotates the input so
            // pans follow the view.
            final double lat = getSphericalAngles(temp3).y;
            final Vector3 target = getTarget(temp2);
            // movement speed grows with the height of the target
            double coeff = 1 + (target.y > 300f ? (target.y - DEFAULT_TARGET.y) / 10 : target.y / 200);
            // At the default target height of 180 the factor is 1 + 180/200 = 1.9; at a height of
            // 400 it is 1 + 220/10 = 23.
            target.x += ((y * Math.cos(lat) - x * Math.sin(lat)) * coeff);
            target.z += ((y * Math.sin(lat) + x * Math.cos(lat)) * coeff);
            // setTarget clamps x and z and moves the position along with the target.
            setTarget(temp2);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Rotation related:

    private final Vector3 temp = new Vector3();
    /**
     * Scratch vectors shared across methods. A value kept in one is lost if a called method writes
     * the same one, which fixes the call order in methods such as setPosition.
     */
    private final Vector3 temp2 = new Vector3();
    private final Vector3 temp20 = new Vector3();
    private final Vector2 temp3 = new Vector2();
    private final Vector2 temp30 = new Vector2();
    private final Vector2 temp31 = new Vector2();

    void rotateAroundTargetWithSphericalCoordinates(Vector2 update) {
        rotateAroundTargetWithSphericalCoordinates(update, null, null);
    }

    void rotateAroundTargetWithSphericalCoordinates(Vector2 update, Integer minLat, Integer maxLat) {
        // update.y changes the latitude and update.x changes the heading.
        getSphericalAngles(temp3).add(update.y, update.x);

        // A step that leaves the 1° to 130° range, or the optional bounds, is undone for latitude
        // only, and the heading change still applies; at 129°, a +2° step falls back to 129°.
        if (temp3.x > Math.toRadians(130) || temp3.x < Math.toRadians(1) ||
            (maxLat != null && temp3.x > Math.toRadians(maxLat)) ||
            (minLat != null && temp3.x < Math.toRadians(minLat))) {
            temp3.x -= update.y;
        }

        setDirectionFromSphericalCoordinates(temp3);
    }

    void clampDirectionSphericalCoordinates() {
        // Latitude is clamped to the 1° to 130° range; the heading is kept.
        getSphericalAngles(temp3).x = (float) MathUtils.clamp(temp3.x, Math.toRadians(1), Math.toRadians(130));
        setDirectionFromSphericalCoordinates(temp3);
    }

    void setDirectionFromSphericalCoordinates(Vector2 output) {
        setDirection(getDirectionFromSphericalCoordinates(output, temp2));
    }

    private Vector3 getDirectionFromSphericalCoordinates(Vector2 input, Vector3 output) {
        // Inverse of getSphericalAngles: latitude 0 gives (0, -1, 0), straight down, and latitude
        // 90° gives a horizontal direction at the given heading.
        final double sinLatitude = -Math.sin(input.x);
        return output.set(
                (float) (sinLatitude * Math.cos(input.y)),
                (float) (-Math.cos(input.x)),
                (float) (sinLatitude * Math.sin(input.y)));
    }

    private static final String KEY_DATA = "data";
}
