/*
 * Turns hat axis motion from joystick or D-pad sources into direction0, and returns false for key
 * events and virtual stick input so other handlers can take them.
 */
package com.obrera.library.widget.event.directional;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;

/**
 * Maps a controller's D-pad reported as hat axes to direction0; direction1 is never set.
 */
class DirectionalEventHandlerDPad extends DirectionalEventHandler {

    DirectionalEventHandlerDPad(final OnDirectionalEventListener listener) {
        super(listener);
    }

    @Override
    protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
        // Events from other sources return false and leave both vectors untouched.
        if (!isSourceDevice(event, InputDevice.SOURCE_JOYSTICK) && !isSourceDevice(event, InputDevice.SOURCE_DPAD)) {
            return false;
        }
        // Hat values are -1, 0 or 1.
        direction0.set(event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y));
        // Returns true even when the hat is centred, so a release is reported as a zero direction.
        return true;
    }

    @Override
    protected boolean handle(final int keyCode, final KeyEvent event, final Vector2 direction0, final Vector2 direction1) {
        return false;
    }

    @Override
    protected boolean handle(final int left0X, final int left0Y, final int left1X, final int left1Y, final Vector2 direction0, final Vector2 direction1) {
        return false;
    }
}
