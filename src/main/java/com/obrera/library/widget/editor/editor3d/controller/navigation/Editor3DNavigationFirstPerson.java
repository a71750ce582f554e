package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.widget.editor.editor3d.scene3d.Scene3DRenderData;

import javax.inject.Provider;

/**
 * Walking through the plan at eye height: dragging looks around, a pinch or the joystick walks,
 * and walls stop the walk except through open doors.
 */
public class Editor3DNavigationFirstPerson extends Editor3DNavigation implements PinchGestureHandler.PinchListener {
    /**
     * Eye height above the floor, in plan units.
     */
    static final float EYE_HEIGHT = 160f;
    /**
     * How far ahead of the eye the target is kept.
     */
    private static final float TARGET_DISTANCE = 100f;

    private final Provider<Scene3DRenderData.NavigationObstacle[]> obstacles;
    private final PinchGestureHandler pinchHandler;
    private final HelperNavigationFirstPersonMovement movement = new HelperNavigationFirstPersonMovement();
    /**
     * The last total zoom of the pinch, so each zoom event walks only by the change; cancel sets
     * it back to 0 for the next pinch.
     */
    private float zoomOld = 0;

    public Editor3DNavigationFirstPerson(NavigationState state, Context context, Provider<Scene3DRenderData.NavigationObstacle[]> obstacles) {
        super(state);
        this.obstacles = obstacles;
        this.pinchHandler = new PinchGestureHandler(context, this);
    }

    /**
     * Stands where the view looks (its target on the plan) at eye height, looking level in its
     * current heading.
     */
    @Override
    public void initialize(float fov, boolean animate) {
        // The end pose is built on a copy, and the live state is then moved to it.
        final NavigationState end = new NavigationState(state);
        final Vector3 position = state.getTarget(new Vector3());
        // The heading on the plan; its y is the 3D z.
        final Vector2 forward = state.getDirectionMoveForward(new Vector2());
        end.setRawPositionAndTarget(
                new Vector3(position.x, EYE_HEIGHT, position.z),
                new Vector3(position.x + forward.x * TARGET_DISTANCE, EYE_HEIGHT, position.z + forward.y * TARGET_DISTANCE));
        animationInitialize.start(state, end, animate);
    }

    @Override
    public void resetCamera(float fov, Camera camera) {
        state.setToCamera(camera, fov);
    }

    @Override
    public void cancel() {
        zoomOld = 0;
        pinchHandler.cancel();
    }

    @Override
    public void setPosition(float x, float y) {
        animationInitialize.end();
        // Only the plan position changes; the current eye height is kept.
        final Vector3 position = state.getPosition(new Vector3());
        state.setPosition(new Vector3(x, position.y, y));
    }

    /**
     * Looks along the direction from where the eye is, e.g. where a VR viewer's head looks; a
     * zero direction changes nothing.
     */
    public void setDirection(Vector3 direction) {
        if (direction.isZero()) return;
        animationInitialize.end();
        final Vector3 position = state.getPosition(new Vector3());
        // The target is put TARGET_DISTANCE along the direction from the eye.
        state.setRawPositionAndTarget(position, new Vector3(direction).nor().scl(TARGET_DISTANCE).add(position));
    }

    @Override
    public void pan(float fov, double panX, double panY) {
        animationInitialize.end();
        // 0.2 degrees per pixel: a 50 px drag turns the view 10 degrees.
        look((float) panX * 0.2f, (float) panY * 0.2f);
    }

    @Override
    public void pinch(Vector2 pos1Old, Vector2 pos2Old, Vector2 pos1New, Vector2 pos2New) {
        animationInitialize.end();
        pinchHandler.pinch(pos1Old, pos2Old, pos1New, pos2New);
    }

    @Override
    public void onPinchMove(float movementX, float movementY) {
        // Moving the pinch steps sideways, in the opposite direction to the fingers.
        walk(-movementX, 0);
    }

    @Override
    public void onPinchZoom(float totalZoom) {
        // A growing zoom walks forward. Example: total zoom going from 0.5 to 0.8 walks 0.3
        // forward.
        walk(0, -(totalZoom - zoomOld));
        zoomOld = totalZoom;
    }

    @Override
    public void onDirectionalEvent(float fov, Vector2 movement, Vector2 rotation) {
        if (!movement.isZero() || !rotation.isZero()) {
            animationInitialize.end();
        }
        if (!movement.isZero()) {
            walk(-movement.x * 10, movement.y * 10);
        }
        if (!rotation.isZero()) {
            // Two degrees per unit of input.
            look(-rotation.x * 2, rotation.y * 2);
        }
    }

    /**
     * x steps sideways, y backwards (negative y walks forward), kept clear of walls.
     */
    private void walk(double x, double y) {
        // Obstacles are fetched on every step, so they follow the current scene.
        movement.move(state, obstacles.get(), false, x, y);
    }

    /**
     * Turns the view around the eye, in degrees: x to the sides, y up and down.
     */
    private void look(float x, float y) {
        // Yaw turns around world up first; right is then read from the turned view, so the pitch
        // is about the view's own horizontal axis.
        state.rotateAroundPosition(-x, Vector3.Y);
        final Vector3 right = state.getRight(new Vector3());
        state.rotateAroundPosition(-y, right);
    }
}
