/*
 * Maps D-pad and media navigation key presses to a unit vector in direction0, with positive y
 * pointing down, and leaves motion and virtual-joystick input to other handlers.
 */
package com.obrera.library.widget.event.directional;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector2;

class DirectionalEventHandlerKey extends DirectionalEventHandler {

    DirectionalEventHandlerKey(final OnDirectionalEventListener listener) {
        super(listener);
    }

    @Override
    protected boolean handle(final int keyCode, final KeyEvent event, final Vector2 direction0, final Vector2 direction1) {
        // Only key-down sets a direction; key-up and unmapped keys leave both vectors zero, and
        // since handle still returns true the listener receives a zero pair, which acts as a
        // release.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Down and rewind map to (0, 1), because y grows downward as in screen
                // coordinates.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    direction0.set(0, 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    direction0.set(0, -1);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    direction0.set(-1, 0);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    direction0.set(1, 0);
                    break;
            }
        }
        // Returning true consumes every key event, including unmapped keys, so handlers after this
        // one in a chain never receive key events.
        return true;
    }

    @Override
    protected boolean handle(final MotionEvent event, final Vector2 direction0, final Vector2 direction1) {
        // Returning false skips onHandled and lets the event pass to the next handler.
        return false;
    }

    @Override
    protected boolean handle(final int left0X, final int left0Y, final int left1X, final int left1Y, final Vector2 direction0, final Vector2 direction1) {
        return false;
    }

}
