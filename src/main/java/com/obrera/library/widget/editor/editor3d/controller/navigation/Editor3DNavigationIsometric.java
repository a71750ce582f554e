/*
 * Camera navigation that orbits a target and, once input stops, eases the view back into a fixed
 * framing. The framing puts the target at a lazily fetched center, keeps the first spherical angle
 * at or below 70 degrees, and keeps the distance between 500 and 1000. Pan, pinch and directional
 * input set `inGesture` and drop any running animation. When directional input goes idle, or
 * `cancel` runs, `startAnimation` builds an `AnimationCamera` from the current state to the framed
 * one. `tick` then advances that animation until it finishes or a new gesture begins.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;
import android.graphics.PointF;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.ItemLayout;

import javax.inject.Provider;

public class Editor3DNavigationIsometric extends Editor3DNavigation implements PinchGestureHandler.PinchListener {
    /**
     * Duration handed to `AnimationCamera` for the snap-back.
     */
    private static final long ANIMATION_DURATION = 1000;
    /**
     * x is the nearest and y the farthest distance the snap-back allows; y is also the distance
     * `initialize` starts from.
     */
    private static final Vector2 DISTANCE_FROM_TARGET = new Vector2(500f, 1000f);
    /**
     * Hard clamp for pinch zoom, wider than the snap-back range so the user can overshoot before
     * the view eases back.
     */
    private static final Vector2 DISTANCE_FROM_TARGET_LIMITS = new Vector2(250f, 3000f);
    /**
     * Degrees; the snap-back caps the first spherical angle here, while gestures may rotate up to
     * `ANGLE_LIMIT_MAX`.
     */
    private static final Integer ANGLE_LIMIT = 70;
    private static final Integer ANGLE_LIMIT_MAX = 85;
    private final Provider<PointF> providerCenter;
    private final PinchGestureHandler pinchHandler;
    /**
     * Total zoom seen at the previous pinch callback, so each callback applies only the increment;
     * reset to 0 by `cancel`.
     */
    private float zoomOld = 0;
    private boolean inGesture = false;
    /**
     * Cached center; null means the next `getCenter` re-reads the provider.
     */
    private Vector2 center = null;
    private AnimationCamera animation = null;

    public Editor3DNavigationIsometric(NavigationState state, Context context, Provider<PointF> providerCenter) {
        super(state);
        this.providerCenter = providerCenter;
        this.pinchHandler = new PinchGestureHandler(context, this);
    }

    @Override
    public void initialize(float fov, boolean animate) {
        // The end state is a copy, so only target, angle and distance change while other state
        // fields carry over.
        final NavigationState end = new NavigationState(state);
        final Vector2 center = getCenter();

        end.setTarget(center.x, center.y);
        end.setDirectionFromSphericalCoordinates(
                new Vector2((float)Math.toRadians(ANGLE_LIMIT), state.getSphericalAngles(new Vector2()).y)
        );
        end.setDistanceFromTarget(DISTANCE_FROM_TARGET.y);
        end.clampDirectionSphericalCoordinates();

        animationInitialize.start(state, end, animate);
    }

    @Override
    public void resetCamera(float fov, Camera camera) {
        state.setToCamera(camera, fov);
    }

    @Override
    public boolean tick() {
        if (super.tick()) {
            return true;
        }

        if (animation != null) {
            // A gesture in progress discards the animation; otherwise it runs until `animate`
            // returns false.
            if (inGesture || !animation.animate(state)) {
                animation = null;
            } else {
                return true;
            }
        }

        return false;
    }

    @Override
    public void cancel() {
        // Clearing the gesture flag before `startAnimation` lets the snap-back start instead of
        // returning early.
        zoomOld = 0;
        pinchHandler.cancel();
        inGesture = false;
        animationInitialize.end();
        startAnimation();
    }

    private Vector2 getCenter() {
        if (center == null) {
            PointF centerPoint = providerCenter.get();
            center = new Vector2(centerPoint.x, centerPoint.y);
        }

        return center;
    }

    private void startAnimation() {
        if (inGesture) {
            animation = null;
            return;
        }

        final Vector2
                angles = state.getSphericalAngles(new Vector2());
        final Vector3
                position = state.getTarget(new Vector3());
        final Vector2
                target = new Vector2(position.x, position.z),
                center = getCenter();
        final float
                distanceFromTarget = state.getDistanceFromTarget();
        // Converted to degrees so it can be compared with `ANGLE_LIMIT`.
        angles.x = (float)Math.toDegrees(angles.x);

        // Snap back only when the view is outside the framing: angle above 70, target off center,
        // or distance outside 500 to 1000.
        if (
                angles.x > ANGLE_LIMIT ||
                !target.equals(center) ||
                distanceFromTarget < DISTANCE_FROM_TARGET.x ||
                distanceFromTarget > DISTANCE_FROM_TARGET.y
        ) {
            final NavigationState end = new NavigationState(state);
            // Clamps into the snap-back range: 300 becomes 500, 1500 becomes 1000, and 800 stays.
            float distance = distanceFromTarget >= DISTANCE_FROM_TARGET.x && distanceFromTarget <= DISTANCE_FROM_TARGET.y ? distanceFromTarget :
                    distanceFromTarget < DISTANCE_FROM_TARGET.x ? DISTANCE_FROM_TARGET.x : DISTANCE_FROM_TARGET.y;
            end.setTarget(center.x, center.y);
            end.setDirectionFromSphericalCoordinates(
                    new Vector2((float)Math.toRadians(Math.min(angles.x, ANGLE_LIMIT)), angles.y)
            );
            end.setDistanceFromTarget(distance);
            animation = new AnimationCamera(ANIMATION_DURATION, state, end);
        }
    }

    private void startGesture() {
        inGesture = true;
        animation = null;
        animationInitialize.end();
    }

    @Override
    public void pan(float fov, double panX, double panY) {
        startGesture();
        state.rotateAroundTargetWithSphericalCoordinates(
                new Vector2((float)panX, (float)panY).scl(0.01f),
                null, ANGLE_LIMIT_MAX
        );
    }

    @Override
    public void setPosition(float x, float y) {
        animationInitialize.end();
        state.setTarget(x, y);
        // Dropping the cache makes the snap-back use a freshly provided center.
        center = null;
    }

    @Override
    public void pinch(Vector2 pos1Old, Vector2 pos2Old, Vector2 pos1New, Vector2 pos2New) {
        startGesture();
        pinchHandler.pinch(pos1Old, pos2Old, pos1New, pos2New);
    }

    @Override
    public void onPinchMove(float movementX, float movementY) {
        state.moveTarget(movementX, movementY);
    }

    @Override
    public void onPinchZoom(float totalZoom) {
        animationInitialize.end();
        // Divides the distance by one plus 1.5 times the scaled zoom increment; a scaled increment
        // of 0.2 turns 1300 into 1000, then the result is clamped to 250 to 3000.
        state.setDistanceFromTarget(MathUtils.clamp(state.getDistanceFromTarget() / (1 + (ItemLayout.to3DScale(totalZoom - zoomOld) * 1.5f)), DISTANCE_FROM_TARGET_LIMITS.x, DISTANCE_FROM_TARGET_LIMITS.y));
        zoomOld = totalZoom;
    }

    @Override
    public void onDirectionalEvent(float fov, Vector2 movement, Vector2 rotation) {
        final boolean animationStop = !movement.isZero() && !rotation.isZero();

        if (animationStop) {
            animationInitialize.end();
        }

        if (!movement.isZero()) {
            // `scl` changes the passed vector in place, so after the next line `movement.y` is the
            // raw y times 500, while x also passes through `to3DScale`.
            movement = movement.scl(-1, 1);
            state.moveTarget(ItemLayout.to3DScale(movement.scl(500f)).x, movement.y);
        }

        if (!rotation.isZero()) {
            rotation = rotation.scl(-1, 1);
            state.rotateAroundTargetWithSphericalCoordinates(rotation.scl(0.015f), null, ANGLE_LIMIT_MAX);
        }

        final boolean idle = movement.isZero() && rotation.isZero();

        // The first idle event after active input ends the gesture and starts the snap-back; later
        // idle events do nothing.
        if (inGesture && idle) {
            inGesture = false;
            startAnimation();
        } else if (!idle) {
            inGesture = true;
        }
    }
}
