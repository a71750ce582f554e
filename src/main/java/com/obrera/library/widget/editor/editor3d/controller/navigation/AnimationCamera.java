package com.obrera.library.widget.editor.editor3d.controller.navigation;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;

/**
 * Moves a navigation state from one pose to another over a fixed time, easing in and out. The
 * start and end poses are copied when the animation is made; the clock starts then too.
 */
public class AnimationCamera {
    private final long duration;
    private final long start;
    private final Vector3 positionFrom = new Vector3(), targetFrom = new Vector3();
    private final Vector3 positionTo = new Vector3(), targetTo = new Vector3();
    private final Vector3 position = new Vector3(), target = new Vector3();

    public AnimationCamera(long duration, NavigationState from, NavigationState to) {
        this.duration = duration;
        this.start = System.currentTimeMillis();
        from.getRawPositionAndTarget(positionFrom, targetFrom);
        to.getRawPositionAndTarget(positionTo, targetTo);
    }

    /**
     * Sets the state to the pose for the time passed; returns false once the end pose is set.
     */
    public boolean animate(NavigationState state) {
        // A duration of 0 or less jumps to the end at once. Example: 250 of 1000 ms gives progress
        // 0.25, and smooth gives 0.25²·(3 - 0.5) = 0.156.
        final float progress = duration <= 0 ? 1 : Math.min(1, (System.currentTimeMillis() - start) / (float) duration);
        final float alpha = Interpolation.smooth.apply(progress);
        position.set(positionFrom).lerp(positionTo, alpha);
        target.set(targetFrom).lerp(targetTo, alpha);
        state.setRawPositionAndTarget(position, target);
        // False comes on the same call that sets the end pose, so the end pose is always applied.
        return progress < 1;
    }
}
