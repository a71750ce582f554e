package com.obrera.library.widget.editor.editor3d.controller.navigation;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;

/**
 * A way of moving the 3D camera from gestures and directional input. The float passed first to
 * most calls is the height of the active floor, in plan units. tick is called once per frame and
 * returns true while the camera is still animating.
 */
public abstract class Editor3DNavigation {
    /**
     * In milliseconds.
     */
    private static final long ANIMATION_INITIALIZE_DURATION = 1000;

    protected final NavigationState state;
    protected final AnimationInitialize animationInitialize = new AnimationInitialize();

    protected Editor3DNavigation(NavigationState state) {
        this.state = state;
    }

    public NavigationState getState() {
        return state;
    }

    /**
     * Brings the camera to this navigation's starting pose, animated or at once.
     */
    public abstract void initialize(float fov, boolean animate);

    public abstract void resetCamera(float fov, Camera camera);

    /**
     * Ends the gesture in progress.
     */
    public abstract void cancel();

    public abstract void setPosition(float x, float y);

    public abstract void pan(float fov, double panX, double panY);

    public abstract void pinch(Vector2 pos1Old, Vector2 pos2Old, Vector2 pos1New, Vector2 pos2New);

    /**
     * Movement moves the target on the plan, rotation turns around it; both come from a joystick or
     * a d-pad, zero when released.
     */
    public void onDirectionalEvent(float fov, Vector2 movement, Vector2 rotation) {
        // Any input ends the animation into the starting pose, so it does not fight the user.
        if (!movement.isZero() || !rotation.isZero()) {
            animationInitialize.end();
        }
        if (!movement.isZero()) {
            // Ten target units per unit of input, with x inverted.
            state.moveTarget(-movement.x * 10, movement.y * 10);
        }
        if (!rotation.isZero()) {
            // Rotation is scaled by 0.015, with x inverted.
            state.rotateAroundTargetWithSphericalCoordinates(new Vector2(-rotation.x, rotation.y).scl(0.015f));
        }
    }

    public boolean tick() {
        return animationInitialize.tick(state);
    }

    /**
     * The animation into the starting pose, which any user input ends.
     */
    protected static class AnimationInitialize {
        private AnimationCamera animation = null;

        public void start(NavigationState state, NavigationState end, boolean animate) {
            // The animation starts from the current state; AnimationCamera copies both poses, so
            // later changes to end have no effect.
            if (animate) {
                animation = new AnimationCamera(ANIMATION_INITIALIZE_DURATION, state, end);
            } else {
                animation = null;
                // Without animation the state jumps to the end pose at once.
                state.set(end);
            }
        }

        public void end() {
            animation = null;
        }

        boolean tick(NavigationState state) {
            if (animation == null) {
                return false;
            }
            // Returns true on the call that finishes, so that frame shows the final pose; later
            // ticks return false.
            if (!animation.animate(state)) {
                animation = null;
            }
            return true;
        }
    }
}
