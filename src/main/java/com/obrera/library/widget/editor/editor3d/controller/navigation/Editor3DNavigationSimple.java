/*
 * Plain orbit navigation with no limits and no animation. Pan rotates around the target at 0.01
 * per input unit. Pinch moves the target or changes the distance without clamping, and
 * `initialize` leaves the state untouched.
 */
package com.obrera.library.widget.editor.editor3d.controller.navigation;

import android.content.Context;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.obrera.library.model.item.ItemLayout;

public class Editor3DNavigationSimple extends Editor3DNavigation implements PinchGestureHandler.PinchListener {
    private final PinchGestureHandler pinchHandler;
    /**
     * Total zoom at the previous pinch callback, so each callback applies only the change;
     * `cancel` resets it to 0.
     */
    private float zoomOld = 0;

    public Editor3DNavigationSimple(NavigationState state, Context context) {
        super(state);
        this.pinchHandler = new PinchGestureHandler(context, this);
    }

    @Override
    public void initialize(float fov, boolean animate) {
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
        state.setTarget(x, y);
    }

    @Override
    public void pan(float fov, double panX, double panY) {
        rotate((float)panX, (float)panY);
    }

    @Override
    public void pinch(Vector2 pos1Old, Vector2 pos2Old, Vector2 pos1New, Vector2 pos2New) {
        pinchHandler.pinch(pos1Old, pos2Old, pos1New, pos2New);
    }

    private void rotate(float x, float y) {
        state.rotateAroundTargetWithSphericalCoordinates(new Vector2(x, y).scl(0.01f));
    }

    @Override
    public void onPinchMove(float movementX, float movementY) {
        state.moveTarget(movementX, movementY);
    }

    @Override
    public void onPinchZoom(float totalZoom) {
        // A scaled increment of 0.2 gives a divisor of 1.3, so distance 1300 becomes 1000; nothing
        // bounds the result.
        state.setDistanceFromTarget(state.getDistanceFromTarget() / (1 + (ItemLayout.to3DScale(totalZoom - zoomOld) * 1.5f)));
        zoomOld = totalZoom;
    }
}
