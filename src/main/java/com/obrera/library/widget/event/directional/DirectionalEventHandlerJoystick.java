package com.obrera.library.widget.event.directional;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;

/**
 * Maps the two analog sticks of a game controller: the left one (X, Y) to direction0, the right
 * one (Z, RZ) to direction1.
 */
class DirectionalEventHandlerJoystick extends DirectionalEventHandler {

    DirectionalEventHandlerJoystick(final OnDirectionalEventListener listener) {
        super(listener);
    }

    @Override
    protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
        // Only move events carry stick positions; other actions are left unhandled.
        if (!isSourceDevice(event, InputDevice.SOURCE_JOYSTICK) || event.getAction() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        direction0.set(getAxis(event, MotionEvent.AXIS_X), getAxis(event, MotionEvent.AXIS_Y));
        // Z and RZ are read as the right stick's horizontal and vertical axes.
        direction1.set(getAxis(event, MotionEvent.AXIS_Z), getAxis(event, MotionEvent.AXIS_RZ));
        // Sticks at rest leave the event to the D-pad handler, which then reports the hat (or a
        // stop).
        return !direction0.isZero() || !direction1.isZero();
    }

    /**
     * Values inside the axis' flat range (the stick's rest wobble) count as zero.
     */
    private static float getAxis(final MotionEvent event, final int axis) {
        final InputDevice device = event.getDevice();
        // The flat range is looked up for the event's own source, since one device can report
        // ranges for several sources.
        final InputDevice.MotionRange range = device == null ? null : device.getMotionRange(axis, event.getSource());
        final float value = event.getAxisValue(axis);
        // Without a device or a range the raw value is kept. Example: with flat 0.1, 0.08 becomes
        // 0 and 0.12 stays 0.12.
        return range != null && Math.abs(value) <= range.getFlat() ? 0 : value;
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
