/*
 * Converts the positions of the two on-screen joysticks into the listener's directions. Input
 * arrives through its own VirtualJoysticksListener, which is handed out by a getter. Motion events
 * and key events are ignored.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.VirtualJoystickView;

/**
 * Maps the two on-screen joysticks: the first to direction0, the second to direction1. Their
 * positions run from -MAX to MAX on each axis.
 */
class DirectionalEventHandlerJoystickVirtual extends DirectionalEventHandler {

    /**
     * Created with a reference to this handler, with one listener for the handler's whole
     * lifetime.
     */
    private final VirtualJoysticksListener virtualJoysticksListener = new VirtualJoysticksListener(this);

    DirectionalEventHandlerJoystickVirtual(final OnDirectionalEventListener listener) {
        super(listener);
    }

    VirtualJoysticksListener getVirtualJoysticksListener() {
        return virtualJoysticksListener;
    }

    @Override
    protected boolean handle(final int left0X, final int left0Y, final int left1X, final int left1Y, final Vector2 direction0, final Vector2 direction1) {
        // Dividing by MAX maps each axis to the range -1 to 1, so a position of MAX/2 becomes 0.5.
        direction0.set(left0X, left0Y).scl(1f / VirtualJoystickView.MAX);
        direction1.set(left1X, left1Y).scl(1f / VirtualJoystickView.MAX);
        // Always true, so sticks at rest still report a zero direction.
        return true;
    }

    @Override
    protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
        return false;
    }

    @Override
    protected boolean handle(final int keyCode, final KeyEvent event, final Vector2 direction0, final Vector2 direction1) {
        return false;
    }
}
